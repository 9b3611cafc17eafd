/*
 * Drives the commit action end to end against the in-memory transaction store. Each test saves a
 * transaction with two logging operations and sets a TcContext with the retry, runMqModel and
 * async flags it wants. It then checks the status, forward log status, operation log and the
 * thread's xid stack. The paths covered are synchronous commit, asynchronous commit on either
 * pool, a full commit pool, runMqModel stopping at COMMITTING, failure and retry, an unknown xid,
 * nesting and the task pool. count is static so xids stay unique in the shared store.
 */
package kd.bos.kdtx.server;

import static kd.bos.kdtx.common.constant.GlobalTxStatus.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.async.AsyncServiceImpl;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;

public class CoordinatorTest {

    static {
        // A commit pool of 8 threads and one queue place, so that a test can fill it.
        System.setProperty("kdtx.commit.thread.queueSize", "1");
    }

    private static int count;
    /**
     * Copy-on-write because operations may add from pool threads while the test thread reads.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * When set, the second operation throws once and clears the flag, so a later run succeeds.
     */
    private final AtomicBoolean failNext = new AtomicBoolean();

    @Before
    public void setUp() {
        // A fresh stack, so xids pushed by an earlier test on this thread do not carry over.
        KdtxRequestContext.set(new KdtxRequestContext());
        RequestContext.get().setTraceId("trace");
        // Tests default to the project's own pool; only commitsAsyncOnStandardPool sets the
        // property.
        System.clearProperty("kdtx.standardThreadPool");
    }

    // As the host does: the xid pushed, a PREPARING transaction whose operations log where they ran.
    private String prepare() {
        String xid = "xid" + ++count;
        KdtxRequestContext.get().pushTx(xid);
        TxCommonService.saveTx(xid, Arrays.asList(
                () -> log.add(Thread.currentThread().getName() + " " + KdtxRequestContext.get().getXid() + " " + RequestContext.get().getTraceId()),
                () -> {
                    if (failNext.getAndSet(false)) {
                        throw new IllegalStateException("down");
                    }
                    log.add("second");
                }), (first, second) -> log.add("callback " + first + " " + second));
        return xid;
    }

    private static void commit(String xid, boolean retry, boolean mq, boolean async) throws Exception {
        TcContext.set(new TcContext(xid, ActionType.COMMIT, retry, mq, async));
        new CommitTxAction().handle();
    }

    /**
     * Polls every 10 ms for up to 500 tries, about five seconds, then asserts, so a timeout
     * reports the actual status.
     */
    private static void awaitStatus(String xid, GlobalTxStatus status) throws InterruptedException {
        for (int i = 0; i < 500 && TxCommonService.getStatus(xid) != status; i++) {
            Thread.sleep(10);
        }
        assertEquals(status, TxCommonService.getStatus(xid));
    }

    @Test
    public void commitsSynchronously() throws Exception {
        String xid = prepare();
        commit(xid, false, false, false);
        // The first operation ran on the test thread with the pushed xid and trace, the operations
        // ran in order, and the callback got true and false.
        assertEquals(Arrays.asList(Thread.currentThread().getName() + " " + xid + " trace", "second", "callback true false"), log);
        assertEquals(COMMITTED, TxCommonService.getStatus(xid));
        assertEquals(LocalTxLogStatus.PUBLISHED, TxCommonService.getForwardLogStatus(xid));
        assertNull(KdtxRequestContext.get().getXid());
    }

    private void assertCommitsAsync(String pool) throws Exception {
        String xid = prepare();
        commit(xid, false, false, true);
        // The calling thread's xid is already popped when handle returns, though the commit may
        // still be running.
        assertNull(KdtxRequestContext.get().getXid());
        awaitStatus(xid, COMMITTED);
        // The pool thread's name matches the expected prefix, and the operation saw the caller's
        // xid and trace id.
        assertTrue(log.get(0), log.get(0).matches(pool + "\\d+-thread-\\d+ " + xid + " trace"));
    }

    @Test
    public void commitsAsyncOnStandardPool() throws Exception {
        System.setProperty("kdtx.standardThreadPool", "true");
        assertCommitsAsync("kdtx-commit-pool");
    }

    @Test
    public void commitsAsyncOnOwnPool() throws Exception {
        // The own pool uses the default factory's names, such as pool-1-thread-1.
        assertCommitsAsync("pool-");
    }

    @Test
    public void fullCommitPoolRejectsInsteadOfDropping() throws Exception {
        TcContext.set(new TcContext("full", ActionType.COMMIT, false, false, true));
        CountDownLatch release = new CountDownLatch(1);
        Semaphore done = new Semaphore(0);
        // An array so the lambda can count submissions; after the throw it holds how many were
        // taken.
        int[] accepted = {0};
        try {
            // Ten handlers that wait cannot all be held by 8 threads and one queue place.
            assertThrows(RejectedExecutionException.class, () -> {
                for (; accepted[0] < 10; accepted[0]++) {
                    AsyncServiceImpl.executeAction(() -> {
                        release.await();
                        done.release();
                    });
                }
            });
        } finally {
            release.countDown();
            // The held handlers finish before the next test uses the pool.
            assertTrue(done.tryAcquire(accepted[0], 5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void mqModeStopsAtCommitting() throws Exception {
        String xid = prepare();
        // In runMqModel mode the commit stops at COMMITTING without running an operation; a retry
        // without it finishes the commit.
        commit(xid, false, true, false);
        assertEquals(COMMITTING, TxCommonService.getStatus(xid));
        assertTrue(log.isEmpty());
        commit(xid, true, false, false);
        assertEquals(COMMITTED, TxCommonService.getStatus(xid));
    }

    @Test
    public void failedCommitIsLeftUntilRetried() throws Exception {
        String xid = prepare();
        failNext.set(true);
        // The failing second operation reaches the caller as TxCommitFailException and leaves
        // COMMIT_FAILED.
        assertThrows(TxCommitFailException.class, () -> commit(xid, false, false, false));
        assertEquals(COMMIT_FAILED, TxCommonService.getStatus(xid));
        // Without the retry flag, a COMMIT_FAILED transaction is left as it is.
        commit(xid, false, false, false);
        assertEquals(COMMIT_FAILED, TxCommonService.getStatus(xid));
        // With retry the operations run again, and failNext is already cleared, so the commit
        // completes.
        commit(xid, true, false, false);
        assertEquals(COMMITTED, TxCommonService.getStatus(xid));
        log.clear();
        // Retrying a COMMITTED transaction runs no operation.
        commit(xid, true, false, false);
        assertTrue(log.isEmpty());
    }

    @Test
    public void unknownXidFails() {
        // An unsaved xid also surfaces as TxCommitFailException.
        assertThrows(TxCommitFailException.class, () -> commit("unknown", false, false, false));
    }

    @Test
    public void nestedAsyncCommitRunsOnCallingThread() throws Exception {
        // With an outer xid below, the stack holds two entries, so the async request completes
        // before handle returns and only the inner xid is popped.
        KdtxRequestContext.get().pushTx("outer");
        String xid = prepare();
        commit(xid, false, false, true);
        assertEquals(COMMITTED, TxCommonService.getStatus(xid));
        assertEquals("outer", KdtxRequestContext.get().getXid());
    }

    @Test
    public void executeTaskRunsWithCallersContexts() throws Exception {
        String xid = prepare();
        TcContext.set(new TcContext(xid, ActionType.COMMIT, false, false, false));
        CountDownLatch done = new CountDownLatch(1);
        // The task throws after counting down, showing that a failing task still ran on a task
        // pool thread with the caller's xid and trace id.
        AsyncServiceImpl.executeTask(() -> {
            log.add(Thread.currentThread().getName() + " " + KdtxRequestContext.get().getXid() + " " + RequestContext.get().getTraceId());
            done.countDown();
            throw new IllegalStateException("task failed");
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(log.get(0), log.get(0).matches("kdtx-task-pool\\d+-thread-\\d+ " + xid + " trace"));
    }
}
