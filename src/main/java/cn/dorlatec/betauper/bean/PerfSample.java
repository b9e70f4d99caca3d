package cn.dorlatec.betauper.bean;

/**
 * @Description 性能相关数据的采样
 */
public class PerfSample {
    /**
     * CPU 总使用率
     */
    public String cpuTotal;

    /**
     * 当前进程 CPU 占用率
     */
    public String cpuApp;

    /**
     * 最大允许使用内存
     */
    public String memoryMax;

    /**
     * 已使用内存
     */
    public String memoryUsed;

    /**
     * 总内存
     */
    public String totalMemory;
    
    /**
     * 帧率
     */
    public String fps;
}
