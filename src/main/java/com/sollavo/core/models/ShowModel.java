/*
 * Parses one show from JSON and adds two mutable values, a download id and a played position, that
 * the JSON does not carry and callers set. Equality and hash come from the id, stream address and
 * start time only, so those mutable values never affect identity. A show crosses process
 * boundaries as a Parcel holding its JSON text followed by the two values, and the creator
 * rebuilds it by parsing that text again.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A show: the live programme of the station, a scheduled one or an on-demand episode.
 */
public class ShowModel extends Model implements Parcelable {

    private final String name;
    private final String description;
    private final String summary;
    private final String imageUrl;
    private final String streamUrl;
    private final String lawStreamUrl;
    private final String prerollUrl;
    private final String downloadURL;
    private final String getInTouch;
    private final String parentTag;
    private final boolean live;
    private final boolean endless;
    private final boolean premium;
    private final Calendar calendar;
    private final int duration;
    /**
     * Not final and not in the JSON; both start at 0 and toJson never includes them, so only the
     * Parcel carries them beside the text.
     */
    private long downloadId;
    private int playedPosition;

    public ShowModel(JSONObject json) {
        super(json);
        name = str(json, "name");
        description = str(json, "description");
        summary = str(json, "summary");
        imageUrl = str(json, "imageUrl");
        streamUrl = str(json, "streamUrl");
        lawStreamUrl = str(json, "lawStreamUrl");
        prerollUrl = str(json, "prerollUrl");
        downloadURL = str(json, "downloadURL");
        getInTouch = str(json, "getInTouch");
        parentTag = str(json, "parentTag");
        live = json.optBoolean("live");
        endless = json.optBoolean("endless");
        premium = json.optBoolean("premium");
        // Null when "startTime" is missing or not above 0.
        calendar = calendar(json, "startTime");
        // optInt gives 0 when "duration" is missing.
        duration = json.optInt("duration");
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /** The raw (SoundCloud) address of the episode, opened outside the player. */
    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    /** Contact address (mail or web) of the show's team, or null. */
    public String getGetInTouch() {
        return getInTouch;
    }

    public String getParentTag() {
        return parentTag;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isEndless() {
        return endless;
    }

    public boolean isPremium() {
        return premium;
    }

    /** Start of the show, or null for shows without a time. */
    public Calendar getCalendar() {
        return calendar;
    }

    /** Length in seconds (0 when unknown). */
    public int getDuration() {
        return duration;
    }

    /** Whether the show is over, on air or still to come, judged against the clock now. */
    public DateHelper.Tense getTense() {
        return DateHelper.getTense(calendar, duration, live);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    /** Seconds already listened to, for a stored last played show. */
    public int getPlayedPosition() {
        return playedPosition;
    }

    public void setPlayedPosition(int playedPosition) {
        this.playedPosition = playedPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShowModel)) return false;
        ShowModel other = (ShowModel) o;
        // TextUtils.equals treats two nulls as equal. Example: same id and stream but starts at
        // two different times give two unequal shows.
        return TextUtils.equals(getId(), other.getId()) && TextUtils.equals(streamUrl, other.streamUrl)
                && startMillis() == other.startMillis();
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal shows have the same id and stream, so the same concatenation;
        // a null part concatenates as "null". With no start time the hash is (id +
        // stream).hashCode() * 31.
        return (getId() + streamUrl).hashCode() * 31 + Long.hashCode(startMillis());
    }

    private long startMillis() {
        // 0 stands for no start time; calendar() never keeps a value of 0 or less, so 0 cannot
        // clash with a real start.
        return calendar == null ? 0 : calendar.getTimeInMillis();
    }

    @Override
    public String toString() {
        return "ShowModel{" + name + ", " + streamUrl + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is JSON text, then the long, then the int; createFromParcel reads in exactly this
        // order, so both sides must change together.
        dest.writeString(toJson());
        dest.writeLong(downloadId);
        dest.writeInt(playedPosition);
    }

    public static final Creator<ShowModel> CREATOR = new Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            try {
                // Parsing again rebuilds every final field; the two mutable values are then
                // restored from the Parcel.
                ShowModel show = new ShowModel(new JSONObject(in.readString()));
                show.downloadId = in.readLong();
                show.playedPosition = in.readInt();
                return show;
            } catch (JSONException e) {
                // A Creator cannot throw a checked exception, so malformed JSON text becomes an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };
}
