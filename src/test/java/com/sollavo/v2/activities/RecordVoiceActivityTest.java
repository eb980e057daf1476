/*
 * Drives the voice recorder screen under Robolectric from start to finish. It covers reaching the
 * screen from the drawer or a plain intent, refusing or granting the microphone, recording,
 * pausing and resuming, playing the take back, trimming it between two markers, uploading it with
 * a message, and leaving. A fake microphone feeds every AudioRecord, so the waveform bars are
 * known in advance. Each test calls open(), which fills the controller, activity, button and
 * visualizer fields that the helpers and tearDown then use. The local test server is started
 * before every test, and tests that stop it start it again.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.bralevio.v2.rc.R;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.testing.TestEnv;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.RecordButton.RecordState;
import com.sollavo.v2.view.visualizer.VisualizerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecordVoiceActivityTest {

    /** A microphone: each 50 ms read gives a square wave whose level steps 3000..24000. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts reads across the whole test. setUp hands this one instance to every AudioRecord,
         * so after a pause and resume the levels carry on from where they stopped instead of
         * starting again at 3000.
         */
        int reads;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // One read makes one bar. The level is taken for the current read number and then the
            // counter moves on, so read 2 gives 9000 and read 10 gives 9000 again.
            short level = (short) level(reads++);
            // Alternating +level and -level keeps the peak of every buffer exactly at level, which
            // is what recordPauseAndResume compares each bar against.
            for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? level : -level);
            try {
                Thread.sleep(5);            // a real read blocks until the samples are there
            } catch (InterruptedException ignored) {
            }
            // Returning size tells the recorder that every requested sample was written.
            return size;
        }

        /**
         * Read 7 gives 3000 * 8 = 24000 and read 8 wraps back to 3000, so every level fits in a
         * short and stays below the 32768 that bars are divided by.
         */
        static int level(int read) {
            return 3000 * (1 + read % 8);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until open() runs, so tearDown only takes the lifecycle down when a recorder was built.
     */
    private ActivityController<RecordVoiceActivity> controller;
    private RecordVoiceActivity activity;
    private RecordButton button;
    private VisualizerView visualizer;

    @Before
    public void setUp() {
        // Starts the local server whose upload records the send tests read.
        TestEnv.startServer();
        TestEnv.loadClient();
        Microphone microphone = new Microphone();
        // Every AudioRecord the activity creates during this test reads from this one microphone.
        ShadowAudioRecord.setSourceProvider(record -> microphone);
    }

    @After
    public void tearDown() {
        // Runs the recorder through pause, stop and destroy in that order, as Android would when
        // leaving it.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The drawer's RECORD page ("Send us a message" in the features) gives the recorder's intent. */
    private Intent drawerIntent() {
        // A whole home screen is built so that the drawer's own adapter decides what the item
        // opens.
        TabsBaseActivity home = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.drawer_list);
        // The item is found by its label, not a fixed index, so the test holds if the drawer's
        // order changes; with a repeated label the last match wins.
        int position = -1;
        for (int i = 0; i < drawer.getCount(); i++) {
            if ("Send us a message".equals(drawer.getItemAtPosition(i))) position = i;
        }
        drawer.performItemClick(null, position, position);
        // The activity is not launched. Its intent is taken from the shadow, so open() builds the
        // recorder with the drawer's extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordVoiceActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void open(boolean grantMicrophone) {
        // A bare intent with no extras, for tests that do not care how the screen was reached.
        open(grantMicrophone, new Intent(app, RecordVoiceActivity.class));
    }

    private void open(boolean grantMicrophone, Intent intent) {
        // The permission is granted on the application before the activity is built. Without it, a
        // click asks for it, as refusedPermissionLeavesTheStartScreen shows.
        if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // views looked up below are already inflated.
        controller = Robolectric.buildActivity(RecordVoiceActivity.class, intent).setup();
        activity = controller.get();
        button = activity.findViewById(R.id.record_button);
        visualizer = activity.findViewById(R.id.visualizer);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Records until the waveform holds at least this many bars, then pauses. */
    private void recordBars(int bars) {
        button.performClick();
        // TestEnv.await polls until the condition holds. The count can pass the target before the
        // pause lands, so callers read getAmplitudes().size() again instead of assuming exactly
        // bars.
        TestEnv.await(() -> visualizer.getAmplitudes().size() >= bars);
        button.performClick();
        // A short idle lets the pause reach the views before the state is asserted.
        idle(10);
        assertEquals(RecordState.RECORD_PAUSED, button.getButtonState());
    }

    @Test
    public void recordPauseAndResume() throws Exception {
        open(true, drawerIntent());
        assertEquals("Send us a message", activity.getSupportActionBar().getTitle());
        assertEquals(RecordState.INITIAL, button.getButtonState());
        assertEquals(app.getString(R.string.record_footer_initial), text(R.id.start_record_info));
        assertEquals(View.GONE, visibility(R.id.wave_scale_holder));
        assertEquals(View.VISIBLE, visibility(R.id.default_record_holder));
        // The radio is on (as the playback service reports it); recording stops it first.
        PlaybackServiceHelper.listen(app);
        // Faking the service's state broadcast makes the helper report the radio as playing
        // without a real service.
        app.sendBroadcast(new Intent("com.sollavo.playback.STATE_CHANGED").putExtra("PLAYBACK_STATE_KEY", PlaybackState.PLAYING));
        idle(10);
        assertTrue(PlaybackServiceHelper.isPlaying());

        button.performClick();
        idle(10);
        // Starting to record sent STOP to the playback service; getLastAction gives the last
        // action the helper sent.
        assertEquals("com.sollavo.core.player.action.STOP", PlaybackServiceHelper.getLastAction());
        assertEquals(RecordState.RECORDING, button.getButtonState());
        assertEquals(app.getString(R.string.record_header_recording), text(R.id.record_header));
        assertEquals(app.getString(R.string.record_footer_recording), text(R.id.start_record_info));
        assertEquals(View.VISIBLE, visibility(R.id.wave_scale_holder));
        assertEquals(View.GONE, visibility(R.id.default_record_holder));
        // 40 bars of 50 ms are two seconds of sound: the timer follows the take.
        TestEnv.await(() -> visualizer.getAmplitudes().size() >= 40);
        // Times are zero-padded mm:ss, so comparing the strings orders them as times, and 00:02 or
        // any later time passes.
        TestEnv.await(() -> text(R.id.record_header_time).compareTo("00:02") >= 0);
        List<Float> bars = visualizer.getAmplitudes();
        // The first 16 bars span two full microphone cycles, and each must equal its read's peak
        // over 32768; bar 2, for example, is 9000 / 32768 ≈ 0.2747.
        for (int i = 0; i < 16; i++) assertEquals(Microphone.level(i) / 32768f, bars.get(i), 1e-4);

        button.performClick();
        idle(10);
        assertEquals(RecordState.RECORD_PAUSED, button.getButtonState());
        assertEquals(app.getString(R.string.record_header_paused), text(R.id.record_header));
        assertEquals(View.VISIBLE, visibility(R.id.sendRecordButton));
        assertEquals(View.INVISIBLE, visibility(R.id.start_record_info));
        assertEquals(View.VISIBLE, visibility(R.id.play_revert_recorded));
        assertEquals(View.VISIBLE, visibility(R.id.cut_apply_record));
        int paused = visualizer.getAmplitudes().size();
        String pausedTime = text(R.id.record_header_time);
        // Real time passes and the looper runs, yet the bar count must not grow, because a paused
        // take reads nothing more.
        Thread.sleep(100);
        idle(100);
        assertEquals(paused, visualizer.getAmplitudes().size());

        button.performClick();
        idle(10);
        assertEquals(RecordState.RECORDING, button.getButtonState());
        assertEquals(View.INVISIBLE, visibility(R.id.sendRecordButton));
        // Resuming adds to the take: the count grows past the paused count instead of restarting
        // from zero, and the timer moves past the paused time.
        TestEnv.await(() -> visualizer.getAmplitudes().size() >= paused + 30);
        TestEnv.await(() -> text(R.id.record_header_time).compareTo(pausedTime) > 0);
        button.performClick();
        idle(10);
        assertEquals(RecordState.RECORD_PAUSED, button.getButtonState());
    }

    @Test
    public void refusedPermissionLeavesTheStartScreen() {
        open(false);
        button.performClick();
        // A click without the permission asks for RECORD_AUDIO instead of recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The denial is delivered by hand with the request code the activity used.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(10);
        assertEquals(RecordState.INITIAL, button.getButtonState());
        assertEquals(View.GONE, visibility(R.id.wave_scale_holder));
        assertEquals(View.VISIBLE, visibility(R.id.default_record_holder));
        // The denial is shown as a toast, and no bar is recorded.
        assertEquals(app.getString(R.string.record_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, visualizer.getAmplitudes().size());

        // Granted on the next try, recording starts.
        button.performClick();
        // The same code is reused. A granted result alone starts recording, since this test never
        // grants the permission on the application.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(10);
        assertEquals(RecordState.RECORDING, button.getButtonState());
        TestEnv.await(() -> visualizer.getAmplitudes().size() >= 5);
    }

    @Test
    public void playsTheTakeAndStops() throws Exception {
        // Every media source reports a 1000 ms duration, so playback ends within the idle(1100)
        // further down.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(true);
        recordBars(20);

        // While playing, both the label and the icon switch to Stop.
        activity.findViewById(R.id.play_revert_recorded).performClick();
        assertEquals(app.getString(R.string.record_stop), text(R.id.play_revert_record));
        assertEquals(R.drawable.ic_record_stop,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.play_revert_recorded)).getDrawable()).getCreatedFromResId());
        // What is played is the take as a WAV file: 44 header bytes + 2 bytes a sample.
        File wav = new File(activity.getCacheDir(), "voice_message.wav");
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            assertEquals("RIFF", new String(head, 0, 4));
            assertEquals("WAVE", new String(head, 8, 4));
        }
        // Each 50 ms bar is 800 samples of 2 bytes, so 20 bars give 44 + 20 * 1600 = 32044 bytes.
        assertEquals(44 + visualizer.getAmplitudes().size() * 1600, wav.length());

        // A second click stops playback by hand and the label returns to Play.
        activity.findViewById(R.id.play_revert_recorded).performClick();
        assertEquals(app.getString(R.string.record_play), text(R.id.play_revert_record));

        // Played to its end, the button turns back to Play by itself.
        activity.findViewById(R.id.play_revert_recorded).performClick();
        assertEquals(app.getString(R.string.record_stop), text(R.id.play_revert_record));
        // Idling past the 1000 ms length lets the player's completion reach the activity.
        idle(1100);
        assertEquals(app.getString(R.string.record_play), text(R.id.play_revert_record));
    }

    private void drag(EditMarkerView marker, float toX) {
        long t = SystemClock.uptimeMillis();
        // Touches land on the marker's horizontal centre. Event coordinates are relative to the
        // marker, so only the move's x offset moves it: a marker at x 0 dragged to 250 gets a move
        // at grab + 250.
        float grab = marker.getWidth() / 2f;
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grab, 10, 0));
        // The finger moves by (toX - marker x): the marker follows it.
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, grab + toX - marker.getX(), 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, grab, 10, 0));
    }

    @Test
    public void trimsBetweenTheMarkers() {
        open(true);
        recordBars(40);
        int bars = visualizer.getAmplitudes().size();
        // A copy keeps the untrimmed bars, because after applying, getAmplitudes() gives the
        // trimmed ones.
        List<Float> before = new java.util.ArrayList<>(visualizer.getAmplitudes());

        // The same button first enters edit mode, shows both markers and relabels itself Apply,
        // while the send button hides.
        activity.findViewById(R.id.cut_apply_record).performClick();
        idle(50);
        EditMarkerView left = activity.findViewById(R.id.left_cuter), right = activity.findViewById(R.id.right_cuter);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(app.getString(R.string.record_apply), text(R.id.edit_apply_record));
        assertEquals(View.INVISIBLE, visibility(R.id.sendRecordButton));

        // The marker positions are fractions of this width, so the visualizer must have been laid
        // out with a real size.
        float width = visualizer.getWidth();
        assertTrue(width > 0);
        drag(left, width / 4);
        // The right marker is placed by its left edge, so its width is subtracted to put its right
        // edge at three quarters.
        drag(right, width * 3 / 4 - right.getWidth());
        assertEquals(width / 4, left.getX(), 1);
        assertEquals(width * 3 / 4, right.getX() + right.getWidth(), 1);

        // The range is read from the markers as fractions of the width before applying hides them.
        float from = left.getX() / width, to = (right.getX() + right.getWidth()) / width;
        activity.findViewById(R.id.cut_apply_record).performClick();
        idle(10);
        // The middle half of the take is kept: samples [start, end) of the 800-sample bars.
        int total = bars * 800, start = Math.round(from * total), end = Math.round(to * total);
        List<Float> after = visualizer.getAmplitudes();
        // Bars round up: 16000 kept samples give (16000 + 799) / 800 = 20 bars, and a partial last
        // bar still counts.
        assertEquals((end - start + 799) / 800, after.size());
        // The first and last kept bars are skipped, since they may hold only part of a source bar.
        for (int i = 1; i < after.size() - 1; i++) {
            int bar = start / 800 + i;
            // When start falls on a bar boundary, each kept bar is a source bar unchanged;
            // otherwise it straddles two source bars and its peak is the larger one.
            float expected = start % 800 == 0 ? before.get(bar) : Math.max(before.get(bar), before.get(bar + 1));
            assertEquals(expected, after.get(i), 1e-4);
        }
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.sendRecordButton));
        assertEquals(View.INVISIBLE, visibility(R.id.start_record_info));
        assertEquals(app.getString(R.string.record_edit), text(R.id.edit_apply_record));
        // At 16000 samples a second, 16000 kept samples read 00:01, with any partial second
        // dropped by the integer division.
        assertEquals(String.format("00:%02d", (end - start) / 16000), text(R.id.record_header_time));
    }

    private void sendWithMessage(String message) {
        activity.findViewById(R.id.sendRecordButton).performClick();
        // The latest dialog is the one the send button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.record_message_input)).setText(message);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsTheTakeWithAMessage() throws Exception {
        open(true);
        recordBars(20);
        // The expected upload is the WAV file's size; 1600L keeps the product a long to match
        // getLong below.
        long bytes = 44 + visualizer.getAmplitudes().size() * 1600L;
        // Earlier records on the shared server are counted first, so only this test's upload is
        // compared.
        int kept = TestEnv.server().records("upload/voice").size();

        sendWithMessage("Hello from the kitchen");
        TestEnv.await(() -> button.getButtonState() == RecordState.UPLOADED);
        List<String> records = TestEnv.server().records("upload/voice");
        assertEquals(kept + 1, records.size());
        JSONObject voice = new JSONObject(records.get(records.size() - 1));
        assertEquals("Hello from the kitchen", voice.getJSONObject("fields").getString("message"));
        assertEquals(bytes, voice.getJSONObject("files").getJSONObject("file").getLong("size"));
        // A sent take is cleared from the waveform.
        assertEquals(0, visualizer.getAmplitudes().size());

        // Sent: back leaves at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedUploadReturnsToPaused() {
        open(true);
        recordBars(10);
        // Stopping the server makes the upload fail; the finally block starts it again so later
        // tests find it running.
        TestEnv.stopServer();
        try {
            sendWithMessage("nobody hears this");
            TestEnv.await(() -> app.getString(R.string.record_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
            idle(10);
            // After the failure the take is kept: the button is paused again and send is offered
            // once more.
            assertEquals(RecordState.RECORD_PAUSED, button.getButtonState());
            assertEquals(View.VISIBLE, visibility(R.id.sendRecordButton));
        } finally {
            TestEnv.startServer();
        }
    }

    @Test
    public void backWithATakeAsksFirst() {
        open(true);
        recordBars(10);
        // With a recorded take, back shows a confirm dialog and does not finish yet.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The negative button keeps the take and stays on the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(activity.isFinishing());

        // Asked again, the positive button lets the activity finish.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
    }
}
