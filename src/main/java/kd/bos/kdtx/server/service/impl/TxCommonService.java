/*
 * Holds global transactions in a concurrent map keyed by xid. Each record has a status, a forward
 * log status, a list of operations and a two-flag callback. saveTx must come first, because every
 * other method looks the xid up and throws IllegalArgumentException when it is absent. Status
 * changes go through updateStatus, a compare-and-set under the record's lock, so two threads
 * cannot both move a transaction out of the same status.
 */
package kd.bos.kdtx.server.service.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.server.async.AsyncServiceImpl.AsyncHandler;

/**
 * 内存中的全局事务记录
 */
public class TxCommonService {

    private static final Map<String, Tx> txs = new ConcurrentHashMap<>();

    // 保存一个新的 PREPARING 事务
    public static void saveTx(String xid, List<AsyncHandler> businessInfo, BiConsumer<Boolean, Boolean> callback) {
        // Saving an existing xid replaces its record, resetting it to PREPARING.
        txs.put(xid, new Tx(businessInfo, callback));
    }

    public static GlobalTxStatus getStatus(String xid) {
        return tx(xid).status;
    }

    public static LocalTxLogStatus getForwardLogStatus(String xid) {
        return tx(xid).forwardLogStatus;
    }

    /**
     * Moves the status from {@code from} to {@code to}; true only when the status changed.
     */
    public static boolean updateStatus(String xid, GlobalTxStatus from, GlobalTxStatus to, LocalTxLogStatus logStatus) {
        Tx tx = tx(xid);
        synchronized (tx) {
            // Equal from and to counts as no change: COMMITTED to COMMITTED returns false and
            // leaves the log status untouched.
            if (tx.status != from || from == to) {
                return false;
            }
            // A null logStatus keeps the previous forward log status.
            if (logStatus != null) {
                tx.forwardLogStatus = logStatus;
            }
            tx.status = to;
            return true;
        }
    }

    public static List<AsyncHandler> getBusinessInfo(String xid) {
        return tx(xid).businessInfo;
    }

    public static void deleteBusinessInfo(String xid) {
        // Afterwards getBusinessInfo returns null for this xid.
        tx(xid).businessInfo = null;
    }

    public static void callback(String xid, boolean first, boolean second) {
        tx(xid).callback.accept(first, second);
    }

    private static Tx tx(String xid) {
        Tx tx = txs.get(xid);
        if (tx == null) {
            throw new IllegalArgumentException("unknown xid: " + xid);
        }
        return tx;
    }

    private static class Tx {
        private volatile GlobalTxStatus status = GlobalTxStatus.PREPARING;
        private volatile LocalTxLogStatus forwardLogStatus;
        private volatile List<AsyncHandler> businessInfo;
        private final BiConsumer<Boolean, Boolean> callback;

        Tx(List<AsyncHandler> businessInfo, BiConsumer<Boolean, Boolean> callback) {
            this.businessInfo = businessInfo;
            this.callback = callback;
        }
    }
}
