package com.sollavo.v2.triton;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONObject;

/**
 * The live stream address from Triton (the station's streaming provider). The address is asked of
 * the station server's "triton" endpoint and kept until the stream fails, then asked again.
 */
public class TritonRequestHelper {
    /** The endpoint's answer {"stream": url}. */
    public static class TritonStream extends Model {
        final String stream;

        public TritonStream(JSONObject json) {
            super(json);
            stream = json.optString("stream", "");
        }
    }

    private static TritonRequestHelper instance;
    private volatile String stream = "";

    public static synchronized TritonRequestHelper getInstance() {
        if (instance == null) {
            instance = new TritonRequestHelper();
            instance.repeatRequest();
        }
        return instance;
    }

    /** The Triton stream address, "" while none is known. */
    public String getStream() {
        return stream;
    }

    /** Asks for the stream address again. */
    public void repeatRequest() {
        new ModelRequest("triton", TritonStream.class, new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                stream = ((TritonStream) model).stream;
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("TritonRequestHelper: no Triton stream: " + error);
            }
        }).execute();
    }

    /** The kept address failed: forget it and ask for a new one. */
    public void notifyStreamFailed() {
        stream = "";
        repeatRequest();
    }
}
