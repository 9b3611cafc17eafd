/*
 * Runnable base that carries a transaction's thread-local contexts onto a pool thread. The
 * constructor runs on the submitting thread and keeps copies of TcContext and KdtxRequestContext.
 * run installs them, plus any trace id, on the worker thread before calling execute.
 */
package kd.bos.kdtx.server.async;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.util.StringUtils;

public abstract class AsyncRunnable implements Runnable {

    private TcContext tcContext;
    private KdtxRequestContext krc;
    private String traceId;

    public AsyncRunnable(TcContext tcContext, KdtxRequestContext krc, String traceId) {
        this.tcContext = TcContext.copy(tcContext);
        this.krc = KdtxRequestContext.copy(krc);
        // An empty trace id stays null, so run leaves the worker's existing RequestContext trace
        // id untouched.
        if (StringUtils.isNotEmpty(traceId)) {
            this.traceId = traceId;
        }

        // Reads TcContext.get() rather than the argument, so the submitting thread must have a
        // TcContext with an action type set.
        ExceptionLogger.info(AsyncRunnable.class, "KdtxMonitorLog start async execute {} ,transaction id={},threadName={}",
                new Object[]{TcContext.get().getActionType().getName(), TcContext.get().getXid(), Thread.currentThread().getName()});
    }

    @Override
    public void run() {
        try {
            TcContext.set(this.tcContext);
            KdtxRequestContext.set(this.krc);
            if (StringUtils.isNotEmpty(this.traceId)) {
                RequestContext.get().setTraceId(this.traceId);
            }
            // Only TcContext is removed after execute; the KdtxRequestContext set above remains on
            // the worker thread until another task sets its own.
            execute();
        } finally {
            // 任务执行完毕，清理线程上下文
            TcContext.remove();
        }
    }

    protected abstract void execute();

}
