/*
 * Lets the bridge answer a page by naming one of its functions and passing one string.
 */
package com.ixrilia.bipaopao.task.x5webview;

/** What the bridge needs of its page: running a page function with one string. */
public interface AndroidInterface {
    void callBackJsByAndroid(String jsName, String jsData);
}
