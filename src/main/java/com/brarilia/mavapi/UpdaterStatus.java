package com.brarilia.mavapi;

/**
 * Phase of an update run and its abort flag. {@link #stop()} is called from another thread than
 * the one that runs the update, so every member is synchronized.
 */
public class UpdaterStatus {
    public enum STATUS {
        IDLE,
        CHECKING,
        DOWNLOADING,
        DONE
    }

    public enum AbortResponse {
        /** The run is marked as stopped. */
        ACCEPTED,
        /** A stop was already accepted. */
        ALREADY_STOPPED,
        /** The run reached DONE; its changes are being applied and can't be aborted. */
        REFUSED
    }

    private STATUS status = STATUS.IDLE;
    private boolean stopped = false;

    synchronized void reset() {
        status = STATUS.IDLE;
        stopped = false;
    }

    synchronized AbortResponse stop() {
        if (stopped) {
            return AbortResponse.ALREADY_STOPPED;
        }
        if (status == STATUS.DONE) {
            return AbortResponse.REFUSED;
        }
        stopped = true;
        return AbortResponse.ACCEPTED;
    }

    synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * @return false, and the status is left as it was, once a stop was accepted
     */
    synchronized boolean trySetStatus(STATUS newStatus) {
        if (stopped) {
            return false;
        }
        status = newStatus;
        return true;
    }
}
