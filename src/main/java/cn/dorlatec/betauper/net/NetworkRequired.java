/*
 * Adapts the host Application to the network library's INetworkRequired contract, reading the
 * app's own PackageInfo once in the constructor and answering version and package queries from
 * that cached copy.
 */
package cn.dorlatec.betauper.net;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.dorlatec.network.INetworkRequired;

public class NetworkRequired implements INetworkRequired {
    private Application nApplication;
    private PackageManager nPackageManager;
    private PackageInfo nPackageInfo;

    public NetworkRequired(Application application) {
        this.nApplication = application;
        this.nPackageManager = application.getPackageManager();
        try {
            nPackageInfo = nPackageManager.getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, nPackageInfo stays null and each getter below throws
            // NullPointerException.
            e.printStackTrace();
        }
    }

    @Override
    public String getAppVersionName() {
        // String.valueOf yields the text "null" when versionName is unset.
        return String.valueOf(nPackageInfo.versionName);
    }

    @Override
    public String getAppVersionCode() {
        // Turns the integer code into decimal text, e.g. 12 becomes "12".
        return String.valueOf(nPackageInfo.versionCode);
    }

    @Override
    public String getAppPackageName() {
        return String.valueOf(nPackageInfo.packageName);
    }

    @Override
    public Application getApplicationContext() {
        return nApplication;
    }
}
