package com.sollavo.core.models;

/** A listener's rating of a show or song, and the undo of one. */
public enum Rating {
    IDLE, LIKE, DISLIKE, UNLIKE, UNDISLIKE
}
