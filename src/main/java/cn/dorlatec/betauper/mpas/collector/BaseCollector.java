/*
 * Links collectors into a chain through successor. process hands the shared map to the rest of the
 * chain first and only then runs this collector's doCollect, so the last collector in the chain
 * writes first.
 */
package cn.dorlatec.betauper.mpas.collector;

import java.util.HashMap;

/**
 * 系统信息收集处理处理者
 */
public abstract class BaseCollector {
    /**
     * The next collector in the chain; null ends the chain.
     */
    protected BaseCollector successor;

    public void setSuccessor(BaseCollector successor) {
        this.successor = successor;
    }

    public void process(HashMap<String, String> data) {
        if (successor != null) {
            successor.process(data);
        }
        doCollect(data);
    }

    public abstract void doCollect(HashMap<String, String> data);
}
