// Stand-in for ExoPlayer's okhttp extension (extension-okhttp), which is not published for 2.19.1:
// a small HttpDataSource that reads GET responses through the OkHttpClient it is given, so that
// client's SSL, protocol and redirect settings apply. Only the API ExoPlayerWrapper uses.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike ExoPlayer's OkHttpDataSource, this one always sends GET without a body, ignoring the
 * DataSpec's HTTP method and body, and its factory has no cache control, content-type predicate or
 * transfer listener.
 */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory callFactory;
        private final Map<String, String> defaultProperties = new HashMap<>();
        @Nullable private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultProperties.clear();
            defaultProperties.putAll(properties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent, defaultProperties);
        }
    }

    private final Call.Factory callFactory;
    @Nullable private final String userAgent;
    private final Map<String, String> requestProperties;
    @Nullable private DataSpec dataSpec;
    @Nullable private Response response;
    @Nullable private InputStream stream;
    private long bytesLeft;

    private OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent, Map<String, String> properties) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        // The factory defaults are copied into the per-source properties. clearRequestProperty and
        // clearAllRequestProperties therefore remove defaults too, whereas ExoPlayer keeps
        // defaults apart and clears only properties set on the source.
        this.requestProperties = new HashMap<>(properties);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        transferInitializing(dataSpec);
        // The Accept-Encoding: identity header, which ExoPlayer adds when FLAG_ALLOW_GZIP is
        // unset, is never sent here.
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> e : requestProperties.entrySet()) request.header(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) request.header(e.getKey(), e.getValue());
        if (userAgent != null) request.header("User-Agent", userAgent);
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            request.header("Range", "bytes=" + dataSpec.position + "-" + end);
        }
        try {
            response = callFactory.newCall(request.build()).execute();
            if (!response.isSuccessful()) {
                int code = response.code();
                String message = response.message();
                byte[] body = response.body() == null ? new byte[0] : response.body().bytes();
                Map<String, List<String>> headers = response.headers().toMultimap();
                closeResponse();
                throw new InvalidResponseCodeException(code, message, null, headers, dataSpec, body);
            }
            stream = response.body().byteStream();
            // A server that ignores the range sends the whole resource: skip to the position.
            long skip = response.code() == 200 ? dataSpec.position : 0;
            while (skip > 0) {
                long skipped = stream.skip(skip);
                if (skipped <= 0) throw new IOException("Cannot skip to " + dataSpec.position);
                skip -= skipped;
            }
            long contentLength = response.body().contentLength();
            long available = contentLength < 0 ? C.LENGTH_UNSET
                    : response.code() == 200 ? contentLength - dataSpec.position : contentLength;
            bytesLeft = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
        } catch (IOException e) {
            closeResponse();
            if (e instanceof HttpDataSourceException) throw (HttpDataSourceException) e;
            throw new HttpDataSourceException(e, dataSpec,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
        }
        transferStarted(dataSpec);
        return bytesLeft;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) return 0;
        if (bytesLeft == 0) return C.RESULT_END_OF_INPUT;
        int wanted = bytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesLeft);
        try {
            int read = stream.read(buffer, offset, wanted);
            if (read == -1) return C.RESULT_END_OF_INPUT;
            if (bytesLeft != C.LENGTH_UNSET) bytesLeft -= read;
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_READ);
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public int getResponseCode() {
        return response == null ? -1 : response.code();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public void close() {
        if (response != null) {
            closeResponse();
            transferEnded();
        }
    }

    private void closeResponse() {
        if (response != null) response.close();
        response = null;
        stream = null;
    }
}
