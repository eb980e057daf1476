/*
 * Runs a single speech recognition session and maps the transcribed text to one Command for a
 * listener. listen replaces any earlier recognizer, shows the tip and starts recognition. The
 * results callback then tries each heard alternative through parse in turn. A recognised STOP sets
 * a flag that stays until clearStopCommand, and other code reads it through isStopCommandCalled.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice commands: listens once with Android's SpeechRecognizer and turns what was said into a
 * Command. A "stop" is remembered so that playback does not resume by itself afterwards.
 */
public class SpeechToTextUtil {
    public enum Command { NEXT, PREVIOUS, STOP, RESUME, CLOSE_PAGE, LIVE, OPEN_PAGE }

    public interface CommandListener {
        /** words: everything heard, lower case (OPEN_PAGE names the page in it). */
        void onCommand(Command command, String words);

        void onNotUnderstood();
    }

    private static SpeechToTextUtil instance;
    private boolean stopCommandCalled;
    private SpeechRecognizer recognizer;

    public static synchronized SpeechToTextUtil getInstance() {
        if (instance == null) instance = new SpeechToTextUtil();
        return instance;
    }

    public boolean isStopCommandCalled() {
        return stopCommandCalled;
    }

    public void clearStopCommand() {
        stopCommandCalled = false;
    }

    /** The command in words, or null; the first keyword found decides. */
    public static Command parse(String words) {
        // Padding with spaces makes each keyword match only as a whole word: "stopped" does not
        // contain " stop ", while a word at either end still matches.
        String w = " " + words.toLowerCase(Locale.ROOT) + " ";
        // The checks run in this order, so "play next" gives NEXT and "back to live" gives
        // PREVIOUS.
        if (w.contains(" close ")) return Command.CLOSE_PAGE;
        if (w.contains(" open ")) return Command.OPEN_PAGE;
        if (w.contains(" next ")) return Command.NEXT;
        if (w.contains(" previous ") || w.contains(" back ")) return Command.PREVIOUS;
        if (w.contains(" stop ") || w.contains(" pause ")) return Command.STOP;
        if (w.contains(" resume ") || w.contains(" play ") || w.contains(" continue ")) return Command.RESUME;
        if (w.contains(" live ")) return Command.LIVE;
        return null;
    }

    /** Shows tip and listens once; the result goes to listener on the main thread. */
    public void listen(Context context, String tip, CommandListener listener) {
        // Without a recognition service, the listener hears onNotUnderstood at once and no tip is
        // shown.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener.onNotUnderstood();
            return;
        }
        // Destroys the previous recognizer before making a new one, so only one session listens at
        // a time.
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Alternatives are tried in the order the recognizer gives them, and the first one
                // that parses wins. A missing list counts as nothing heard.
                for (String words : heard != null ? heard : new ArrayList<String>()) {
                    Command command = parse(words);
                    if (command != null) {
                        // Only a STOP sets the flag; other commands leave it as it was.
                        if (command == Command.STOP) stopCommandCalled = true;
                        listener.onCommand(command, words.toLowerCase(Locale.ROOT));
                        return;
                    }
                }
                listener.onNotUnderstood();
            }

            @Override
            public void onError(int error) {
                // Any recognizer error, such as no speech or no match, ends as onNotUnderstood.
                listener.onNotUnderstood();
            }

            // The remaining callbacks are required by RecognitionListener and do nothing here.
            @Override public void onReadyForSpeech(Bundle params) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, tip));
    }
}
