/*
 * Holds an upgrade-center error: a code and a message, either read by Gson from the error body or
 * built from an HTTP status.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description 接口错误实体类
 */
public class ErrorResponse implements Serializable {

    /**
     * 错误码
     */
    @SerializedName("code")
    private int code;

    /**
     * 错误信息
     */
    @SerializedName("message")
    private String message;

    /**
     * ExceptionHandle uses this constructor when the error body cannot be parsed, passing the
     * status code and the status message.
     */
    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
