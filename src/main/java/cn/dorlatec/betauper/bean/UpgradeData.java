/*
 * Holds the details of one available upgrade: type, version name, version code, change log, size,
 * force flag, has-upgrade flag and download URL. Gson fills the public fields from their
 * @SerializedName keys. Because the class has an implicit no-argument constructor, any key the
 * JSON omits leaves its field at the Java default. That means 0 for type and fileSize, false for
 * the two flags, and null for the strings.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description 实体类
 */
public class UpgradeData implements Serializable {

    /**
     * 类型
     */
    @SerializedName("type")
    public int type;

    /**
     * 版本号名称
     */
    @SerializedName("version")
    public String version;

    /**
     * 版本号
     */
    @SerializedName("versionCode")
    public String versionCode;

    /**
     * 更新日志
     */
    @SerializedName("updateDesc")
    public String updateDesc;

    /**
     * 大小，字节大小
     */
    @SerializedName("fileSize")
    public long fileSize;

    /**
     * 是否强制更新
     */
    @SerializedName("forceUpgrade")
    public boolean forceUpgrade;

    /**
     * 是否有新版本
     */
    @SerializedName("hasUpgrade")
    public boolean hasUpgrade;
    
    /**
     * 下载地址
     */
    @SerializedName("downloadUrl")
    public String downloadUrl;

    /**
     * type is an int with no meaning defined in this class. Callers must decide what each value
     * stands for.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * versionCode is kept as a String, so comparing two codes numerically needs parsing first. As
     * text, "10" sorts before "9".
     */
    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }

    public String getUpdateDesc() {
        return updateDesc;
    }

    /**
     * fileSize is a byte count held in a long. Sizes above the int limit of 2147483647 bytes still
     * fit.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    /**
     * Returns false both when the server says false and when the key is missing. The two cases
     * cannot be told apart.
     */
    public boolean getForceUpgrade() {
        return forceUpgrade;
    }

    public void setHasUpgrade(boolean hasUpgrade) {
        this.hasUpgrade = hasUpgrade;
    }

    /**
     * Also false when hasUpgrade is absent from the JSON.
     */
    public boolean getHasUpgrade() {
        return hasUpgrade;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        // Prints every field except type.
        return "UpgradeData >>>>>> toString: " +
                "[version='" + version + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", updateDesc='" + updateDesc + '\'' +
                ", fileSize=" + fileSize +
                ", forceUpgrade=" + forceUpgrade +
                ", hasUpgrade=" + hasUpgrade +
                ", downloadUrl='" + downloadUrl + '\'' +
                ']';
    }
}
