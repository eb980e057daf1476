/*
 * Builds a multipart form holding the applet id, the client id, a message and one file. It posts
 * the form with the shared OkHttp client to the path chosen by the Type, and reports the outcome
 * to one listener. sendReport and sendVoice differ only in the optional extra field they hand to
 * send. The listener runs on OkHttp's background thread, and onSuccess is called only for a 2xx
 * answer.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a file with a few fields to the station server as a multipart form: a problem report
 * (upload/report) or a recorded voice message (upload/voice). The listener is called from a
 * background thread.
 */
public class FilesUploader {
    /**
     * Each constant pairs a server path, which ModelRequest.url appends to the server url, with
     * the media type given to the uploaded file part.
     */
    public enum Type {
        REPORT("upload/report", "text/plain"),
        VOICE("upload/voice", "audio/wav");

        final String path;
        final String mediaType;

        Type(String path, String mediaType) {
            this.path = path;
            this.mediaType = mediaType;
        }
    }

    /**
     * For each send, one of the two methods is called. onFailure covers both a network error and a
     * non-2xx answer, so it carries no detail.
     */
    public interface OnResponseListener {
        void onSuccess(Response response);

        void onFailure();
    }

    private final Type type;
    private final OnResponseListener listener;

    public FilesUploader(Type type, OnResponseListener listener) {
        this.type = type;
        this.listener = listener;
    }

    /** Sends a problem report: the log file, the user's e-mail and the message. */
    public void sendReport(String filePath, String email, String message) {
        // The e-mail goes into an extra "email" field, and send turns a null e-mail into an empty
        // string.
        send(filePath, "email", email, message);
    }

    /** Sends a voice message: the recording and the user's message. */
    public void sendVoice(String filePath, String message) {
        send(filePath, null, null, message);
    }

    private void send(String filePath, String extraName, String extraValue, String message) {
        File file = new File(filePath);
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        // A null client, client id or message becomes an empty string, so the clientId and message
        // fields are sent even when unknown. The file part takes the file's name on disk.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("appletId", AppConfigDataStore.getInstance().getAppletID())
                .addFormDataPart("clientId", client == null || client.getClientId() == null ? "" : client.getClientId())
                .addFormDataPart("message", message == null ? "" : message)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get(type.mediaType)));
        // A null extraName, as passed by sendVoice, leaves the form without the extra field.
        if (extraName != null) form.addFormDataPart(extraName, extraValue == null ? "" : extraValue);
        Request request = new Request.Builder().url(ModelRequest.url(type.path)).post(form.build()).build();
        ModelRequest.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logD("FilesUploader: " + type + " upload failed: " + e);
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed as soon as onSuccess returns, so a listener must read its
                // body inside that call.
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        listener.onSuccess(r);
                    } else {
                        Logger.logD("FilesUploader: " + type + " upload answered " + r.code());
                        listener.onFailure();
                    }
                }
            }
        });
    }
}
