// Stand-in for the Facebook SDK's GraphRequest: an HTTP GET of <graph url>/<graphPath> with the
// parameters and the token's access_token as query parameters. The graph url is the system
// property graph.url (default http://127.0.0.1:8089, see graphserver.GraphServer), read when the
// request runs. A request for a next page GETs the absolute URL the server returned.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final String absoluteUrl;
    private volatile Callback callback;
    private volatile Object tag;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.absoluteUrl = null;
        this.callback = callback;
    }

    /** A request for an absolute URL, such as a next page link, which carries its own token. */
    GraphRequest(String absoluteUrl, Callback callback) {
        this.accessToken = null;
        this.graphPath = null;
        this.parameters = null;
        this.absoluteUrl = absoluteUrl;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    Callback getCallback() {
        return callback;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Runs on the calling thread, calls the callback there, and returns the response. */
    public GraphResponse executeAndWait() {
        GraphResponse response = fetch();
        Callback cb = callback;
        if (cb != null)
            cb.onCompleted(response);
        return response;
    }

    /** Runs on a new thread; the callback is posted to the main thread. */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = fetch();
                final Callback cb = callback;
                if (cb != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onCompleted(response);
                        }
                    });
                }
            }
        }, "GraphRequest").start();
    }

    private String url() throws IOException {
        if (absoluteUrl != null)
            return absoluteUrl;
        String base = System.getProperty("graph.url", "http://127.0.0.1:8089").replaceAll("/+$", "");
        StringBuilder sb = new StringBuilder(base).append('/').append(graphPath.replaceAll("^/+", ""));
        char sep = '?';
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                sb.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
                sep = '&';
            }
        }
        if (accessToken != null)
            sb.append(sep).append("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
        return sb.toString();
    }

    private GraphResponse fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url()).openConnection();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    body.write(buffer, 0, n);
                in.close();
            }
            return GraphResponse.create(this, code, body.toString("UTF-8"));
        } catch (IOException e) {
            return new GraphResponse(this, null, new FacebookRequestError(-1, e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + (absoluteUrl != null ? absoluteUrl : graphPath) + "}";
    }
}
