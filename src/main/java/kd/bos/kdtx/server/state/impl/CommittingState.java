/*
 * State bound to COMMITTING; its updates move only transactions still committing.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.TcState;

public class CommittingState extends TcState {

    public CommittingState(String xid) {
        super(xid, GlobalTxStatus.COMMITTING);
    }
}
