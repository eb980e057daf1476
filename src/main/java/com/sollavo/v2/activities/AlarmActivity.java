package com.sollavo.v2.activities;

import android.os.Bundle;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.utils.AlarmWakeUpManager;

/** The wake-up screen of a ringing alarm: stop it or snooze it. No ad is shown over it. */
public class AlarmActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.alarm_title));
        AlarmWakeUpManager.getInstance().setContext(this);
        findViewById(R.id.alarm_stop).setOnClickListener(v -> {
            AlarmWakeUpManager.getInstance().stopAlarm();
            finish();
        });
        findViewById(R.id.alarm_snooze).setOnClickListener(v -> {
            AlarmWakeUpManager.getInstance().snoozeAlarm(false);
            finish();
        });
    }
}
