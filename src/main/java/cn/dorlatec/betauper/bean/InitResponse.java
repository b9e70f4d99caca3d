/*
 * Carries an initialization reply that Gson builds from JSON, taking each private field from the
 * key in its @SerializedName. Snake_case keys such as user_id are kept as the field names. Only
 * the platform and package name have getters, so the other six fields can be read only through
 * toString. Every field is a String, so the Serializable marker covers the whole object.
 */
package cn.dorlatec.betauper.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description 初始化实体类
 */
public class InitResponse implements Serializable {

    /**
     * id
     */
    @SerializedName("id")
    private String id;

    /**
     * user_id
     */
    @SerializedName("user_id")
    private String user_id;

    /**
     * 名称
     */
    @SerializedName("name")
    private String name;
    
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
     * current_version
     */
    @SerializedName("current_version")
    private String current_version;
    
    /**
     * layout_type
     */
    @SerializedName("layout_type")
    private String layout_type;
    
    /**
     * current_layout
     */
    @SerializedName("current_layout")
    private String current_layout;


    public String getPlatform() {
        return platform;
    }

    /**
     * Returns the value read from the JSON key package_name. It is null when the reply had no such
     * key.
     */
    public String getPackageName() {
        return package_name;
    }


    @Override
    public String toString() {
        // Lists all eight fields in the order they are declared. Absent keys print as null.
        return "InitResponse >>>>>> toString: " +
                "[id='" + id + '\'' +
                ", user_id='" + user_id + '\'' +
                ", name='" + name + '\'' +
                ", platform='" + platform + '\'' +
                ", package_name='" + package_name + '\'' +
                ", current_version='" + current_version + '\'' +
                ", layout_type='" + layout_type + '\'' +
                ", current_layout='" + current_layout + '\'' +
                ']';
    }
}
