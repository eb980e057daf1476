/*
 * Drives a voice-message recording page through RecordVoiceListener. A background thread reads 16
 * kHz mono 16-bit samples from the microphone into a shared byte buffer; for each 50 ms chunk it
 * posts a peak amplitude to the visualizer and hands a mm:ss time text to the listener. Pausing
 * joins that thread, and resuming appends to the same buffer; only a successful upload makes the
 * next recording start a fresh take. Playback and upload both first write the buffer to a WAV file
 * in the cache folder, while trimming replaces the buffer with the samples between the two edit
 * markers and redraws the waveform. Every access to the buffer is synchronized on it, because the
 * reader thread and the main thread share it.
 */
package com.sollavo.v2.presenters;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bralevio.v2.rc.R;
import com.google.android.material.button.MaterialButton;
import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.RecordVoiceActivity;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton.RecordState;
import com.sollavo.v2.view.visualizer.VisualizerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * Records a voice message (16-bit mono PCM from AudioRecord), feeds the waveform and the timer,
 * plays the take back, trims it between the two markers and uploads it as a WAV file.
 */
public class RecordVoicePresenter implements FilesUploader.OnResponseListener {

    public interface RecordVoiceListener {
        void playRevertCallback(int imageRes, String text);

        void applyEditCallback(int imageRes, String text, boolean isHideVisibility);

        Activity getViewActivity();

        void showToast(String errorText, boolean close);

        void callPermissionsRequest(String[] permissions, int requestCode);

        void closePage();

        void showCutScreen();

        RecordState getButtonState();

        void updateAmplitudeSelector(float position, int leftSide);

        void displayRecordAmplitude();

        void updateTimeText(String timeText);

        void permissionsGranted(boolean granted);

        void revertToInitial();

        void setButtonState(RecordState buttonState);

        void stopPlayer();

        void onSuccessUpload();

        void onFailedUpload();
    }

    /**
     * Request code checked in handlePermissionsResponse; responses with any other code are
     * ignored.
     */
    public static final int PERMISSIONS_REQUEST = 7001;
    /**
     * Samples per second. The same constant sets the recorder rate, the WAV header rate and the
     * seconds in timeText, so all three stay in step.
     */
    public static final int SAMPLE_RATE = 16000;
    /** Samples per waveform bar (50 ms). */
    private static final int CHUNK = SAMPLE_RATE / 20;
    /**
     * Row 0 holds header hints and row 1 footer hints; the view's tag picks the row. The column is
     * RecordState.ordinal(), so the four columns follow the order of RecordState's constants.
     */
    private static final int[][] HINTS = {
            {R.string.record_header_initial, R.string.record_header_recording, R.string.record_header_paused, R.string.record_header_uploaded},
            {R.string.record_footer_initial, R.string.record_footer_recording, R.string.record_footer_paused, R.string.record_footer_uploaded}};

    private final RecordVoiceListener listener;
    /**
     * Used to hop from the recording thread to the UI thread for visualizer updates.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The take: 16-bit little-endian mono PCM. Guarded by itself. */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private VisualizerView visualizer;
    private EditMarkerView leftMarker, rightMarker;
    /**
     * Volatile because the recording loop polls it from its own thread. Clearing it ends the loop
     * after the current read.
     */
    private volatile boolean recording;
    /**
     * Set by a successful upload. The next startRecording then discards the old take instead of
     * appending to it.
     */
    private volatile boolean uploaded;
    /**
     * Non-null while a reader thread is running or has not yet been joined.
     */
    private Thread recordThread;
    /**
     * Non-null while the take is playing. setRecordHint and handlePlayRevertButton use this as the
     * playing flag.
     */
    private MediaPlayer player;
    /**
     * True between the first and second presses of the edit button, while the markers are shown.
     */
    private boolean editing;
    /**
     * Distance from the marker's left edge to the finger, taken at touch down, so the marker keeps
     * its offset under the finger while dragging.
     */
    private float touchOffset;

    public RecordVoicePresenter(RecordVoiceListener listener) {
        this.listener = listener;
    }

    public void attachVisualizer(VisualizerView visualizerView) {
        visualizer = visualizerView;
    }

    public void attachEditSelectors(EditMarkerView left, EditMarkerView right) {
        leftMarker = left;
        rightMarker = right;
    }

    public void setRecordHint(TextView view, RecordState state) {
        // The tag must be an Integer: either one of the two button-text slot constants or a HINTS
        // row index. A missing tag throws on unboxing.
        int slot = (Integer) view.getTag();
        int res;
        if (slot == RecordVoiceActivity.PLAY_REVERT_TEXT) {
            res = player != null ? R.string.record_stop : R.string.record_play;
        } else if (slot == RecordVoiceActivity.EDIT_APPLY_TEXT) {
            res = editing ? R.string.record_apply : R.string.record_edit;
        } else {
            res = HINTS[slot][state.ordinal()];
        }
        view.setText(text(res));
    }

    public void translateTitle(MaterialButton button) {
        button.setText(text(R.string.record_send));
    }

    public void handleRecordButtonClick(RecordState state) {
        // RECORDING pauses and RECORD_PAUSED resumes. Any other state checks the microphone
        // permission and asks for it when missing. The button state changes only when starting
        // actually succeeds.
        switch (state) {
            case RECORDING:
                pauseRecording();
                listener.setButtonState(RecordState.RECORD_PAUSED);
                break;
            case RECORD_PAUSED:
                // Edit mode is left before new audio is appended, since the markers were placed on
                // the take as it was.
                leaveEditing();
                if (startRecording()) listener.setButtonState(RecordState.RECORDING);
                break;
            default:
                Activity activity = listener.getViewActivity();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    if (startRecording()) listener.permissionsGranted(true);
                } else {
                    listener.callPermissionsRequest(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
                }
        }
    }

    public void handlePermissionsResponse(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST) return;
        // An empty result array counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) listener.showToast(text(R.string.record_permission_denied), false);
        // Reports false both on denial and when the recorder fails to start. The && keeps
        // startRecording from running without permission.
        listener.permissionsGranted(granted && startRecording());
    }

    /** Stops the radio and starts (or, after a pause, continues) the take. */
    private boolean startRecording() {
        listener.stopPlayer();
        stopPlayback();
        // After an upload the sent take is discarded and the waveform cleared, so the new
        // recording starts from zero rather than appending.
        if (uploaded) {
            uploaded = false;
            synchronized (pcm) {
                pcm.reset();
            }
            visualizer.clear();
        }
        final AudioRecord record;
        try {
            // The buffer size is in bytes: at least 800 × 8 = 6400 bytes, which holds 3200 samples
            // (200 ms), or the platform minimum if that is larger.
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK * 8));
            record.startRecording();
        } catch (RuntimeException e) {
            Logger.logE("VoiceRecorder: cannot start recording " + e);
            listener.showToast(text(R.string.record_start_failed), false);
            return false;
        }
        // The flag is set before the thread starts, so its loop does not exit at once.
        recording = true;
        recordThread = new Thread(() -> readTake(record), "VoiceRecorder");
        recordThread.start();
        return true;
    }

    private void readTake(AudioRecord record) {
        // Runs on the recording thread. Each pass reads up to one 800-sample chunk, converts it to
        // bytes, appends it under the lock and reports one amplitude bar. The recorder is stopped
        // and released when the loop ends.
        short[] samples = new short[CHUNK];
        byte[] bytes = new byte[CHUNK * 2];
        while (recording) {
            int read = record.read(samples, 0, CHUNK);
            // Zero or a negative error code ends the loop just as a pause would.
            if (read <= 0) break;
            int peak = 0;
            for (int i = 0; i < read; i++) {
                // Math.abs of -32768 is 32768 as an int, so the peak ranges from 0 to 32768 and
                // the amplitude below from 0 to 1.
                peak = Math.max(peak, Math.abs(samples[i]));
                // Low byte first, then high byte: the little-endian order that WAV uses.
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            final float amplitude = peak / 32768f;
            String time;
            synchronized (pcm) {
                // Only the samples actually read are written (read × 2 bytes), so a short read
                // adds no stale bytes left from the previous chunk.
                pcm.write(bytes, 0, read * 2);
                // The time is computed under the same lock, so it matches the buffer just written.
                time = timeText();
            }
            // Posted to the main thread because the visualizer is a view. The time text, by
            // contrast, is passed to the listener from this thread.
            mainHandler.post(() -> visualizer.addAmplitude(amplitude));
            listener.updateTimeText(time);
        }
        record.stop();
        record.release();
    }

    private void pauseRecording() {
        // Clearing the flag lets the loop finish its current read. The join then waits until the
        // recorder is released before anything else opens the microphone again.
        recording = false;
        if (recordThread == null) return;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. recordThread is still cleared even if the join was cut
            // short.
            Thread.currentThread().interrupt();
        }
        recordThread = null;
    }

    private String timeText() {
        // Bytes / 2 gives samples, and / 16000 gives whole seconds, rounded down. Example: 520000
        // bytes → 260000 samples → 16 s → "00:16". Both callers hold the pcm lock.
        int seconds = pcm.size() / 2 / SAMPLE_RATE;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void handlePlayRevertButton() {
        // The same button toggles: a second press while playing stops the playback.
        if (player != null) {
            stopPlayback();
            return;
        }
        try {
            player = new MediaPlayer();
            // The WAV file is rewritten from the current buffer on every play, so a trim is heard
            // at once.
            player.setDataSource(writeWav().getAbsolutePath());
            // Reaching the end releases the player and resets the button to Play, just like a
            // manual stop.
            player.setOnCompletionListener(mp -> stopPlayback());
            player.prepare();
            player.start();
            listener.playRevertCallback(R.drawable.ic_record_stop, text(R.string.record_stop));
        } catch (IOException | RuntimeException e) {
            Logger.logE("VoiceRecorder: cannot play the take " + e);
            // Releases a half-built player, so player is null again and the next press starts
            // over.
            stopPlayback();
            listener.showToast(text(R.string.record_play_failed), false);
        }
    }

    private void stopPlayback() {
        if (player == null) return;
        player.release();
        player = null;
        listener.playRevertCallback(R.drawable.ic_record_play, text(R.string.record_play));
    }

    public void handleEditApplyButton() {
        stopPlayback();
        // The first press enters edit mode and shows the markers. The second press trims to the
        // markers and leaves edit mode.
        if (!editing) {
            editing = true;
            listener.showCutScreen();
            listener.applyEditCallback(R.drawable.ic_record_apply, text(R.string.record_apply), true);
            return;
        }
        float width = visualizer.getWidth();
        // Marker positions become fractions of the visualizer width, from the left edge of the
        // left marker to the right edge of the right marker. Example: width 1000, left at 100,
        // right at 700 with width 40 → trim(0.1, 0.74). A zero width skips the trim but still
        // leaves edit mode.
        if (width > 0) trim(leftMarker.getX() / width, (rightMarker.getX() + rightMarker.getWidth()) / width);
        leaveEditing();
    }

    private void leaveEditing() {
        if (!editing) return;
        editing = false;
        // Parks the markers first: it shows the footer hint, which the callback below swaps for Send.
        listener.displayRecordAmplitude();
        listener.applyEditCallback(R.drawable.ic_record_cut, text(R.string.record_edit), false);
    }

    /** Keeps the part of the take between the two fractions (0..1) of its length. */
    private void trim(float from, float to) {
        List<Float> amplitudes = new ArrayList<>();
        String time;
        synchronized (pcm) {
            byte[] all = pcm.toByteArray();
            int samples = all.length / 2;
            // Works in samples rather than bytes, so a cut never splits a sample. Example: 32000
            // samples with from 0.1 and to 0.74 → samples 3200 to 23680, so 20480 are kept (1.28
            // s).
            int start = Math.max(0, Math.round(from * samples)), end = Math.min(samples, Math.round(to * samples));
            // An empty or inverted range returns early and leaves the take and the waveform
            // untouched.
            if (end <= start) return;
            pcm.reset();
            pcm.write(all, start * 2, (end - start) * 2);
            // Rebuilds the waveform from the old array with the same 800-sample bars as recording.
            // The last bar may cover fewer samples.
            for (int i = start; i < end; i += CHUNK) {
                int peak = 0;
                for (int j = i; j < Math.min(end, i + CHUNK); j++) {
                    // Reassembles each little-endian sample. The low byte is masked to stop sign
                    // extension, the high byte keeps its sign, and the short cast keeps the 16-bit
                    // value.
                    peak = Math.max(peak, Math.abs((short) ((all[2 * j] & 0xff) | (all[2 * j + 1] << 8))));
                }
                amplitudes.add(peak / 32768f);
            }
            time = timeText();
        }
        // The views are updated after the lock has been released.
        visualizer.setAmplitudes(amplitudes);
        listener.updateTimeText(time);
    }

    public void startEditRecord(EditMarkerView marker, float positionX) {
        touchOffset = positionX - marker.getX();
    }

    public void moveEditRecord(EditMarkerView marker, float positionX) {
        float x = positionX - touchOffset;
        if (marker == leftMarker) {
            // The left marker stays between 0 and the right marker's position minus its own width.
            // The right marker stays between the left marker's right edge and the visualizer's
            // right edge, so the two never overlap.
            x = Math.max(0, Math.min(x, rightMarker.getX() - marker.getWidth()));
        } else {
            x = Math.min(visualizer.getWidth() - marker.getWidth(), Math.max(x, leftMarker.getX() + leftMarker.getWidth()));
        }
        marker.setX(x);
        float left = leftMarker.getX(), right = rightMarker.getX() + rightMarker.getWidth();
        // These are the same bounds that handleEditApplyButton turns into trim fractions.
        visualizer.setOffsets(left, right);
        listener.updateAmplitudeSelector(right, (int) left);
    }

    /** Writes the take as a WAV file (44-byte header + PCM) in the cache folder. */
    private File writeWav() throws IOException {
        // The file name is fixed, so each call overwrites the previous file. destroy deletes it.
        File file = new File(listener.getViewActivity().getCacheDir(), "voice_message.wav");
        byte[] data;
        synchronized (pcm) {
            // Copies the buffer under the lock and writes the file afterwards, so the recording
            // thread does not wait on file I/O.
            data = pcm.toByteArray();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Standard 44-byte RIFF/WAVE header. The RIFF size is 36 plus the data length, and the
            // fmt chunk is 16 bytes long.
            out.write("RIFF".getBytes());
            writeInt(out, 36 + data.length, 4);
            out.write("WAVEfmt ".getBytes());
            writeInt(out, 16, 4);
            writeInt(out, 1, 2);                 // PCM
            writeInt(out, 1, 2);                 // mono
            writeInt(out, SAMPLE_RATE, 4);
            // 16000 samples × 2 bytes = 32000 bytes per second.
            writeInt(out, SAMPLE_RATE * 2, 4);   // byte rate
            writeInt(out, 2, 2);                 // block align
            writeInt(out, 16, 2);                // bits per sample
            out.write("data".getBytes());
            writeInt(out, data.length, 4);
            out.write(data);
        }
        return file;
    }

    private static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        // Writes the low "bytes" bytes of value in little-endian order. OutputStream.write keeps
        // only the low 8 bits of each shifted value.
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    public void openMessageDialog() {
        stopPlayback();
        final EditText input = new EditText(listener.getViewActivity());
        input.setId(R.id.record_message_input);
        input.setHint(text(R.string.record_message_hint));
        // The trimmed message text is sent along with the WAV. Cancel only closes the dialog.
        new AlertDialog.Builder(listener.getViewActivity(), R.style.SimpleDialogTheme)
                .setTitle(text(R.string.record_message_title))
                .setView(input)
                .setPositiveButton(text(R.string.record_send), (dialog, which) -> upload(input.getText().toString().trim()))
                .setNegativeButton(text(R.string.record_cancel), null)
                .show();
    }

    private void upload(String message) {
        try {
            // The result comes back through this presenter's onSuccess or onFailure.
            new FilesUploader(FilesUploader.Type.VOICE, this).sendVoice(writeWav().getAbsolutePath(), message);
        } catch (IOException e) {
            // A WAV file that cannot be written is reported like a failed upload.
            onFailure();
        }
    }

    @Override
    public void onSuccess(Response response) {
        // Marks the take as sent, so leaving no longer asks to discard it, and the next recording
        // starts a fresh take.
        uploaded = true;
        listener.onSuccessUpload();
    }

    @Override
    public void onFailure() {
        listener.showToast(text(R.string.record_upload_failed), false);
        listener.onFailedUpload();
    }

    /** Back or Up: a take that was not sent is only thrown away after the user agrees. */
    public void handleHomeButtonClick() {
        // Recording is paused first, so the size check below sees the final buffer.
        if (recording) {
            pauseRecording();
            listener.setButtonState(RecordState.RECORD_PAUSED);
        }
        stopPlayback();
        boolean hasTake;
        synchronized (pcm) {
            hasTake = pcm.size() > 0;
        }
        // Closes without asking when the take was sent or nothing was recorded.
        if (uploaded || !hasTake) {
            listener.closePage();
            return;
        }
        new AlertDialog.Builder(listener.getViewActivity(), R.style.SimpleDialogTheme)
                .setMessage(text(R.string.record_discard_message))
                .setPositiveButton(text(R.string.record_discard), (dialog, which) -> listener.closePage())
                .setNegativeButton(text(R.string.record_cancel), null)
                .show();
    }

    /** The page left the screen: the microphone and the player are let go. */
    public void stop(boolean isFinishing) {
        if (recording) {
            pauseRecording();
            // When the page is finishing, the button state is left alone.
            if (!isFinishing) listener.setButtonState(RecordState.RECORD_PAUSED);
        }
        stopPlayback();
    }

    public void destroy() {
        // pauseRecording only clears the flag when no thread exists, so this also runs when
        // recording never started.
        pauseRecording();
        // Releases the player directly, without the Play callback that stopPlayback would send.
        if (player != null) {
            player.release();
            player = null;
        }
        new File(listener.getViewActivity().getCacheDir(), "voice_message.wav").delete();
    }

    private static String text(int res) {
        // Every text in the presenter is looked up through the LocaleUtils instance.
        return LocaleUtils.getInstance().getString(res);
    }
}
