/*
 * Builds every endpoint string once, when the class loads, by joining a fixed loopback base with
 * one path name. All screens post to these constants through the shared request queue.
 */
package com.valvolix;

/**
 * Server endpoints. Every URL is built on one base address on this machine, where the server
 * replacement in stubs/ listens; the system property valvolix.port picks its port.
 */
public class DataAPI {
    /**
     * The property is read only when the class loads, so setting valvolix.port later has no
     * effect. With no property set, the port is 18089.
     */
    public static final String BASE_URL = "http://127.0.0.1:" + System.getProperty("valvolix.port", "18089") + "/api/";

    /**
     * Each URL is BASE_URL followed by one path; for example, API_LOGIN is BASE_URL plus login. A
     * new endpoint follows the same pattern.
     */
    public static final String API_INIT = BASE_URL + "init";
    public static final String API_SIGN_UP = BASE_URL + "sign_up";
    public static final String API_LOGIN = BASE_URL + "login";
    public static final String API_SHARE_MESSAGE = BASE_URL + "share_message";
    public static final String API_QUESTION = BASE_URL + "question";
    public static final String API_IMPRESSION = BASE_URL + "impression";
    public static final String API_VERIFY = BASE_URL + "verify";
    public static final String API_CLICK_CONFIG = BASE_URL + "click_config";
    public static final String API_TASK = BASE_URL + "task";
    public static final String API_ADs_APP = BASE_URL + "ads_app";
    public static final String API_VIDEO_TASK = BASE_URL + "video_task";
    public static final String API_CHARGES = BASE_URL + "charges";
    public static final String API_UPDATE_PROFILE = BASE_URL + "update_profile";
    public static final String API_TRANSFER_REQUEST = BASE_URL + "transfer_request";
    public static final String API_DOMESTIC_TRANSFER_REQUEST = BASE_URL + "domestic_transfer_request";
    public static final String API_TRANSFER_HISTORY = BASE_URL + "transfer_history";
    public static final String API_DOMESTIC_TRANSFER_HISTORY = BASE_URL + "domestic_transfer_history";
    public static final String API_REDEEM_METHODS = BASE_URL + "redeem_methods";
    public static final String API_FAQ = BASE_URL + "faq";
    public static final String API_NOTIFICATION = BASE_URL + "notification";
    public static final String API_SUPPORT = BASE_URL + "support";
    public static final String API_PURSE = BASE_URL + "purse";
}
