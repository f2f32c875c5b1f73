/*
 * Stand-in for the uni-app host's JavaScript callback (the host program is not rebuilt): invoke
 * answers once, invokeAndKeepAlive keeps the callback for more answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
