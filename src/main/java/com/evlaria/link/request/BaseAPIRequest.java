package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.constants.URLs;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One API call. A subclass sets its fields and buttonApiResponse, then calls initHttpUriRequest()
 * itself to build httpUriRequest (and json, the body); execute() runs it and parses the reply into
 * buttonApiResponse.
 */
public abstract class BaseAPIRequest {
    private static final String TAG = BaseAPIRequest.class.getSimpleName();

    protected Bundle data;
    protected Command command;
    protected int requestId;
    protected String authToken;
    protected HttpUriRequest httpUriRequest;
    protected ButtonApiResponse buttonApiResponse;
    protected JSONObject json;
    protected Exception exception;

    /**
     * data may be null (PEDOMETERS_LIST is sent without parameters); it is then an empty Bundle.
     */
    public BaseAPIRequest(Bundle data, Command command, int requestId, String authToken) {
        this.data = data != null ? data : new Bundle();
        this.command = command;
        this.requestId = requestId;
        this.authToken = authToken;
    }

    /**
     * Must leave httpUriRequest null on failure instead of throwing; execute() turns that into
     * code 600.
     */
    protected abstract void initHttpUriRequest();

    /**
     * The body is JSON, and the signed-in user's token goes in "auth_token".
     */
    protected void buildHeader() {
        this.httpUriRequest.addHeader("Content-Type", "application/json");
        // Without a signed-in user, no auth_token header is sent at all.
        if (this.authToken != null) {
            this.httpUriRequest.addHeader("auth_token", this.authToken);
        }
    }

    /**
     * Never throws. The response gets command and requestId before it parses the reply; code 600
     * when the request could not be built or the reply is not JSON, 601 when the server could not
     * be reached.
     */
    public ButtonApiResponse execute() {
        // A subclass that set no response still gets a plain ButtonApiResponse.
        if (this.buttonApiResponse == null) {
            this.buttonApiResponse = new ButtonApiResponse();
        }
        // Set before any early return, so even a failed call can be matched to its command and
        // request.
        this.buttonApiResponse.setCommand(this.command);
        this.buttonApiResponse.setRequestId(this.requestId);
        if (this.httpUriRequest == null) {
            this.exception = new IllegalStateException("Request for " + this.command + " could not be built");
            this.buttonApiResponse.setCode(600);
            return this.buttonApiResponse;
        }
        try {
            // Headers are added here and not in the constructor, and each call appends them again,
            // so run execute() once per request.
            buildHeader();
            String body = send(this.httpUriRequest);
            // The body of an error status is parsed too, because send() returns it.
            this.buttonApiResponse.parse(new JSONObject(body));
        } catch (IOException e) {
            Log.e(TAG, "execute " + this.command + " - e=" + e);
            this.exception = e;
            this.buttonApiResponse.setCode(601);
        } catch (JSONException | RuntimeException e) {
            Log.e(TAG, "execute " + this.command + " - e=" + e);
            this.exception = e;
            this.buttonApiResponse.setCode(600);
        }
        return this.buttonApiResponse;
    }

    /**
     * Runs the request at its URL, moved to the evlaria.server setting when set (URLs.resolve), and
     * returns the reply body, error replies included: the one place where requests go out. It goes
     * out through HttpURLConnection, since Android's own org.apache.http.conn.ssl classes break
     * the bundled HttpClient's start.
     */
    private static String send(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URLs.resolve(request.getURI().toString())).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getAllHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            // Only requests that carry an entity open the output stream; GET requests never send a
            // body.
            if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    ((HttpEntityEnclosingRequest) request).getEntity().writeTo(out);
                }
            }
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them. The error stream can be null, which yields an empty body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : IOUtils.toString(in, "UTF-8");
        } finally {
            // Runs on every path, including after a failed write or read.
            connection.disconnect();
        }
    }

    public Exception getException() {
        return exception;
    }
}
