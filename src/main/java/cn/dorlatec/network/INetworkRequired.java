/*
 * Supplies the Application plus the app version name, version code and package name that the
 * network code reads; each string getter may throw NameNotFoundException.
 */
package cn.dorlatec.network;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * 网络模块必须获取的数据
 */
public interface INetworkRequired {
    Application getApplicationContext();

    String getAppVersionName() throws PackageManager.NameNotFoundException;

    String getAppVersionCode() throws PackageManager.NameNotFoundException;

    String getAppPackageName() throws PackageManager.NameNotFoundException;

}
