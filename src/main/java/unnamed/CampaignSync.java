/*
 * Periodic sync task that pushes queued status messages, pulls campaigns changed since the newest
 * stored update time, downloads their image and video files into the app's visibilityresources
 * directory, then acknowledges downloaded campaigns to the server. execute runs these stages in
 * that order against the CampaignDatabase it is given, and each stage catches its own failure so
 * the later stages still run. The state they share is the database plus local files named from the
 * campaign id and a hash of the media URL, a name that downloadResource and deleteResource must
 * build the same way.
 */
package unnamed;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.telvinia.visibility.domains.CampaignsAPI;
import com.telvinia.visibility.pojo.CampaignsResponse;
import com.telvinia.visibility.pojo.StatusUpdate;
import com.telvinia.visibility.pojo.VisibilityDownloadAck;
import com.telvinia.visibility.services.GlobalSyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CampaignSync implements GlobalSyncService.SyncTask {
    public static String TAG="[CampaignSync]";

    public Context context;
    public CampaignsAPI api = null;

    public CampaignSync(Context context,CampaignDatabase database) {
        this.context = context;

        // The api is created once here and shared by every stage; execute loads store credentials
        // into it before each run.
        api = new CampaignsAPI("https://brands.vendor.example/api/","https://apiv2.vendor.example/v2/api/",context);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public long getInterval() {
        // Returns 5*60 = 300.
        return (5*60);
    }

    @Override
    public Long execute(long currentTimeStampSecs, long lastSyncTimeStampSecs,CampaignDatabase database) {
        boolean failed = false;

        // Without store credentials nothing is attempted, and the previous sync time is returned
        // unchanged so the sync mark does not advance.
        if(!api.loadStoreCredentials(context)) {
            return lastSyncTimeStampSecs;
        }

        try {
            uploadStatuses(database);
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        try {
            // Only campaigns updated after the newest stored update time are requested, so each
            // run fetches just the changes.
            long lastUpdatedAt = database.getLastCampaignUpdateTime();
            List<CampaignsResponse> response = api.fetchNewCampaigns(lastUpdatedAt);

            ArrayList<Campaign> campaigns = new ArrayList<Campaign>();
            for(CampaignsResponse r: response) {
                Campaign c = new Campaign();
                c.setBrandId(r.brand_id);
                c.setCreatedAt(r.created_at);
                c.setUpdatedAt(r.updated_at);
                c.setStartDate(r.start_date);
                c.setEndDate(r.end_date);
                c.setHideBanner(r.hide_banner);
                c.setId(r.visibility_id.intValue());
                // A new or changed campaign starts unsynced, so a download ack is owed for it
                // later.
                c.setSync(false);
                c.setNSlots(r.n_slots);

                c.setSlot(r.slot);

                c.setName((r.name != null) ? r.name : "");

                c.setContentPosition(r.content_position);

                // Each content entry fills fields by its type, ignoring case; types other than
                // video, image or message are ignored, and a later entry of the same type
                // overwrites an earlier one.
                for(CampaignsResponse.Contents con: r.contents) {
                    if(con.content_type.equalsIgnoreCase("video")) {
                        c.setVideoUrl(con.content);
                        c.setVideoSize(con.content_size);
                        continue;
                    } else if(con.content_type.equalsIgnoreCase("image")) {
                        c.setImageUrl(con.content);
                        c.setImageSize(con.content_size);
                    } else if(con.content_type.equalsIgnoreCase("message")) {
                        c.setMessage(con.content);
                    }
                }

                // Removing any local file under the names the new URLs map to makes the updated
                // media download afresh instead of resuming from an older copy.
                deleteResource(c, true);
                deleteResource(c, false);

                // Disabled campaigns are removed from the database instead of being saved.
                if (r.disabled) {
                    database.deleteCampaign(r.visibility_id);
                } else {
                    campaigns.add(c);
                }
            }

            if(campaigns.size() > 0) {
                database.saveCampaigns(campaigns);
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        if(!downloadPendingResources(database)) {
            failed = true;
        }

        try {
            sendDownloadAcks(database);
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        // If any stage failed, the old timestamp is returned so the sync mark does not move
        // forward; e.g. last=1000 and current=1300 with one failed upload returns 1000.
        return (failed) ? lastSyncTimeStampSecs : currentTimeStampSecs;
    }

    /**
     * Acknowledges every sync-pending campaign with its id and formatted update time in one
     * upload. Campaigns are marked synced only when the reply status is Success, ignoring case,
     * and otherwise stay pending for the next run. An IOException reaches execute and marks the
     * run failed.
     */
    public final void sendDownloadAcks(CampaignDatabase database) throws IOException {
        List<Campaign> campaigns = database.getSyncPendingCampaigns();
        if(campaigns == null || campaigns.isEmpty()) {
            return;
        }

        List<VisibilityDownloadAck> downloadAcks = new ArrayList<VisibilityDownloadAck>();
        for(int i=0; i< campaigns.size(); i++) {
            downloadAcks.add(new VisibilityDownloadAck(campaigns.get(i).getId(), AppUtils.formatUpdateTime(database.getCampaignUpdateTime(campaigns.get(i).getId()))));
        }

        if(api.uploadDownloadAcks(downloadAcks).status.equalsIgnoreCase("Success")) {
            database.markCampaignsSynced(campaigns);
        }
    }

    /**
     * Downloads media for campaigns not yet downloaded and always returns true.
     */
    public final boolean downloadPendingResources(CampaignDatabase database) {
        List<Campaign> campaigns = database.getUndownloadedCampaigns();
        if(campaigns == null || campaigns.size() <= 0) {
            return true;
        }

        // The image is fetched first and the video only if the image succeeded; the campaign is
        // written back only when every present media download returned true, so a partly
        // downloaded campaign is left as it was for the next run.
        for(Campaign campaign: campaigns) {
            boolean downloaded = true;

            if(campaign.getImageUrl() != null) {
                downloaded = downloadResource(campaign, true);
            }

            if(downloaded) {
                if (campaign.getVideoUrl() != null) {
                    downloaded = downloadResource(campaign, false);
                }
            }
            if(downloaded) {
                database.updateCampaign(campaign);
            }
        }

        return true;
    }

    /**
     * Sends all queued status messages in one request and deletes them locally only on a success
     * status, so a failed upload keeps them for the next run.
     */
    public void uploadStatuses(CampaignDatabase database) throws IOException {
        List<StatusMessage> statuses = database.getStatusMessages();
        if((statuses == null) || (statuses.isEmpty())) {
            return;
        }

        List<StatusUpdate> statusUpdates = toStatusUpdates(statuses);
        if(api.uploadStatusUpdates(statusUpdates).status.equalsIgnoreCase("success")) {
            database.deleteStatusMessages(statuses);
        }
    }

    /**
     * A null list yields an empty list; each message keeps its id, text, RTC status and source,
     * with its creation time formatted by AppUtils.formatDate(..., false).
     */
    public final List<StatusUpdate> toStatusUpdates(List<StatusMessage> statuses) {
        List<StatusUpdate> statusUpdates = new ArrayList<StatusUpdate>();

        if(statuses == null) {
            return statusUpdates;
        }

        for(StatusMessage s:statuses) {
            statusUpdates.add(new StatusUpdate(s.getId(), s.getMessage(), AppUtils.formatDate(s.getCreatedAt(), false), s.getRtcStatus(), s.getSource()));
        }

        return statusUpdates;
    }


    /**
     * When isImage is true this handles the image, otherwise the video; true means the file is
     * complete or there is nothing to fetch.
     */
    public boolean downloadResource(Campaign campaign, boolean isImage){
        try {
            long expectedSize = isImage ? campaign.getImageSize() : campaign.getVideoSize();

            String url = isImage ? campaign.getImageUrl() : campaign.getVideoUrl();
            if(url == null) {
                return true;
            }

            String fileName = AppUtils.getUrlHash(url);
            if(fileName == null) {
                return true;
            }

            File resourcesDirectory = new File(context.getFilesDir().getPath() + File.separator + "visibilityresources/");
            if (!resourcesDirectory.exists()) {
                resourcesDirectory.mkdirs();
            }

            // The name is a type prefix plus the campaign id plus the URL hash, e.g. the image of
            // campaign 7 becomes campaign7 followed by the hash; deleteResource builds the same
            // name.
            File resourceFile = new File(resourcesDirectory, (isImage ? "campaign" : "video")+campaign.getId()+fileName);

            // resume a partial download, or start over if the local file is larger than expected
            long size = 0;
            if(resourceFile.exists()) {
                long fileSize = resourceFile.length();
                // Example with expectedSize 1000: a 1000-byte file is done, a 1200-byte file is
                // deleted and its Picasso cache entry dropped before a full download, and a
                // 400-byte file resumes with Range bytes=400-.
                if(fileSize == expectedSize) {
                    return true;
                }
                if(fileSize > expectedSize) {
                    resourceFile.delete();
                    Picasso.with(context).invalidate(resourceFile);
                    size = 0;
                } else {
                    size = fileSize;
                }
            }

            int bytesRead = 0;
            byte[] buffer = new byte[8192];

            // The api's query string is appended after a ? on every media request.
            URL resourceUrl = new URL(url+"?"+api.buildQueryString());
            HttpURLConnection connection = (HttpURLConnection) resourceUrl.openConnection();
            // Two-minute connect and read timeouts; a timeout throws, and the outer catch returns
            // false.
            connection.setConnectTimeout(2 * 60 * 1000);
            connection.setReadTimeout(2 * 60 * 1000);
            connection.setInstanceFollowRedirects(true);
            if(size > 0) {
                connection.setRequestProperty("Range", "bytes="+String.valueOf(size)+"-");
            }
            InputStream connectionResponse = connection.getInputStream();

            // Append mode keeps the bytes already on disk when the server answers with the asked
            // range; a server that ignores it sends the whole file, which replaces them.
            try (FileOutputStream fos = new FileOutputStream(resourceFile, connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                while ((bytesRead = connectionResponse.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                connectionResponse.close();
                connection.disconnect();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes the local image or video file for the campaign's current URL and drops Picasso's
     * cached copy; nothing happens when the URL, its hash or the file is absent.
     */
    public void deleteResource(Campaign campaign, boolean isImage){
        String url = isImage ? campaign.getImageUrl() : campaign.getVideoUrl();
        if(url == null) {
            return;
        }

        String fileName = AppUtils.getUrlHash(url);
        if(fileName == null) {
            return;
        }

        File resourcesDirectory = new File(context.getFilesDir().getPath() + File.separator + "visibilityresources/");

        File resourceFile = new File(resourcesDirectory, (isImage ? "campaign" : "video")+campaign.getId()+fileName);
        if(resourceFile.exists()) {
            resourceFile.delete();
            Picasso.with(context).invalidate(resourceFile);
        }
    }
}
