/*
 * Holds one HTTP request's settings and, after HttpClient sends it, its results. Public setters
 * return the request itself so calls can be chained, while the response code, response text and
 * attempt count are set only from inside the package, by the client.
 */
package com.dradaria.infra.http;

import java.util.HashMap;

public class HttpRequest {

    private static final String logTag = "b";

    protected String url;
    protected String contentType;
    protected String response;
    protected String name;
    protected String method;
    protected String body;
    protected int responseCode;
    protected int attempts;
    protected HashMap<String, String> headers;
    protected HttpCallback callback;


    /**
     * Starts as a GET with text/plain content type, no body and no headers.
     */
    public HttpRequest(String url) {
        this.headers = new HashMap<String, String>();
        this.url = url;
        this.method = "GET";
        this.contentType = "text/plain";
    }

    public HttpRequest setCallback(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public HttpRequest setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * HttpClient checks this for null before each callback.
     */
    HttpCallback getCallback() {
        return callback;
    }

    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getName() {
        return name;
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    void setResponse(String response) {
        this.response = response;
    }

    /**
     * Returns the live map, so callers add headers by putting into it; HttpClient copies each
     * entry onto the connection.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getContentType() {
        return contentType;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Raised once per sendRequest call, so resending the same object counts up.
     */
    void incrementAttempts() {
        this.attempts++;
    }
}
