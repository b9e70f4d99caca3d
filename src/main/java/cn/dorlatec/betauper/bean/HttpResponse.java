/*
 * Wraps every upgrade-center answer as a code, a message and a data payload of type T, read by
 * Gson through the SerializedName keys.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description 接口返回实体类
 */
public class HttpResponse<T> implements Serializable {

    /**
     * 成功时为 200
     */
    @SerializedName("code")
    private int code;

    /**
     * 提示信息
     */
    @SerializedName("message")
    private String message;

    /**
     * 数据
     */
    @SerializedName("data")
    private T data;

    /**
     * Only a code of exactly 200 counts as success; a body with no code parses as 0, which fails.
     */
    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
