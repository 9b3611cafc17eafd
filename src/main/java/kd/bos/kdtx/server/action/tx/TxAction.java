/*
 * Contract for coordinator actions. handle does the work, while the defaults build a state object
 * from the status stored for the current thread's xid and report how many transactions the thread
 * has nested.
 */
package kd.bos.kdtx.server.action.tx;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;

public interface TxAction {

    void handle(Object... paras) throws Exception;

    // 当前事务状态对应的状态对象
    default TcState getStateObject() {
        // TcContext must be set on this thread first, and getStatus throws
        // IllegalArgumentException for an unsaved xid.
        String xid = TcContext.get().getXid();
        switch (TxCommonService.getStatus(xid)) {
            case PREPARING:
                return new PreparingState(xid);
            case COMMITTING:
                return new CommittingState(xid);
            case COMMIT_FAILED:
                return new CommitFailedState(xid);
            // Of the four statuses, only COMMITTED reaches here.
            default:
                return new CommittedState(xid);
        }
    }

    // 当前线程嵌套的事务数
    default int getNestTxSize() {
        return KdtxRequestContext.get().getTxSize();
    }
}
