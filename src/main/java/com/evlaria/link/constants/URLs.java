/*
 * Holds the endpoint and store-link strings the app uses, plus resolve, which points an absolute
 * URL at the server named by the evlaria.server system property. The constants are plain strings,
 * and several carry String.format placeholders (%s or %d) that must be filled before a request is
 * made. None of the constants pass through resolve here, so redirection only happens where a
 * caller passes a URL to it.
 */
package com.evlaria.link.constants;

public class URLs {

  /**
   * With the system property evlaria.server set (e.g. http://127.0.0.1:8080), gives the URL on that
   * server, keeping its path and query; unset, gives the URL as it is.
   */
  public static String resolve(String url) {
    // Read on every call, so a property set at runtime applies to the next URL resolved.
    String server = System.getProperty("evlaria.server");
    return server == null || url == null ? url : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", server);
  }

  public static final String YO_SEND_MESSAGE = "http://newapi.justyo.co/rpc/yo";
  public static final String YO_LOGIN = "http://newapi.justyo.co/rpc/login";
  public static final String YO_GET_CONTACTS = "http://newapi.justyo.co/rpc/get_contacts";

  /**
   * A path only, with no scheme or host, so resolve leaves it as it is.
   */
  public static final String HARMONY_OAUTH_2URL = "/appgallery/harmony/connect";
  public static final String HARMONY_URL_LOGIN = "https://build.vendor.example/appgallery/harmony/connect";
  /**
   * Concatenating literals gives the same string as one literal; HARMONY_FETCH_HUBS_URL appends
   * its path to this prefix.
   */
  public static final String HARMONY_API_PREFIX = "https://" + "home" + ".myharmony.com/cloudapi";
  public static final String HARMONY_FETCH_HUBS_URL = HARMONY_API_PREFIX + "/activity/all";
  /**
   * Ends in a slash, so text appended to it becomes a trailing path segment.
   */
  public static final String HARMONY_SEND_TO_SERVER_STATE_URL = "https://home.myharmony.com/cloudapi/hub/";
  public static final String IF_STORE_APP = "https://play.google.com/store/apps/details?id=com.ifttt.ifttt";
  public static final String IF_MARKET_APP = "market://details?id=com.ifttt.ifttt";
  public static final String IF_VERIFY_ENABLE_CHANNEL = "https://build.vendor.example/appgallery/ifttt/isConnected";
  public static final String IF_PACKAGE_APP = "com.ifttt.ifttt";
  public static final String IF_SEND_IF_TO_SERVER = "https://" + "build" + ".vendor.example/" + "datarouter/custom_api/ifttt/v1/evlaria_event/button";
  public static final String URL_LOGIN_WITH_EMAIL = "https://" + "link" + ".vendor.example/" + "flash-button/v1/users/login";
  public static final String URL_LOGIN_WITH_THIRD_PARTY = "https://" + "link" + ".vendor.example/" + "flash-button/v1/users/connect_third_party";
  public static final String URL_LOGOUT_USER = "https://" + "link" + ".vendor.example/" + "flash-button/v1/users/logout";
  public static final String URL_SIGNUP_WITH_EMAIL = "https://" + "link" + ".vendor.example/" + "flash-button/v1/users/signup";
  /**
   * %s takes the serial number as a query value and must be filled with String.format before the
   * request.
   */
  public static final String URL_BUTTON_CHECK_OWNERSHIP = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/check_ownership?serial_number=%s";
  public static final String URL_BUTTON_LINK = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/link";
  public static final String URL_BUTTON_UNLINK = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/unlink";
  public static final String URL_GET_BUTTON_BY_SERIAL = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/get_by_serial_number/?serial_number=%s";
  public static final String URL_BUTTON_LIST = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/list";
  public static final String URL_BUTTON_EDIT = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/edit";
  public static final String URL_BUTTON_LATEST_FW = "https://" + "link" + ".vendor.example/" + "flash-button/v1/firmware/latest/?device_model=%s";
  public static final String URL_CHECKFW_BOLT = "https://" + "home" + ".vendor.example/" + "shine/v8/shine_firmwares/get_latest?deviceModel=%s";
  /**
   * %d needs an integral argument; String.format throws IllegalFormatConversionException if given
   * a string.
   */
  public static final String URL_BUTTON_GALLERY = "https://" + "build" + ".vendor.example/" + "buttongallery/%d";
  public static final String URL_BUTTON_GALLERY_LIST = "https://" + "build" + ".vendor.example/" + "buttongallery/list";
  public static final String URL_BUTTON_GALLERY_VALIDATE = "https://" + "build" + ".vendor.example/" + "buttongallery/validate/%d";
  public static final String URL_BUTTON_ADD_LOG = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/log";
  public static final String URL_RESET_PASSWORD = "https://" + "link" + ".vendor.example/" + "flash-button/v1/passwords/reset_password";
  public static final String URL_RESET_PASSWORD_EMAIL = "https://" + "link" + ".vendor.example/" + "flash-button/v1/passwords/send_reset_password_mail";
  public static final String URL_BUTTON_MAPPINGS = "https://" + "link" + ".vendor.example/" + "flash-button/v1/button/mappings";
  public static final String URL_CALLBACK_RESET_PASSWORD = "https://" + "sso" + ".vendor.example/" + "auth/resetpassword";
  /**
   * Two %s placeholders are filled in order, ahead of the fixed 16z zoom level.
   */
  public static final String URL_PANIC_GOOGLE_MAP_LINK = "https://www.google.com/maps/@%s,%s,16z";
  public static final String URL_PANIC_BAIDU_MAP_LINK = "http://map.baidu.com/?l=16&tn=B_NORMAL_MAP&c=%s&s=g%s";
  public static final String URL_PRIVACY_POLICY = "http://" + "vendor.example" + "/" + "legal/privacy_policy";
  public static final String URL_PEDOMETERS_LINKING_STATUS = "https://" + "api" + ".vendor.example/" + "shine/v8/pedometers/device_linking_status/?serial_number_string=%s";
  public static final String URL_PEDOMETERS_LIST = "https://" + "api" + ".vendor.example/" + "shine/v8/pedometers/list_all";
  public static final String URL_PEDOMETERS_UNLINK = "https://" + "api" + ".vendor.example/" + "shine/v8/pedometers/unlink_device";
}
