package com.evlaria.link.request;

import android.content.Context;
import android.os.Bundle;

import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.enums.Command;

/**
 * Builds the API request for a command, signed with the token of the signed-in user (config
 * entry "token"). Commands that are only local broadcasts have no request: null.
 */
public class RequestFactory {
    private static RequestFactory mInstance;
    private final Context context;

    private RequestFactory(Context context) {
        // Keeps the application context, so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized RequestFactory getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestFactory(context);
        }
        return mInstance;
    }

    public BaseAPIRequest getBaseAPIRequest(Bundle params, Command command, int requestId) {
        // A switch on a null enum throws NullPointerException, so a null command is answered
        // first.
        if (command == null) {
            return null;
        }
        // The token is read from the config store for each request; when it is null, buildHeader
        // sends no auth_token header.
        String token = new ConfigDataSource(context).getConfigByKey("token");
        switch (command) {
            // Each request builds its HTTP request in its constructor; a failure inside
            // initHttpUriRequest shows up only later, as code 600 from execute().
            case LINK:
                return new LinkButtonRequest(params, command, requestId, token);
            case EDIT:
                return new EditButtonRequest(params, command, requestId, token);
            case UNLINK:
                return new UnlinkButtonRequest(params, command, requestId, token);
            case LIST:
                return new ListRequest(params, command, requestId, token);
            case ADD_LOG:
                return new AddLogRequest(params, command, requestId, token);
            case GET_LATEST_FW:
                return new GetLatestFwRequest(params, command, requestId, token);
            case GET_LATEST_BOLT_FW:
                return new GetLatestBoltFwRequest(params, command, requestId, token);
            case MAPPINGS:
                return new MappingsRequest(params, command, requestId, token);
            // Location updates and extra-info updates share one request class.
            case UPDATE_LOCATION:
            case UPDATE_EXTRAINFO:
                return new EditLocationRequest(params, command, requestId, token);
            case BUTTON_CHECK_OWNERSHIP:
                return new CheckOwnershipRequest(params, command, requestId, token);
            case LOGIN_EMAIL:
                return new LoginEmailRequest(params, command, requestId, token);
            case LOGIN_THIRD_PARTY:
                return new LoginThirdPartyRequest(params, command, requestId, token);
            case SIGN_UP:
                return new SignUpRequest(params, command, requestId, token);
            case RESET_PASSWORD:
                return new ResetPasswordRequest(params, command, requestId, token);
            case LOGOUT_USER:
                return new LogoutUserRequest(params, command, requestId, token);
            case GET_BUTTON_BY_SERIAL:
                return new GetButtonBySerialRequest(params, command, requestId, token);
            case PEDOMETERS_LINKING_STATUS:
                return new PedometersLinkingStatusRequest(params, command, requestId, token);
            case PEDOMETERS_LIST:
                return new PedometersListRequest(params, command, requestId, token);
            case PEDOMETERS_UNLINK:
                return new PedometersUnlinkRequest(params, command, requestId, token);
            case YO_LOGIN:
                return new YoLoginRequest(params, command, requestId, token);
            case YO_GET_CONTACTS:
                return new YoGetContactsRequest(params, command, requestId, token);
            case YO_SEND_MESSAGE:
                return new YoSendMessageRequest(params, command, requestId, token);
            case IF_VERIFY_ENABLE:
                return new IfVerifyEnableRequest(params, command, requestId, token);
            case IF_SEND_TO_SERVER:
                return new IfSendToServerRequest(params, command, requestId, token);
            case HARMONY_FETCH_HUBS:
                return new HarmonyFetchHubsRequest(params, command, requestId, token);
            case HARMONY_SEND_TO_SERVER:
                return new HarmonySendToServerRequest(params, command, requestId, token);
            case HARMONY_SEND_TO_SERVER_WITH_URL:
                return new HarmonySentToServerWithUrlRequest(params, command, requestId, token);
            case BUTTON_GALLERY_LIST:
                return new ButtonGalleryListRequest(params, command, requestId, token);
            case BUTTON_GALLERY:
                return new ButtonGalleryRequest(params, command, requestId, token);
            case VERIFY:
                return new VerifyButtonGalleryRequest(params, command, requestId, token);
            // Any other command, such as one that is only a local broadcast, has no request, so
            // callers must handle null.
            default:
                return null;
        }
    }
}
