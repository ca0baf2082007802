/*
 * Plain mutable holder for one campaign. CampaignsDao.readEntity fills it through the setters and
 * bindValues reads it through the getters, with no validation or derived state in between.
 * Primitive fields default to 0 or false on a new instance and are always written that way. Object
 * fields may stay null and then become NULL columns.
 */
package unnamed;

import java.util.Date;

/**
 * A campaign as stored by CampaignsDao in CAMPAIGNS. contentPosition is its layout type, nSlots
 * its display time in 5-second ticks; image and video name their media URLs.
 */
public class Campaign {
    /**
     * Also the row key; it is 0 until set, and that 0 is stored as the key if the entity is
     * inserted unchanged.
     */
    private long id;
    private String name;
    private int brandId;
    private int slot;
    private int nSlots;
    private int contentPosition;
    private String imageUrl;
    /**
     * Sizes are plain longs, so an absent size can only be written as 0.
     */
    private long imageSize;
    private String videoUrl;
    private long videoSize;
    private String message;
    /**
     * All four dates may be null and round-trip as NULL columns.
     */
    private Date startDate;
    private Date endDate;
    private Date createdAt;
    private Date updatedAt;
    /**
     * The flags are stored as integers and read back as true for any nonzero value.
     */
    private boolean hideBanner;
    private boolean downloadComplete;
    private boolean sync;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getNSlots() {
        return nSlots;
    }

    public void setNSlots(int nSlots) {
        this.nSlots = nSlots;
    }

    public int getContentPosition() {
        return contentPosition;
    }

    public void setContentPosition(int contentPosition) {
        this.contentPosition = contentPosition;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Boolean getters use the get prefix, which is the name CampaignsDao calls.
     */
    public boolean getHideBanner() {
        return hideBanner;
    }

    public void setHideBanner(boolean hideBanner) {
        this.hideBanner = hideBanner;
    }

    public boolean getDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

    public boolean getSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
