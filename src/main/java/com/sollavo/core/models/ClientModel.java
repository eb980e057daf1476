package com.sollavo.core.models;

import org.json.JSONObject;

/** This installation as the server knows it. */
public class ClientModel extends Model {

    private final String clientId;

    public ClientModel(JSONObject json) {
        super(json);
        clientId = str(json, "clientId");
    }

    public String getClientId() {
        return clientId;
    }
}
