/*
 * A lazily created singleton with no settings of its own. Each call reaches the "settings" shared
 * preferences through the application context. Setters write with apply, so new values are
 * readable at once while the disk write happens later. Keys for a single url or player type are
 * made by adding a prefix to the url or enum name. Show artwork is kept as PNG files under the
 * app's files directory rather than in preferences. Favourite stations are a string set that is
 * copied, changed and written back.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatDelegate;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.player.playback.SpeedPlayerType;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings and small memories (shared preferences "settings"): theme, sign-in
 * profile, download and headset choices, ad and preroll times, play positions, favourites.
 */
public class PreferenceSettings {
    private static PreferenceSettings instance;

    /**
     * Synchronized so that two threads asking at the same moment on first use cannot each create
     * an instance.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    /**
     * The application context is used so no screen is held by this long-lived singleton.
     */
    private Context context() {
        return SollavoApplication.getAppContext();
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // Theme

    /** One of AppCompatDelegate.MODE_NIGHT_*; following the system by default. */
    public int getUiMode() {
        return prefs().getInt("ui_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public void setUIMode(int mode) {
        prefs().edit().putInt("ui_mode", mode).apply();
    }

    public boolean isDarkMode() {
        int mode = getUiMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) return true;
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) return false;
        // Any stored mode other than YES or NO, such as FOLLOW_SYSTEM, falls back to the night
        // bits of the current configuration.
        int night = context().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    // Account

    /** The signed-in user's profile, null when nobody is signed in. */
    public JSONObject getUser() {
        String json = prefs().getString("user", null);
        try {
            // Unreadable JSON is treated like being signed out.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setUser(JSONObject user) {
        // A null value passed to putString removes the key, so setUser(null) makes getUser return
        // null.
        prefs().edit().putString("user", user == null ? null : user.toString()).apply();
    }

    public String getSubsToken() {
        return prefs().getString("subs_token", null);
    }

    // Playback choices

    public boolean getDownloadViaWifi() {
        return prefs().getBoolean("download_via_wifi", false);
    }

    public void setDownloadViaWifi(boolean wifiOnly) {
        prefs().edit().putBoolean("download_via_wifi", wifiOnly).apply();
    }

    public boolean shouldPlayOnHeadsetUnplugged() {
        return prefs().getBoolean("play_on_headset_unplugged", false);
    }

    public void setHeadsetPlugged(boolean play) {
        // This writes the same key that shouldPlayOnHeadsetUnplugged reads.
        prefs().edit().putBoolean("play_on_headset_unplugged", play).apply();
    }

    public String getLastPlayedAction() {
        return prefs().getString("last_played_action", null);
    }

    public void setLastPlayedAction(String action) {
        prefs().edit().putString("last_played_action", action).apply();
    }

    /** The chosen entry of the speed list for the player type, -1 when none was chosen. */
    public int getSpeedPosition(SpeedPlayerType type) {
        // There is one key per enum constant name, so renaming a constant loses its stored choice.
        // Callers must treat -1 as no selection.
        return prefs().getInt("speed_" + type.name(), -1);
    }

    public void setSpeedPosition(SpeedPlayerType type, int position) {
        prefs().edit().putInt("speed_" + type.name(), position).apply();
    }

    public void clearSpeedPosition() {
        SharedPreferences.Editor editor = prefs().edit();
        // All the per-type keys are removed in one editor, so they are cleared together in a
        // single apply.
        for (SpeedPlayerType type : SpeedPlayerType.values()) editor.remove("speed_" + type.name());
        editor.apply();
    }

    public boolean getOpenedFromNotification() {
        return prefs().getBoolean("opened_from_notification", false);
    }

    public void setOpenedFromNotification(boolean opened) {
        prefs().edit().putBoolean("opened_from_notification", opened).apply();
    }

    public void setSuccessLoadTabActivity(boolean loaded) {
        prefs().edit().putBoolean("success_load_tab_activity", loaded).apply();
    }

    // Updates and ads

    /** The version code an update was last offered for, 0 when never. */
    public int requestLastStableVersion() {
        return prefs().getInt("last_stable_version", 0);
    }

    public void storeLastStableVersion(int version) {
        prefs().edit().putInt("last_stable_version", version).apply();
    }

    public long getLastAdTime() {
        return prefs().getLong("last_ad_time", 0);
    }

    public void setLastAdTime(long time) {
        prefs().edit().putLong("last_ad_time", time).apply();
    }

    public long getPreviousPrerollTime() {
        return prefs().getLong("previous_preroll_time", 0);
    }

    public void setPreviousPrerollTime(long time) {
        prefs().edit().putLong("previous_preroll_time", time).apply();
    }

    // Play positions

    /** Keeps how far (seconds) the show at url was heard, and its length. */
    public void saveShowPosition(String url, int positionSec, int durationSec) {
        if (url == null) return;
        // Position and duration go in one edit under "position_" and "duration_" followed by the
        // url, so both land together.
        prefs().edit().putInt("position_" + url, positionSec).putInt("duration_" + url, durationSec).apply();
    }

    public int getShowPosition(String url) {
        // A null url or one never saved gives 0, which means playback starts from the beginning.
        return url == null ? 0 : prefs().getInt("position_" + url, 0);
    }

    public void setShowFinished(String url, boolean finished) {
        if (url == null) return;
        prefs().edit().putBoolean("finished_" + url, finished).apply();
    }

    public void setLastPlayedShow(ShowModel show) {
        // A null show removes the stored entry.
        prefs().edit().putString("last_played_show", show == null ? null : show.toJson()).apply();
    }

    /** The show played last, with the position it was heard to; null when none. */
    public ShowModel getLastPlayedShow() {
        String json = prefs().getString("last_played_show", null);
        if (json == null) return null;
        try {
            ShowModel show = new ShowModel(new JSONObject(json));
            // The position is looked up under the show's stream url, so it is only found if
            // saveShowPosition was called with that same url.
            show.setPlayedPosition(getShowPosition(show.getStreamUrl()));
            return show;
        } catch (JSONException e) {
            return null;
        }
    }

    // Artwork of downloaded shows

    private File bitmapFile(String key) {
        // The file name is the key's hashCode in hex: "abc" hashes to 96354, giving "17862.png". A
        // negative hash prints as eight hex digits with no minus sign.
        return new File(new File(context().getFilesDir(), "show_images"), Integer.toHexString(key.hashCode()) + ".png");
    }

    /** The artwork kept for the show; with remove the kept copy is deleted after reading. */
    public Bitmap readShowBitmap(String key, boolean remove) {
        if (key == null) return null;
        File file = bitmapFile(key);
        // A missing file gives null, and decodeFile also returns null for a file it cannot decode.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        // With remove set, the delete runs even when nothing was read; deleting a missing file
        // just returns false.
        if (remove) file.delete();
        return bitmap;
    }

    public void writeShowBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        File file = bitmapFile(key);
        // This creates the show_images folder on the first write; if the folder already exists,
        // the call does nothing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.logE("PreferenceSettings: cannot keep show image", e);
        }
    }

    // Favourite stations

    private Set<String> favorites() {
        // The set from getStringSet must not be changed in place, so it is copied; then adding and
        // removing work on the copy, which is written back as a new set.
        return new HashSet<>(prefs().getStringSet("favorite_stations", new HashSet<>()));
    }

    public boolean checkStationInFavorites(StationModel station) {
        // A null station is never a favourite.
        return station != null && favorites().contains(station.getId());
    }

    public void addStationToFavorites(StationModel station) {
        if (station == null) return;
        Set<String> set = favorites();
        // Adding an id that is already present, or removing one that is absent, leaves the set
        // unchanged.
        set.add(station.getId());
        prefs().edit().putStringSet("favorite_stations", set).apply();
    }

    public void removeStationFromFavorites(StationModel station) {
        if (station == null) return;
        Set<String> set = favorites();
        set.remove(station.getId());
        prefs().edit().putStringSet("favorite_stations", set).apply();
    }
}
