/*
 * Action kinds a context carries; getName lower-cases, e.g. "commit".
 */
package kd.bos.kdtx.common.constant;

public enum ActionType {
    COMMIT;

    public String getName() {
        return name().toLowerCase();
    }
}
