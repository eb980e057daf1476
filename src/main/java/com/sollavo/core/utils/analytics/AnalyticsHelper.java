/*
 * Writes each event as one log line built from its name and alternating key/value parameters. The
 * public methods only choose the event name and the pairs.
 */
package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * Analytics events. The app keeps no analytics service, so each event is written to the log with
 * its name and parameters.
 */
public final class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    private static void logEvent(String name, Object... params) {
        StringBuilder line = new StringBuilder("Analytics: ").append(name);
        // Parameters are read in pairs, and an odd last one is dropped. For example,
        // ("setting_allow_push", "enabled", true) gives "Analytics: setting_allow_push
        // {enabled=true}".
        for (int i = 0; i + 1 < params.length; i += 2) {
            line.append(i == 0 ? " {" : ", ").append(params[i]).append('=').append(params[i + 1]);
        }
        // The brace is closed only when at least one pair was added. With no parameters the line
        // is "Analytics: " followed by the name alone.
        Logger.logD(params.length > 1 ? line.append('}').toString() : line.toString());
    }

    public static void fullPlayerActionClick(String action) {
        logEvent("full_player_action", "action", action);
    }

    public static void fullPlayerBottomSheetOpened() {
        logEvent("full_player_bottom_sheet_opened");
    }

    public static void reminderStateAction(String showName, boolean added) {
        // One method serves both directions and picks the event name from added.
        logEvent(added ? "reminder_added" : "reminder_removed", "show", showName);
    }

    public static void stopClick() {
        logEvent("stop_click");
    }

    public static void settingAllowPush(boolean enabled) {
        logEvent("setting_allow_push", "enabled", enabled);
    }

    public static void settingPlayOnHeadsetUnplugged(boolean enabled) {
        logEvent("setting_play_on_headset_unplugged", "enabled", enabled);
    }

    public static void settingAllowConnection(boolean enabled) {
        logEvent("setting_allow_cellular_reconnect", "enabled", enabled);
    }

    public static void settingPlayOnLaunch(boolean enabled) {
        logEvent("setting_play_on_launch", "enabled", enabled);
    }

    public static void settingClearSuggestions() {
        logEvent("setting_clear_suggestions");
    }

    public static void settingSendReportClick() {
        logEvent("setting_send_report");
    }

    public static void settingVersionClick(long version) {
        logEvent("setting_version_click", "version", version);
    }

    public static void handleFragment(String screenName, boolean visible) {
        // Only a screen becoming visible is logged; hiding it logs nothing.
        if (visible) logEvent("screen_view", "screen", screenName);
    }
}
