/*
 * Element type of the list that CampaignsAPI.uploadDownloadAcks posts.
 */
package com.telvinia.visibility.pojo;

public class VisibilityDownloadAck {
    public String timestamp = null;
    public Long visibilityId = null;

    /**
     * The constructor takes the id first and the timestamp second.
     */
    public VisibilityDownloadAck(Long visibilityId, String timestamp) {
        this.visibilityId = visibilityId;
        this.timestamp = timestamp;
    }
}
