/*
 * Reads coordinator settings from JVM system properties on every call, falling back to defaults:
 * commit pool 4 core, 8 max and 1000 queue; task pool 2 core, 4 max and 1000 queue.
 */
package kd.bos.kdtx.server.config;

/**
 * 事务协调器的配置，读取系统属性
 */
public class TransCoordinatorConfig {

    public static boolean isStandardThreadPool() {
        // Boolean.getBoolean is true only for "true" in any case; unset or any other text gives
        // false.
        return Boolean.getBoolean("kdtx.standardThreadPool");
    }

    public static int getCommitThreadCoreNum() {
        return Integer.getInteger("kdtx.commit.thread.coreNum", 4);
    }

    public static int getCommitThreadMaxNum() {
        return Integer.getInteger("kdtx.commit.thread.maxNum", 8);
    }

    public static int getCommitThreadQueueSize() {
        return Integer.getInteger("kdtx.commit.thread.queueSize", 1000);
    }

    public static int getTaskThreadCoreNum() {
        return Integer.getInteger("kdtx.task.thread.coreNum", 2);
    }

    public static int getTaskThreadMaxNum() {
        return Integer.getInteger("kdtx.task.thread.maxNum", 4);
    }

    public static int getTaskThreadQueueSize() {
        return Integer.getInteger("kdtx.task.thread.queueSize", 1000);
    }
}
