/*
 * Builds a GET, or a JSON POST when a body is given, against the server url plus a path. It runs
 * the request on the shared OkHttp client, either on the calling thread or enqueued, and parse
 * turns the answer into a Model. parse reads the body before looking at the status, so a non-2xx
 * answer becomes an HttpException carrying the answer's text. The enqueued path posts its outcome
 * to the optional ResponseHandler on the main thread through one static Handler.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request to the station server. A GET, or a POST of a JSON body; the JSON answer is turned
 * into the given model class through its (JSONObject) constructor.
 */
public class ModelRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Made lazily by getHttpClient and shared by every request, FilesUploader's uploads included.
     */
    private static OkHttpClient httpClient;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String path;
    private final JSONObject body;
    private final Class<? extends Model> modelClass;
    private final ResponseHandler handler;

    public ModelRequest(String path, Class<? extends Model> modelClass, ResponseHandler handler) {
        this(path, null, modelClass, handler);
    }

    public ModelRequest(String path, JSONObject body, Class<? extends Model> modelClass, ResponseHandler handler) {
        this.path = path;
        this.body = body;
        this.modelClass = modelClass;
        this.handler = handler;
    }

    /**
     * synchronized so that two threads asking at the same moment still get the same client.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * The path is appended as is, with no separator added between the two parts.
     */
    public static String url(String path) {
        return AppConfigDataStore.getInstance().getServerUrl() + path;
    }

    public String getPath() {
        return path;
    }

    private Call newCall() {
        Request.Builder builder = new Request.Builder().url(url(path));
        // Without a body the builder stays a GET.
        if (body != null) builder.post(RequestBody.create(body.toString(), JSON));
        return getHttpClient().newCall(builder.build());
    }

    private Model parse(Response response) throws Exception {
        // The body is read as text before the status check so that an error answer's text can be
        // kept. A missing body counts as empty.
        String text = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            throw new HttpException(response.code(), text);
        }
        if (modelClass == null) return null;
        // The model class needs a public constructor that takes a JSONObject. An answer that isn't
        // JSON makes new JSONObject throw.
        return modelClass.getConstructor(JSONObject.class).newInstance(new JSONObject(text));
    }

    /** Runs the request on this thread and returns the parsed model (null without a model class). */
    public Model executeSync() throws Exception {
        // A non-2xx answer throws HttpException, and the response is closed in either case.
        try (Response response = newCall().execute()) {
            return parse(response);
        }
    }

    /** Runs the request in the background; the handler is called on the main thread. */
    public void execute() {
        newCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network error comes with no answer text, so content is empty.
                fail(e, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    Model model = parse(r);
                    // Parsing happens on the OkHttp thread, and only the handler call moves to the
                    // main thread. A null handler drops the result.
                    mainHandler.post(() -> {
                        if (handler != null) handler.onSuccess(ModelRequest.this, model);
                    });
                } catch (HttpException e) {
                    fail(e, e.content);
                } catch (Exception e) {
                    fail(e, "");
                }
            }
        });
    }

    private void fail(Throwable error, String content) {
        mainHandler.post(() -> {
            if (handler != null) handler.onFailure(this, error, content);
        });
    }

    /** A non-2xx answer; content is the answer's text. */
    public static class HttpException extends IOException {
        public final int code;
        public final String content;

        HttpException(int code, String content) {
            super("HTTP " + code);
            this.code = code;
            this.content = content;
        }
    }

    public static abstract class ResponseHandler {
        public void onSuccess(ModelRequest request, Model model) {
        }

        public void onFailure(ModelRequest request, Throwable error, String content) {
        }
    }
}
