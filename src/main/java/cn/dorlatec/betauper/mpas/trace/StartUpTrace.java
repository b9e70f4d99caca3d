/*
 * Provides an empty hook for the end of a page's startup load.
 */
package cn.dorlatec.betauper.mpas.trace;

/**
 * 页面加载速度采集
 */

public class StartUpTrace {

    public void recordActivityStartUpEndTime() {
    }


}
