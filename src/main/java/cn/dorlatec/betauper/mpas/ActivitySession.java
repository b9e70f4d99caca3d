/*
 * Records one activity session, identified by a random UUID from Hutool's IdUtil that is assigned
 * at construction. The nested CommonDataEntity collects raw timestamps and traffic counters, then
 * derives start-up cost, traffic used and stay time, returning -1 for any value it cannot trust.
 * The session also tracks the peak memory growth over the first reading and keeps the frame trace
 * as a fastjson string. Instances come only from Factory.newInstance, because the constructor is
 * private.
 */
package cn.dorlatec.betauper.mpas;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class ActivitySession {
    public static class CommonDataEntity {
        public long beginDrawTimeStamp;
        public long endDrawTimeStamp;
        public boolean traceDrawFinish;
        public long onCreateTimeStamp;
        public long onResumeTimeStamp;
        public long startTrafficFlow;
        public long endTrafficFlow;
        public long startTimestamp;
        public long endTimestamp;


        /**
         * When the draw timestamps are 0, it substitutes onCreate and onResume and writes them
         * back into the fields, so later calls see the substitutes. Example: draws 0, onCreate
         * 1000, onResume 1350 gives 350. If onCreate is also 0, begin stays 0 and the result is
         * -1.
         */
        public long getStartUpCost() {
            if (beginDrawTimeStamp == 0) {
                beginDrawTimeStamp = onCreateTimeStamp;
            }
            if (endDrawTimeStamp == 0) {
                endDrawTimeStamp = onResumeTimeStamp;
            }
            long cost = endDrawTimeStamp - beginDrawTimeStamp;
            if (cost <= 0 || beginDrawTimeStamp <= 0) return -1;
            return cost;
        }


        /**
         * Both counters must be positive. Start 5000 and end 7000 gives 2000. Equal counters give
         * 0, which is accepted; a negative difference gives -1.
         */
        public long getFlowCost() {
            if (endTrafficFlow <= 0 || startTrafficFlow <= 0) return -1;
            long cost = endTrafficFlow - startTrafficFlow;
            if (cost < 0) return -1;
            return cost;
        }


        /**
         * Unlike the traffic cost, a zero duration is rejected. Start 1000 and end 1000 returns
         * -1.
         */
        public long getStayTime() {
            if (endTimestamp <= 0 || startTimestamp <= 0) return -1;
            long cost = endTimestamp - startTimestamp;
            if (cost <= 0) return -1;
            return cost;
        }


        /**
         * getStayTime returns only -1 or a positive value, so the <= 0 test matches just the -1
         * case. A traffic cost of exactly 0 does not make the entity dirty.
         */
        public boolean isDirty() {
            return getFlowCost() == -1 || getStayTime() <= 0;
        }

        @Override
        public String toString() {
            return "CommonDataEntity{" +
                    "beginDrawTimeStamp=" + beginDrawTimeStamp +
                    ", endDrawTimeStamp=" + endDrawTimeStamp +
                    ", traceDrawFinish=" + traceDrawFinish +
                    ", onCreateTimeStamp=" + onCreateTimeStamp +
                    ", onResumeTimeStamp=" + onResumeTimeStamp +
                    ", startTrafficFlow=" + startTrafficFlow +
                    ", endTrafficFlow=" + endTrafficFlow +
                    ", startTimestamp=" + startTimestamp +
                    ", endTimestamp=" + endTimestamp +
                    '}';
        }
    }


    public String sessionId;
    public String activityName;
    public long memoryUsageOnStart;
    public long maxMemoryIncr;
    public String activityFrameTrace;
    /**
     * Created eagerly. The getter rebuilds it if a caller has set the public field to null.
     */
    public CommonDataEntity commonDataEntity = new CommonDataEntity();

    private ActivitySession() {
        sessionId = IdUtil.randomUUID();
    }

    public static class Factory {
        public static ActivitySession newInstance() {
            return new ActivitySession();
        }
    }

    public CommonDataEntity getCommonDataEntity() {
        if (commonDataEntity == null) {
            commonDataEntity = new CommonDataEntity();
        }
        return commonDataEntity;
    }

    /**
     * Generates a new UUID if the public field was cleared. The session then keeps that new ID.
     */
    public String getSessionId() {
        if (sessionId == null) {
            sessionId = IdUtil.randomUUID();
        }
        return sessionId;
    }

    public void recordFrameTrace(HashMap<String, String> map) {
        this.activityFrameTrace = JSON.toJSONString(map);
    }

    /**
     * The first call while the baseline is 0 stores the baseline. Later calls keep the largest
     * growth above it. Example: readings 100, 130, 120 leave maxMemoryIncr at 30; readings that
     * stay below the baseline leave it at 0.
     */
    public void recordMemoryUsage(long usage) {
        if (memoryUsageOnStart == 0) {
            memoryUsageOnStart = usage;
            maxMemoryIncr = 0;
        } else {
            long incr = (usage - memoryUsageOnStart);
            if (maxMemoryIncr < incr) {
                maxMemoryIncr = incr;
            }
        }
    }

    public long getMaxMemoryIncr() {
        return (long) (maxMemoryIncr * 1f);
    }

}
