/*
 * Mutable status record with a nullable row key, the report's own id, its text, creation time, an
 * RTC status string and a source string. The no-argument constructor leaves every field null for
 * the setters to fill, and the other constructor sets all six at once.
 */
package unnamed;

import java.util.Date;

/**
 * A status report waiting for upload, stored by StatusMessagesDao. rowId is the generated row key,
 * so several messages may share one id.
 */
public class StatusMessage {
    /**
     * Boxed, so it can be null, as it is after the no-argument constructor until set.
     */
    private Long rowId;
    private String id;
    private String message;
    private Date createdAt;
    private String rtcStatus;
    private String source;

    public StatusMessage() {
    }

    /**
     * Arguments run in field order, rowId first, so a caller that swaps id and message still
     * compiles, since both are strings.
     */
    public StatusMessage(Long rowId, String id, String message, Date createdAt, String rtcStatus, String source) {
        this.rowId = rowId;
        this.id = id;
        this.message = message;
        this.createdAt = createdAt;
        this.rtcStatus = rtcStatus;
        this.source = source;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getRtcStatus() {
        return rtcStatus;
    }

    public void setRtcStatus(String rtcStatus) {
        this.rtcStatus = rtcStatus;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
