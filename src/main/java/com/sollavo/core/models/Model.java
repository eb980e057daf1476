package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base of every server model. Keeps the JSON it was parsed from, so a model can be stored or
 * parcelled as text and parsed again.
 */
public abstract class Model implements Serializable {

    private final String json;
    private final String id;

    protected Model(JSONObject json) {
        this.json = json.toString();
        this.id = str(json, "id");
    }

    public String getId() {
        return id;
    }

    /** The JSON text this model was parsed from. */
    public String toJson() {
        return json;
    }

    /** A string field, or null when it is missing, JSON null or empty. */
    protected static String str(JSONObject json, String key) {
        String value = json.isNull(key) ? null : json.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /** The epoch-millisecond field as a Calendar, or null when missing. */
    protected static Calendar calendar(JSONObject json, String key) {
        long millis = json.optLong(key, 0);
        if (millis <= 0) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    protected interface Parser<T> {
        T parse(JSONObject json);
    }

    /** The objects of a JSON array parsed into models; never null. */
    protected static <T> List<T> list(JSONObject json, String key, Parser<T> parser) {
        List<T> result = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) result.add(parser.parse(item));
        }
        return result;
    }
}
