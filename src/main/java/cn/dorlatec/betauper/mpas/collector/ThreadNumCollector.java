/*
 * Records the number of live threads and their names joined by "|||"; nothing is written when the
 * count is not positive.
 */
package cn.dorlatec.betauper.mpas.collector;

import java.util.HashMap;
import java.util.Map;

public class ThreadNumCollector extends BaseCollector {
    private static String TAG = "ThreadNumCollector";

    @Override
    public void doCollect(HashMap<String, String> data) {
        int threadNum = getThreadNum();
        if (threadNum <= 0) {
            return;
        }
        data.put("threadNum", String.valueOf(threadNum));
        data.put("threadName", getAllThreadName());
    }

    public int getThreadNum() {
        // Each call takes its own snapshot, so the count and the names can disagree if threads
        // start or end in between.
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        return map.size();
    }

    public String getAllThreadName() {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Thread thread : map.keySet()) {
            if (!isFirst) {
                // The separator goes only between names, so "main|||Thread-2" carries no leading
                // or trailing "|||".
                sb.append("|||");
            }
            sb.append(thread.getName());
            isFirst = false;
        }
        return String.valueOf(sb);
    }
}
