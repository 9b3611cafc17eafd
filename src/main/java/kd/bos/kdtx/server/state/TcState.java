/*
 * Binds an xid to the status it was read in, so updateTx succeeds only while the stored status
 * still equals that one. commit runs the saved operations in list order on the calling thread. The
 * first exception stops the rest and propagates.
 */
package kd.bos.kdtx.server.state;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.server.async.AsyncServiceImpl.AsyncHandler;
import kd.bos.kdtx.server.service.impl.TxCommonService;

/**
 * 全局事务在某一状态下的操作
 */
public abstract class TcState {

    private final String xid;
    private final GlobalTxStatus status;

    protected TcState(String xid, GlobalTxStatus status) {
        this.xid = xid;
        this.status = status;
    }

    public boolean updateTx(GlobalTxStatus newStatus, LocalTxLogStatus logStatus) {
        return TxCommonService.updateStatus(xid, status, newStatus, logStatus);
    }

    // 依次执行业务操作
    public void commit(Object paras) throws Exception {
        for (AsyncHandler operation : TxCommonService.getBusinessInfo(xid)) {
            operation.handle();
        }
    }

    public void deleteBusinessInfo() {
        TxCommonService.deleteBusinessInfo(xid);
    }
}
