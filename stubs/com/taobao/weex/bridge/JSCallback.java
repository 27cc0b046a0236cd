package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex host's JS callback: invoke answers once, invokeAndKeepAlive may answer
 * again and again.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
