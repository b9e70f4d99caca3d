/*
 * Converts any request failure into a ResponseThrowable that keeps the original cause and, for
 * HTTP errors, an ErrorResponse. The error body is parsed with Gson; if that fails or gives null,
 * the status code and status message are used instead. Other failures carry a null response.
 */
package cn.dorlatec.network.exception;

import cn.dorlatec.betauper.bean.ErrorResponse;
import cn.dorlatec.betauper.utils.JsonUtil;

import retrofit2.HttpException;

public class ExceptionHandle {

    /**
     * Wraps a request error. An HTTP error carries the server's error body; an error with no
     * server answer (no connection, timeout) carries none.
     */
    public static ResponseThrowable handleException(Throwable e) {
        ErrorResponse errorResponse = null;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            try {
                // For example, a 500 answer with body {"code":500,"message":"down"} gives code 500
                // and message "down".
                errorResponse = JsonUtil.jsonToObject(httpException.response().errorBody().string(), ErrorResponse.class);
            } catch (Exception ignored) {
                // Not a JSON error body: the status line stands for it.
            }
            if (errorResponse == null) {
                // For example, a 404 answer with an HTML body gives code 404 and the status line's
                // message.
                errorResponse = new ErrorResponse(httpException.code(), httpException.message());
            }
        }
        return new ResponseThrowable(e, errorResponse);
    }

    public static class ResponseThrowable extends Exception {

        private final ErrorResponse response;

        public ResponseThrowable(Throwable cause, ErrorResponse response) {
            // Takes the cause's message, so getMessage reads the same as the original error.
            super(cause.getMessage(), cause);
            this.response = response;
        }

        public ErrorResponse getResponse() {
            return response;
        }
    }
}
