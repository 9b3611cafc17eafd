/*
 * Forward log status, set on a transaction by a status change.
 */
package kd.bos.kdtx.common.constant;

public enum LocalTxLogStatus {
    PUBLISHED
}
