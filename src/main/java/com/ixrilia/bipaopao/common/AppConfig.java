/*
 * Holds the address of the web app that the pages load.
 */
package com.ixrilia.bipaopao.common;

public class AppConfig {
    /** The web app. It is served on this machine; see README. */
    public static final String WWW_URL = "http://127.0.0.1:18080/index.html";
}
