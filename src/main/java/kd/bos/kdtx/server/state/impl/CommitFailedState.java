/*
 * State bound to COMMIT_FAILED; its updates succeed only from that status.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.TcState;

public class CommitFailedState extends TcState {

    public CommitFailedState(String xid) {
        super(xid, GlobalTxStatus.COMMIT_FAILED);
    }
}
