/*
 * Contract for request objects: a JSON body, a subject with or without an imei, and a response
 * hook.
 */
package com.example.thekiller.multicuba.ServerRequest;

import org.json.JSONException;

public interface ServerRequest {
    public String getJsonString() throws JSONException;
    public String getSubject(String imei);
    public String getSubject();
    public void onServerResponse();
}
