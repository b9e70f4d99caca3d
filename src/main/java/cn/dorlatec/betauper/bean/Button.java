/*
 * Holds a button's text, text colour and background colour as plain strings. Gson fills each field
 * from the JSON key of the same name given in @SerializedName, and LayoutFrame embeds two of these
 * objects.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

/**
 * @Description 按钮相关属性
 */
public class Button {
    /**
     * 文本值
     */
    @SerializedName("btnText")
    public String btnText;
    
    /**
     * 按钮文字颜色
     */
    @SerializedName("btnColor")
    public String btnColor;

    /**
     * 按钮背景颜色
     */
    @SerializedName("btnBackgroundColor")
    public String btnBackgroundColor;

    
    public void setBtnText(String text) {
        this.btnText = text;
    }

    public String getBtnText() {
        return btnText;
    }

    public void setBtnColor(String color) {
        this.btnColor = color;
    }

    public String getBtnColor() {
        return btnColor;
    }

    public void setBtnBackgroundColor(String backgroundColor) {
        this.btnBackgroundColor = backgroundColor;
    }

    public String getBtnBackgroundColor() {
        return btnBackgroundColor;
    }

    @Override
    public String toString() {
        // Joins the three fields into one string. Any field that was never set prints as the word
        // null, so a partly filled button can still be logged.
        return "Button >>>>>> toString: " +
                "[btnText='" + btnText + '\'' +
                ", btnColor='" + btnColor + '\'' +
                ", btnBackgroundColor='" + btnBackgroundColor + '\'' +
                ']';
    }
}
