/*
 * Reports the app's Java heap in MiB under totalMemory, memoryMax and memoryUsed, and hands the
 * used byte count to the current ActivitySession when ActivityPerfMonitor has one.
 */
package cn.dorlatec.betauper.mpas.collector;

import cn.dorlatec.betauper.mpas.ActivitySession;
import cn.dorlatec.betauper.mpas.monitor.ActivityPerfMonitor;

import java.util.HashMap;

public class MemoryCollector extends BaseCollector {
    private static String TAG = "MemoryCollector";

    class MemoryEntity {
        public long totalMemory;
        public long maxMemory;
        public long usedMemory;
    }


    @Override
    public void doCollect(HashMap<String, String> data) {
        MemoryEntity entity = getMemoryEntity();
        // Integer division truncates: 10,485,759 bytes is reported as "9".
        data.put("totalMemory", String.valueOf(entity.totalMemory / 1024 / 1024));
        data.put("memoryMax", String.valueOf(entity.maxMemory / 1024 / 1024));
        data.put("memoryUsed", String.valueOf(entity.usedMemory / 1024 / 1024));
        ActivitySession currentSession = ActivityPerfMonitor.getInstance().getCurrentSession();
        if (currentSession != null) {
            // The session receives raw bytes, not the MiB figure written to the map.
            currentSession.recordMemoryUsage(entity.usedMemory);
        }
    }

    private MemoryEntity getMemoryEntity() {
        MemoryEntity entity = new MemoryEntity();
        try {
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            long maxMemory = Runtime.getRuntime().maxMemory();
            entity.totalMemory = totalMemory;
            entity.maxMemory = maxMemory;
            // Used means heap already reserved minus its free part, not measured against
            // maxMemory.
            entity.usedMemory = entity.totalMemory - freeMemory;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }


    /**
     * Same used-bytes figure as getMemoryEntity, available without a collector instance.
     */
    public static long getUsedMemory() {
        long totalMemory = Runtime.getRuntime().totalMemory(); // 获取应用总内存
        long freeMemory = Runtime.getRuntime().freeMemory();   // 获取应用剩下的内存

        return (totalMemory - freeMemory);
    }
}
