/*
 * Runs handlers on a fixed pool sized by the commit core thread setting, default 4. Each
 * submission captures the caller's coordinator context, xid stack and trace id. A handler's
 * exception is logged with the action name and message, not rethrown.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;

/**
 * 本项目自己封装的线程池：复制调用方的上下文后执行
 */
public class ActionAsyncServiceImpl {

    /**
     * Executors.newFixedThreadPool queues without bound, so this pool does not reject work for
     * lack of room.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(TransCoordinatorConfig.getCommitThreadCoreNum());

    public static void asyncExecuteAfterCopyContext(AsyncServiceImpl.AsyncHandler asyncHandler) {
        // The three captured values are read on the submitting thread, before the task is queued.
        executorService.execute(new AsyncRunnable(TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
            @Override
            protected void execute() {
                try {
                    asyncHandler.handle();
                } catch (Exception e) {
                    ExceptionLogger.error(ActionAsyncServiceImpl.class, "ActionAsyncServiceImpl.asyncExecuteAfterCopyContext: KdtxMonitorLog start async execute {} fail {}",
                            new Object[]{TcContext.get().getActionType().getName(), e.getMessage()});
                }
            }
        });
    }
}
