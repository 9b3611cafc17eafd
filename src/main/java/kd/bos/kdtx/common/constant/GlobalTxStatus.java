/*
 * Global transaction statuses; saved transactions start at PREPARING.
 */
package kd.bos.kdtx.common.constant;

public enum GlobalTxStatus {
    PREPARING, COMMITTING, COMMITTED, COMMIT_FAILED
}
