/*
 * Carries the update details passed in from JS: app name and icon, platform, layout and its
 * LayoutFrame, version name and code, description, file size, forced flag and download URL. Gson
 * fills the fields through the SerializedName keys. There are no setters, so a parsed instance is
 * only read.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description JS 端直接传入的更新信息
 */
public class ForUpdateOptions implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    @SerializedName("platform")
    private String platform;

    @SerializedName("layout")
    private String layout;

    @SerializedName("layoutFrame")
    private LayoutFrame layoutFrame;

    @SerializedName("version")
    private String version;

    /**
     * The version code is kept as a string here, not as a number.
     */
    @SerializedName("versionCode")
    private String versionCode;

    @SerializedName("updateDesc")
    private String updateDesc;

    /**
     * A missing fileSize key leaves 0, and a missing forceUpgrade key leaves false.
     */
    @SerializedName("fileSize")
    private long fileSize;

    @SerializedName("forceUpgrade")
    private boolean forceUpgrade;

    @SerializedName("downloadUrl")
    private String downloadUrl;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getPlatform() {
        return platform;
    }

    public String getLayout() {
        return layout;
    }

    public LayoutFrame getLayoutFrame() {
        return layoutFrame;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getUpdateDesc() {
        return updateDesc;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
