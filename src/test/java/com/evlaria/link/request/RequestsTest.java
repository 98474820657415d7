package com.evlaria.link.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.db.SetupLogDataSource;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.EditButtonResponse;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.LogUtil;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** RequestFactory builds each command's request, signed with the stored token; requests build their method, URL, body and headers; their responses parse the server's replies. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    @Before
    public void freshSingletons() {
        // RequestFactory is rebuilt, so it reads the token stored in this test and not one cached
        // earlier.
        Singletons.reset(ButtonSqliteHelper.class, RequestFactory.class);
    }

    @Test
    public void linkSendsOnlyTheButtonFieldsGivenAndParsesTheReply() throws Exception {
        // The token must be stored before the factory signs the request with it.
        new ConfigDataSource(RuntimeEnvironment.getApplication()).update("token", "user-token");
        Bundle params = new Bundle();
        params.putString("serial_number", "F0AAA");
        params.putInt("mode", 2);
        params.putShort("battery", (short) 80);
        params.putBoolean("is_activity_tracker_enabled", false);
        params.putInt("app_id", 7);
        BaseAPIRequest request = RequestFactory.getInstance(RuntimeEnvironment.getApplication()).getBaseAPIRequest(params, Command.LINK, 5);
        // Headers are added only by buildHeader, not when the request is built.
        request.buildHeader();

        HttpEntityEnclosingRequestBase post = (HttpEntityEnclosingRequestBase) request.httpUriRequest;
        assertEquals("POST", post.getMethod());
        assertEquals("https://link.acme.example/flash-button/v1/button/link", post.getURI().toString());
        JSONObject button = new JSONObject(EntityUtils.toString(post.getEntity())).getJSONObject("button");
        assertEquals("F0AAA", button.getString("serial_number"));
        assertEquals(2, button.getInt("mode"));
        assertEquals(80, button.getInt("battery"));
        // app_id goes in as an int 7 but is sent as the string "7" inside extra_infos.
        assertEquals("7", button.getJSONObject("extra_infos").getString("app_id"));
        // Fields missing from params are left out of the body, not sent as null or defaults.
        assertFalse(button.has("firmware_version"));
        assertFalse(button.has("link_status"));
        assertEquals("user-token", post.getFirstHeader("auth_token").getValue());
        assertEquals("Rmjbu0rrWhN2eH7f", post.getFirstHeader("api_key").getValue());
        assertEquals("application/json", post.getFirstHeader("Content-Type").getValue());

        EditButtonResponse response = (EditButtonResponse) request.buttonApiResponse;
        response.parse(new JSONObject("{\"code\":1000,\"button\":{\"id\":\"b1\",\"updated_at\":42}}"));
        assertEquals(1000, response.getCode());
        assertEquals("b1", response.getId());
        assertEquals(42, response.getUpdatedAt());
        // The serial comes from the request's params, since the reply does not carry it.
        assertEquals("F0AAA", response.getSerialNum());
    }

    @Test
    public void aRequestThatCannotBeBuiltAnswers600WithItsCommandAndId() {
        Bundle params = new Bundle();
        params.putString("serial_number", "F0AAA");
        // extra_infos that is not JSON makes building the request fail.
        params.putString("extra_infos", "not json");
        BaseAPIRequest request = new EditLocationRequest(params, Command.UPDATE_EXTRAINFO, 9, "t");

        // execute does not throw: the failure comes back as a response.
        ButtonApiResponse response = request.execute();
        // Code 600 carries the command and request id 9, so the caller can match the failure to
        // its request; the exception is kept on the request.
        assertEquals(600, response.getCode());
        assertEquals(Command.UPDATE_EXTRAINFO, response.getCommand());
        assertEquals(9, response.getRequestId());
        assertNotNull(request.getException());
    }

    /** A session that found no button: its log is stored, uploaded and marked sent once accepted. */
    @Test
    public void anAcceptedSetupLogWithoutSerialIsMarkedSent() throws Exception {
        // LogUtil and ButtonUtil restart on this test's Application and database.
        Singletons.reset(ButtonUtil.class, LogUtil.class);
        Application app = RuntimeEnvironment.getApplication();
        LogUtil logs = LogUtil.getInstance(app);
        long start = logs.startLog("session");
        logs.onFoundDevice("session", "F0AAA");
        // The same serial found twice counts once: button_count is 1 below.
        logs.onFoundDevice("session", "F0AAA");
        logs.setResultCode("session", 1);
        logs.endLog("session");
        logs.uploadLog("session");

        // uploadLog sends the log as a started ADD_LOG service with its params bundle.
        Intent upload = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(Command.ADD_LOG, upload.getSerializableExtra("command"));
        BaseAPIRequest request = RequestFactory.getInstance(app).getBaseAPIRequest(upload.getBundleExtra("params"), Command.ADD_LOG, 1);
        assertEquals(1, request.json.getInt("button_count"));
        assertEquals(1, request.json.getInt("setup_result"));
        // The command is set as it would be on an executed request, so that onReceiveResponse
        // treats the reply as an ADD_LOG result.
        request.buttonApiResponse.setCommand(Command.ADD_LOG);
        request.buttonApiResponse.parse(new JSONObject("{\"code\":1000}"));
        logs.onReceiveResponse(request.buttonApiResponse);

        // Code 1000 marks the stored log NO_CHANGES; it is looked up by the value that startLog
        // returned.
        assertEquals(PushState.NO_CHANGES, new SetupLogDataSource(app).getSetupLog(start, String.valueOf(start)).getPushState());
    }
}
