package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's JS callback: invoke answers once, invokeAndKeepAlive may answer
 * again and again.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
