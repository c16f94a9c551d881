// Stand-in for the Facebook SDK's GraphResponse: the JSON body of a Graph request, or the error
// (an HTTP error, a connection failure or a body that isn't JSON), and the request for the next
// page from the body's paging.next.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    static GraphResponse create(GraphRequest request, int statusCode, String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return new GraphResponse(request, null, new FacebookRequestError(statusCode, "Not JSON: " + e.getMessage()));
        }
        if (statusCode != 200) {
            JSONObject err = json.optJSONObject("error");
            String message = err != null ? err.optString("message") : "HTTP " + statusCode;
            return new GraphResponse(request, null, new FacebookRequestError(statusCode, message));
        }
        return new GraphResponse(request, json, null);
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** A request for paging.next with the same callback, or null when there is no next page. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = graphObject == null ? null : graphObject.optJSONObject("paging");
        String next = paging == null ? "" : paging.optString("next");
        if (next.isEmpty())
            return null;
        return new GraphRequest(next, request.getCallback());
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
