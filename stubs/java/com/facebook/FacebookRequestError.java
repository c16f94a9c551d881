// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph request failed (an HTTP error,
// a connection failure or a body that isn't JSON).
package com.facebook;

public class FacebookRequestError {

    private final int statusCode;
    private final String message;

    public FacebookRequestError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + statusCode + ", errorMessage: " + message + "}";
    }
}
