/*
 * Two thread pools, one for async commits and one for other tasks, each sized from
 * TransCoordinatorConfig in the static block. Each execute method wraps the handler in an
 * AsyncRunnable that captures the caller's contexts and trace id. It wraps that again with
 * ThreadLifeCycleManager and submits the result to its pool. Handler exceptions are logged on the
 * worker thread and never reach the caller.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

public class AsyncServiceImpl {

    private static final Log LOG = LogFactory.getLog(AsyncServiceImpl.class);

    public static final String ACTION_THREAD_POOL_NAME = "kdtx-commit-pool";
    public static final String TASK_THREAD_POOL_NAME = "kdtx-task-pool";

    private static ExecutorService actionExecutorService;
    private static ExecutorService taskExecutorService;

    static {
        try {
            // 异步提交线程池(actionExecutorService)的核心和最大线程数
            int asyncCommitThreadCoreNum = TransCoordinatorConfig.getCommitThreadCoreNum();
            int asyncCommitThreadMaxNum = TransCoordinatorConfig.getCommitThreadMaxNum();
            // ThreadPoolExecutor throws IllegalArgumentException when max is below core, so max is
            // raised; for example core 8 and max 4 become 8 and 8.
            if (asyncCommitThreadCoreNum > asyncCommitThreadMaxNum) {
                asyncCommitThreadMaxNum = asyncCommitThreadCoreNum;
            }
            // With AbortPolicy, a task that arrives when the queue is full and all max threads
            // are busy is rejected: execute() throws RejectedExecutionException to the caller.
            // Threads above core exit after 60 seconds idle.
            actionExecutorService = new ThreadPoolExecutor(asyncCommitThreadCoreNum, asyncCommitThreadMaxNum, 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(TransCoordinatorConfig.getCommitThreadQueueSize()), new AsyncThreadFactory(ACTION_THREAD_POOL_NAME), new ThreadPoolExecutor.AbortPolicy());

            // Same sizing rule for the task pool, read from its own configuration keys.
            int asyncTaskThreadCoreNum = TransCoordinatorConfig.getTaskThreadCoreNum();
            int asyncTaskThreadMaxNum = TransCoordinatorConfig.getTaskThreadMaxNum();
            if (asyncTaskThreadCoreNum > asyncTaskThreadMaxNum) {
                asyncTaskThreadMaxNum = asyncTaskThreadCoreNum;
            }
            taskExecutorService = new ThreadPoolExecutor(asyncTaskThreadCoreNum, asyncTaskThreadMaxNum, 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(TransCoordinatorConfig.getTaskThreadQueueSize()), new AsyncThreadFactory(TASK_THREAD_POOL_NAME), new ThreadPoolExecutor.AbortPolicy());
        } catch (Exception e) {
            // Any exception here skips the rest of the block: if the commit pool was built but
            // task configuration failed, taskExecutorService stays null and executeTask then
            // throws NullPointerException.
            LOG.error("异步处理提交的服务执行静态代码块异常", e);
        }
    }

    /**
     * Names threads as pool name, pool number and a per-factory counter. poolNumber is static and
     * the commit factory is created first, giving names like kdtx-commit-pool1-thread-1 and
     * kdtx-task-pool2-thread-1.
     */
    private static class AsyncThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        AsyncThreadFactory(String name) {
            // Uses the SecurityManager's thread group when one is installed, otherwise the group
            // of the thread running the static block.
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = name + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 means the platform default; daemon status and priority are reset,
            // so pool threads are non-daemon and keep the JVM running while alive.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0L);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * Unlike Runnable it may throw checked exceptions, so lambdas such as () -> commit() fit
     * directly.
     */
    public interface AsyncHandler {

        void handle() throws Exception;

    }

    // 异步提交
    public static void executeAction(AsyncHandler asyncHandler) {
        // Contexts are captured now on the calling thread; execute throws
        // RejectedExecutionException when the queue is full and all max threads are busy.
        actionExecutorService.execute(ThreadLifeCycleManager.wrapRunnable(new AsyncRunnable(TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {

            @Override
            protected void execute() {
                try {
                    asyncHandler.handle();
                } catch (Exception e) {
                    // Logs only the message, not the stack trace, and reads the action type from
                    // the TcContext that AsyncRunnable.run installed.
                    ExceptionLogger.error(ActionAsyncServiceImpl.class, "AsyncServiceImpl.executeAction: KdtxMonitorLog start async execute {} fail {}",
                            new Object[]{TcContext.get().getActionType().getName(), e.getMessage()});
                }
            }
        }));
    }

    /**
     * Same wrapping as executeAction, but submits to the task pool, so tasks and commits do not
     * compete for threads or queue slots.
     */
    public static void executeTask(AsyncHandler asyncHandler) {
        taskExecutorService.execute(ThreadLifeCycleManager.wrapRunnable(new AsyncRunnable(TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
            @Override
            protected void execute() {
                try {
                    asyncHandler.handle();
                } catch (Exception e) {
                    ExceptionLogger.error(ActionAsyncServiceImpl.class, "AsyncServiceImpl.executeTask: KdtxMonitorLog start async execute {} fail {}",
                            new Object[]{TcContext.get().getActionType().getName(), e.getMessage()});
                }
            }
        }));
    }
}
