/*
 * State bound to PREPARING, the status every newly saved transaction starts in.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.TcState;

public class PreparingState extends TcState {

    public PreparingState(String xid) {
        super(xid, GlobalTxStatus.PREPARING);
    }
}
