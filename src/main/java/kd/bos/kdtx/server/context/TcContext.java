/*
 * Carries, per thread, the xid being acted on, the action type, and the retry, runMqModel and
 * asynchronous commit flags that steer a commit. Callers set it before running an action. copy
 * gives an equal but separate instance, for use on another thread.
 */
package kd.bos.kdtx.server.context;

import kd.bos.kdtx.common.constant.ActionType;

/**
 * 事务协调器的线程上下文
 */
public class TcContext {

    /**
     * Plain ThreadLocal with no initial value, so get returns null on a thread where set was never
     * called; remove clears it.
     */
    private static final ThreadLocal<TcContext> CURRENT = new ThreadLocal<>();

    private final String xid;
    private final ActionType actionType;
    private final boolean retry;
    private final boolean runMqModel;
    private final boolean asyncCommit;

    public TcContext(String xid, ActionType actionType, boolean retry, boolean runMqModel, boolean asyncCommit) {
        this.xid = xid;
        this.actionType = actionType;
        this.retry = retry;
        this.runMqModel = runMqModel;
        this.asyncCommit = asyncCommit;
    }

    public static TcContext get() {
        return CURRENT.get();
    }

    public static void set(TcContext tcContext) {
        CURRENT.set(tcContext);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public static TcContext copy(TcContext tcContext) {
        return new TcContext(tcContext.xid, tcContext.actionType, tcContext.retry, tcContext.runMqModel, tcContext.asyncCommit);
    }

    public String getXid() {
        return xid;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public boolean isRetry() {
        return retry;
    }

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }
}
