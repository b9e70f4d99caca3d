/*
 * Models an update reply. It holds app name, icon, platform, package name, a layout string and a
 * diyLayout flag, plus nested UpgradeData and LayoutFrame objects. Gson maps each field from its
 * @SerializedName key and parses the two nested JSON objects into those classes. Every field has a
 * getter and a setter.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description 实体类
 */
public class UpdateResponse implements Serializable {

    /**
     * 名称
     */
    @SerializedName("name")
    private String name;

    /**
     * icon图片地址
     */
    @SerializedName("icon")
    private String icon;
    
    /**
     * 平台
     */
    @SerializedName("platform")
    private String platform;
    
    /**
     * package_name
     */
    @SerializedName("package_name")
    private String package_name;
    
    /**
     * 布局
     */
    @SerializedName("layout")
    private String layout;
    
    /**
     * 是否DIY
     */
    @SerializedName("diyLayout")
    private Boolean diyLayout;

    /**
     * 更新相关信息
     */
    @SerializedName("upgradeData")
    private UpgradeData upgradeData;
    
    /**
     * 布局相关信息
     */
    @SerializedName("layoutFrame")
    private LayoutFrame layoutFrame;
    
    

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Reads and writes the field that Gson maps from the JSON key package_name. Only the Java
     * accessor names use camel case.
     */
    public String getPackageName() {
        return package_name;
    }

    public void setPackageName(String package_name) {
        this.package_name = package_name;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * diyLayout is a Boolean wrapper, so this returns null when the JSON lacks the key. Callers
     * that unbox it to boolean must check for null first, or they get a NullPointerException.
     */
    public Boolean getDiyLayout() {
        return diyLayout;
    }

    public void setDiyLayout(Boolean diyLayout) {
        this.diyLayout = diyLayout;
    }

    /**
     * Returns null when the reply had no upgradeData object. The same holds for getLayoutFrame
     * when layoutFrame is absent.
     */
    public UpgradeData getUpgradeData() {
        return upgradeData;
    }

    public void setUpgradeData(UpgradeData upgradeData) {
        this.upgradeData = upgradeData;
    }

    public LayoutFrame getLayoutFrame() {
        return layoutFrame;
    }

    public void setLayoutFrame(LayoutFrame layoutFrame) {
        this.layoutFrame = layoutFrame;
    }

    @Override
    public String toString() {
        // Lists every field except icon. It expands the nested layout frame and upgrade data
        // through their own toString, and prints null for whichever is missing.
        return "UpdateResponse >>>>>> toString: " +
                "[, name='" + name + '\'' +
                ", platform='" + platform + '\'' +
                ", package_name='" + package_name + '\'' +
                ", layout='" + layout + '\'' +
                ", diyLayout=" + diyLayout +
                ", layoutFrame=" + (layoutFrame != null ? layoutFrame.toString() : "null") +
                ", upgradeData=" + (upgradeData != null ? upgradeData.toString() : "null") +
                ']';
    }
}
