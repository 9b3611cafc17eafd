/*
 * Checked exception that wraps the cause of a failed commit.
 */
package kd.bos.kdtx.common.exception;

public class TxCommitFailException extends Exception {

    public TxCommitFailException(Throwable cause) {
        super(cause);
    }
}
