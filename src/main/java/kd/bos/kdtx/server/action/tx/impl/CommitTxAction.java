/*
 * Commits a distributed transaction at the coordinator. handle checks the current state object
 * against the retry flag and moves the transaction to COMMITTING. It then either stops (MQ mode),
 * hands commit to an async pool (async commit with exactly one nested transaction), or runs commit
 * inline. commit finishes the participants, clears business info, fires the callback and closes
 * auto-compensation before marking COMMITTED. A failure in either method marks COMMIT_FAILED,
 * which a later retry accepts.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.async.AsyncServiceImpl;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 外层事务提交动作
 */
public class CommitTxAction implements TxAction {
    private static final Log LOG = LogFactory.getLog(CommitTxAction.class);
    /**
     * Static, so every instance shares it; it is used only after a successful commit, to close
     * auto-compensation for the xid.
     */
    private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    @Override
    public void handle(Object... paras) throws Exception {
        TcState tcState = null;
        try {
            tcState = getStateObject();
            // 判断事务状态，若事务ok，再进行提交事务
            if ((tcState instanceof PreparingState && !TcContext.get().isRetry())
                    || ((tcState instanceof CommitFailedState || tcState instanceof CommittingState || tcState instanceof PreparingState)
                    && TcContext.get().isRetry())) {
                // A first attempt proceeds only from PreparingState, while a retry also accepts
                // CommitFailedState and CommittingState, so a retry can resume a commit that
                // failed or stalled midway.
                boolean updated = tcState.updateTx(GlobalTxStatus.COMMITTING, null);
                // updateTx reports whether the status became COMMITTING; when it did not, only a
                // state already in CommittingState carries on.
                if (updated || tcState instanceof CommittingState) {
                    if (TcContext.get().isRunMqModel()) {
                        //mq模式，不执行提交动作
                        return;
                    }
                    // 根据当前事务是否开启异步提交
                    if (TcContext.get().isAsyncCommit() && getNestTxSize() == 1) {
                        // Captured on the calling thread before handoff, so the finally below can
                        // pop it there while commit runs on a worker thread.
                        String curDealXid = KdtxRequestContext.get().getXid();
                        try {
                            // 开关：使用java提供的标准线程池，否则使用本项目中自己封装的线程池
                            if (TransCoordinatorConfig.isStandardThreadPool()) {
                                LOG.info("This KDTX committing is using the Java Standard ThreadPool.");
                                AsyncServiceImpl.executeAction(() -> commit());
                            } else {
                                ActionAsyncServiceImpl.asyncExecuteAfterCopyContext(() -> commit());
                            }
                        } catch (Exception e) {
                            // A submission failure, such as the standard pool rejecting a task
                            // when its queue is full, is only logged, so handle returns normally
                            // and the status stays COMMITTING.
                            LOG.error("execute Async Service ERROR.", e);
                        } finally {
                            // Runs whether or not submission succeeded; commit pops the xid again
                            // in its own finally on the worker thread's copied context.
                            KdtxRequestContext.popDealedTx(curDealXid);
                        }
                    } else {
                        // 提交事务
                        commit();
                    }
                }
            }
        } catch (Exception e) {
            // Covers a failed status update and a failed inline commit alike, and rethrows wrapped
            // in TxCommitFailException.
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }
            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            throw new TxCommitFailException(e);
        }
    }

    // 提交事务
    private void commit() throws Exception {
        TcState tcState = null;
        String curDealXid = KdtxRequestContext.get().getXid();
        try {
            tcState = getStateObject();
            // COMMITTED is written last, so a failure at any earlier step leaves the transaction
            // marked COMMIT_FAILED rather than COMMITTED.
            tcState.commit(null);
            tcState.deleteBusinessInfo();
            TxCommonService.callback(TcContext.get().getXid(), true, false);
            compensateStrategyScheduler.autoCompensateComplete(TcContext.get().getXid());
            // 把事务状态修改为COMMITTED，把正向事务日志的状态修改为PUBLISHED
            // 补偿日志的状态不在此处修改
            tcState.updateTx(GlobalTxStatus.COMMITTED, LocalTxLogStatus.PUBLISHED);
            LOG.info("KdtxMonitorLog | " + getXid() + " | tx commit");
        } catch (Exception e) {
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }
            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            // Rethrown as is: inline, handle wraps it; asynchronously, the AsyncServiceImpl
            // wrapper logs it and stops there.
            throw e;
        } finally {
            KdtxRequestContext.popDealedTx(curDealXid);
        }
    }

    /**
     * Prefers the TcContext xid and falls back to KdtxRequestContext when TcContext is absent or
     * its xid is empty; used only in log lines.
     */
    private String getXid() {
        TcContext tcContext = TcContext.get();
        String xid;
        if (tcContext != null && StringUtils.isNotEmpty(tcContext.getXid())) {
            xid = tcContext.getXid();
        } else {
            xid = KdtxRequestContext.get().getXid();
        }
        return xid;
    }
}
