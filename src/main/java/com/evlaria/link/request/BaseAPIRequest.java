package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.constants.URLs;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;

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

    protected abstract void initHttpUriRequest();

    /**
     * The body is JSON, and the signed-in user's token goes in "auth_token".
     */
    protected void buildHeader() {
        this.httpUriRequest.addHeader("Content-Type", "application/json");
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
        if (this.buttonApiResponse == null) {
            this.buttonApiResponse = new ButtonApiResponse();
        }
        this.buttonApiResponse.setCommand(this.command);
        this.buttonApiResponse.setRequestId(this.requestId);
        if (this.httpUriRequest == null) {
            this.exception = new IllegalStateException("Request for " + this.command + " could not be built");
            this.buttonApiResponse.setCode(600);
            return this.buttonApiResponse;
        }
        try {
            buildHeader();
            String body = send(this.httpUriRequest);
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
     * returns the reply body: the one place where requests go out.
     */
    private static String send(HttpUriRequest request) throws IOException {
        ((HttpRequestBase) request).setURI(URI.create(URLs.resolve(request.getURI().toString())));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    public Exception getException() {
        return exception;
    }
}
