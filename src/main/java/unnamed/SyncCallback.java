/*
 * Outcome callback: success with a result, or failure with a message, each tagged with requestId.
 */
package unnamed;

/**
 * Receives the outcome of a StoreOtpTask; requestId is the task's request mode.
 */
public interface SyncCallback {
    void onRequestSuccess(Object result, int requestId);

    void onRequestFailed(String message, int requestId);
}
