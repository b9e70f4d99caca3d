/*
 * Describes a layout: a top image path plus cancel and confirm buttons. Gson fills these from the
 * keys topImage, cancelButton and confirmButton, and parses the two nested JSON objects into
 * Button instances. The buttons are public fields with getters and setters as well, so callers can
 * read them either way.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description APP端布局实体类
 */
public class LayoutFrame implements Serializable {

    /**
     * 顶部图片路径
     */
    @SerializedName("topImage")
    private String topImage;

    /**
     * 取消按钮相关属性
     */
    @SerializedName("cancelButton")
    public Button cancelButton;

    /**
     * 确认按钮相关属性
     */
    @SerializedName("confirmButton")
    public Button confirmButton;


    public void setTopImage(String topImage) {
        this.topImage = topImage;
    }

    public String getTopImage() {
        return topImage;
    }

    public void setCancelButton(Button cancelButton) {
        this.cancelButton = cancelButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public void setConfirmButton(Button confirmButton) {
        this.confirmButton = confirmButton;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    @Override
    public String toString() {
        // Tests each button for null before calling its toString. A missing button is printed as
        // the literal null and is never dereferenced.
        return "LayoutFrame >>>>>> toString: " +
                "[topImage='" + topImage + '\'' +
                ", cancelButton=" + (cancelButton != null ? cancelButton.toString() : "null") +
                ", confirmButton=" + (confirmButton != null ? confirmButton.toString() : "null") +
                ']';
    }
}
