/*
 * Tests the problem report form reached from the settings screen. A valid report must reach the
 * test server with device details appended, an address the form rejects must stop the send, and a
 * send to a stopped server must show a failure. Each test opens the form with openFromSettings,
 * which stores it in form for send and status to use.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.bralevio.v2.rc.R;
import com.sollavo.testing.TestEnv;
import com.sollavo.v2.fragments.PrefsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReportProblemActivityTest {

    private ReportProblemActivity form;

    @Before
    public void setUp() {
        TestEnv.loadClient();
    }

    /** Opens the settings and taps the report row; the form opens with the intent the row sends. */
    private void openFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the settings fragment attach before the fragment list is searched.
        ShadowLooper.idleMainLooper();
        PrefsFragment prefs = null;
        // The preference fragment is found by type among all attached fragments.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrefsFragment) prefs = (PrefsFragment) f;
        }
        assertNotNull(prefs);
        Preference row = prefs.findPreference("pref_report");
        assertNotNull(row);
        // Clicking the row starts the form; its intent is taken from the shadow and used to build
        // the form.
        row.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReportProblemActivity.class.getName(), intent.getComponent().getClassName());
        form = Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
    }

    private void send(String email, String message) {
        ((EditText) form.findViewById(R.id.report_email)).setText(email);
        ((EditText) form.findViewById(R.id.report_message)).setText(message);
        form.findViewById(R.id.report_send).performClick();
        // The repository waits 500 ms for the log before it uploads.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private String status() {
        return ((TextView) form.findViewById(R.id.report_status)).getText().toString();
    }

    @Test
    public void sentReportReachesTheServerWithTheDeviceDetails() throws Exception {
        openFromSettings();
        // Records already on the shared server are counted, so only this send is checked.
        int kept = TestEnv.server().records("upload/report").size();
        send("listener@example.com", "The stream stops at night");
        TestEnv.await(() -> form.getString(R.string.report_sent).equals(status()));
        // After a successful send, the button stays disabled.
        assertFalse(form.findViewById(R.id.report_send).isEnabled());

        List<String> records = TestEnv.server().records("upload/report");
        assertEquals(kept + 1, records.size());
        JSONObject fields = new JSONObject(records.get(records.size() - 1)).getJSONObject("fields");
        assertEquals("listener@example.com", fields.getString("email"));
        String message = fields.getString("message");
        // The message is the user's text on its first line, followed by lines of device details,
        // each checked with its trailing newline.
        assertTrue(message, message.startsWith("The stream stops at night\n"));
        assertTrue(message, message.contains("Manufacturer: " + Build.MANUFACTURER + "\n"));
        assertTrue(message, message.contains("Model: " + Build.MODEL + "\n"));
        assertTrue(message, message.contains("Android version: " + Build.VERSION.RELEASE + "\n"));
    }

    @Test
    public void invalidEmailIsNotSent() {
        openFromSettings();
        int kept = TestEnv.server().records("upload/report").size();
        // An address the form rejects sets the error on the email field, and no record is added.
        send("not an address", "Something");
        assertEquals(form.getString(R.string.report_email_invalid),
                String.valueOf(((EditText) form.findViewById(R.id.report_email)).getError()));
        assertEquals(kept, TestEnv.server().records("upload/report").size());
    }

    @Test
    public void failedSendShowsTheFailure() {
        openFromSettings();
        // With the server stopped the send fails; finally starts it again for later tests.
        TestEnv.stopServer();
        try {
            send("listener@example.com", "Nobody is there");
            TestEnv.await(() -> form.getString(R.string.report_failed).equals(status()));
            // After a failure, the button is enabled again so the user can retry.
            assertTrue(form.findViewById(R.id.report_send).isEnabled());
        } finally {
            TestEnv.startServer();
        }
    }
}
