/*
 * Receives the outcome of a request sent by the HTTP client.
 */
package com.dradaria.infra.http;

public interface HttpCallback {
    void onResponse(HttpRequest request);
    void onError(HttpRequest request, Exception e);
}
