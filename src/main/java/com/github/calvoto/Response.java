/*
 * Holds one HTTP response, whose status code and message are fixed at construction. The body text
 * and headers are set afterwards by setters that return this. getHeaders returns the live map
 * itself.
 */
package com.github.calvoto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 响应结果: status code, status message, body text and headers, as execute reads them.
 */
public class Response {
    private int code;
    private String message;
    private String responseText;
    private Map<String, String> headers = new LinkedHashMap<>();   // in the order added

    public Response(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Response setResponseText(String responseText) {
        this.responseText = responseText;
        return this;
    }

    public Response addHeader(String name, String value) {
        // A repeated name replaces the earlier value but keeps its first position.
        headers.put(name, value);
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResponseText() {
        return responseText;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
