/*
 * Parses the "posts" array into PostModel objects; the list is empty, never null, when the key is
 * missing.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.List;

/** Posts of one type ({"posts":[...]}). */
public class PostsModel extends Model {

    public enum Type { VIDEOS }

    private final List<PostModel> posts;

    public PostsModel(JSONObject json) {
        super(json);
        posts = list(json, "posts", PostModel::new);
    }

    public List<PostModel> getPosts() {
        return posts;
    }
}
