/*
 * Element type of the list that CampaignsAPI.uploadStatusUpdates posts, with every field kept as a
 * string.
 */
package com.telvinia.visibility.pojo;

public class StatusUpdate {
    public String status;
    public String reason;
    public String timestamp;
    public String rtcStatus;
    public String source;

    /**
     * Arguments are assigned in the same order as the fields, with no checks.
     */
    public StatusUpdate(String status, String reason, String timestamp, String rtcStatus, String source) {
        this.status = status;
        this.reason = reason;
        this.timestamp = timestamp;
        this.rtcStatus = rtcStatus;
        this.source = source;
    }
}
