/*
 * Stand-in for the NoHttpUtils listener, which no registry serves: the answer of one request.
 */
package com.lishide.nohttputils.nohttp;

public abstract class HttpListener<T> {

    protected abstract void onSucceed(int what, T t);

    protected abstract void onFailed(int what, String message);

    protected void onFinished(int what, T t) {
    }

    /** Hands a finished request on: onSucceed then onFinished with the result, or onFailed. */
    public final void onResponse(int what, T result, Throwable error) {
        if (error == null) {
            onSucceed(what, result);
            onFinished(what, result);
        } else {
            onFailed(what, String.valueOf(error.getMessage()));
        }
    }
}
