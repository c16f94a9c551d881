// Stand-in for the Facebook SDK's HttpMethod; the app only reads (GET).
package com.facebook;

public enum HttpMethod {
    GET
}
