/*
 * State bound to COMMITTED; its updates succeed only from that status.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.TcState;

public class CommittedState extends TcState {

    public CommittedState(String xid) {
        super(xid, GlobalTxStatus.COMMITTED);
    }
}
