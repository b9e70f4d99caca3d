package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback (the runtime cannot be had here): hands data back to
 * the JS side.
 */
public interface UniJSCallback {
    /**
     * The runtime's callback also has invokeAndKeepAlive, which this stub lacks.
     */
    void invoke(Object data);
}
