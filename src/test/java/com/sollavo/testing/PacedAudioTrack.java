package com.sollavo.testing;

import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's AudioTrack counts every written frame as played at once, so ExoPlayer would end a
 * stream as soon as it is loaded. With this shadow (@Config(shadows = PacedAudioTrack.class)) the
 * track plays its frames at its sample rate on the Robolectric clock. Use {@link #await} so that the
 * clock follows real time: ExoPlayer's own position follows System.nanoTime. Waits up to 30 s: the first ExoPlayer start in a JVM is slow.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playingSinceMs = -1;
    private long playedFrames;

    /** Runs the main looper, moving the Robolectric clock with real time, until cond holds (30 s). */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30_000;
        long last = System.nanoTime();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 30 s");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.nanoTime();
            ShadowLooper.idleMainLooper(Math.max(1, (now - last) / 1_000_000), TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    private long clockFrames() {
        return playingSinceMs < 0 ? playedFrames
                : playedFrames + (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (playingSinceMs < 0) playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        playedFrames = Math.min(clockFrames(), super.getPlaybackHeadPosition());
        playingSinceMs = -1;
        reflector(Real.class, track).pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(clockFrames(), super.getPlaybackHeadPosition());
    }

    @ForType(AudioTrack.class)
    interface Real {
        @Direct
        void pause();
    }
}
