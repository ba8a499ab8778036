/*
 * Wraps a main-looper Handler so a listener receives each message on the main thread without
 * subclassing Handler. The holder keeps the listener in a final field and forwards every message
 * unchanged.
 */
package com.ixrilia.bipaopao.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class HandlerUtils {

    public interface OnReceiveMessageListener {
        void handlerMessage(Message message);
    }

    /** A main-looper Handler that hands each message to its listener. */
    public static class HandlerHolder extends Handler {
        private final OnReceiveMessageListener mListener;

        public HandlerHolder(OnReceiveMessageListener listener) {
            super(Looper.getMainLooper());
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            mListener.handlerMessage(msg);
        }
    }
}
