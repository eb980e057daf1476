package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.List;

/** A list of shows: the schedule or search results ({"shows":[...]}). */
public class ShowsModel extends Model {

    private final List<ShowModel> shows;

    public ShowsModel(JSONObject json) {
        super(json);
        shows = list(json, "shows", ShowModel::new);
    }

    public List<ShowModel> getShows() {
        return shows;
    }
}
