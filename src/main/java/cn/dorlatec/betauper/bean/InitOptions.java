/*
 * Options given to init, parsed by Gson: a debug flag plus an optional version name and code. A
 * missing key leaves the string null and debug false.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description 初始化配置项，版本名称与版本号优先于应用配置
 */
public class InitOptions implements Serializable {

    /**
     * 调试模式
     */
    @SerializedName("debug")
    public boolean debug;

    /**
     * 版本号名称
     */
    @SerializedName("versionName")
    public String versionName;

    /**
     * 版本号
     */
    @SerializedName("versionCode")
    public String versionCode;

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }
}
