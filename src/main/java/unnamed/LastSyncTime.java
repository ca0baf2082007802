/*
 * Mutable record pairing a task name with the Date of its last run; the constructor sets both, and
 * either may be replaced through the setters.
 */
package unnamed;

import java.util.Date;

/**
 * When a sync task last ran, keyed by the task's name; stored by LastSyncTimeDao.
 */
public class LastSyncTime {
    private String syncClass;
    private Date syncTime;

    public LastSyncTime(String syncClass, Date syncTime) {
        this.syncClass = syncClass;
        this.syncTime = syncTime;
    }

    public String getSyncClass() {
        return syncClass;
    }

    public void setSyncClass(String syncClass) {
        this.syncClass = syncClass;
    }

    public Date getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }
}
