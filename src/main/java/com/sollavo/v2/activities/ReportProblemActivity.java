/*
 * Checks the typed e-mail and message locally, then hands them to ReportProblemRepository; only
 * the repository's LiveData result sets the final status text and re-enables sending.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.presenters.repository.ReportProblemRepository;

/** The problem report form: an e-mail and a message, sent with the device details and the log. */
public class ReportProblemActivity extends ToolbarActivity {

    private EditText emailInput;
    private EditText messageInput;
    private Button sendButton;
    private TextView statusText;
    private ReportProblemRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);
        setToolbarTitle(text(R.string.report_title));
        emailInput = findViewById(R.id.report_email);
        messageInput = findViewById(R.id.report_message);
        sendButton = findViewById(R.id.report_send);
        statusText = findViewById(R.id.report_status);

        repository = new ReportProblemRepository(this);
        // Observed with this activity as lifecycle owner, so results update the views only while
        // it is active.
        repository.getResponseLiveData().observe(this, sent -> {
            statusText.setText(text(sent ? R.string.report_sent : R.string.report_failed));
            // A sent report is not sent twice; after a failure the user may try again.
            sendButton.setEnabled(!sent);
        });
        sendButton.setOnClickListener(v -> sendReport());
    }

    private void sendReport() {
        String email = emailInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();
        // Both fields are trimmed first, so an empty or blank e-mail also fails this pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(text(R.string.report_email_invalid));
            return;
        }
        // Reached only with a valid e-mail, so at most one field shows an error per tap.
        if (message.isEmpty()) {
            messageInput.setError(text(R.string.report_message_empty));
            return;
        }
        // Disabled before sending so a second tap cannot send again while the request runs; the
        // observer decides whether the button comes back.
        sendButton.setEnabled(false);
        statusText.setText(text(R.string.report_sending));
        repository.sendReport(email, message);
    }

    /**
     * Resolves string resources through the LocaleUtils singleton.
     */
    private static String text(int res) {
        return LocaleUtils.getInstance().getString(res);
    }
}
