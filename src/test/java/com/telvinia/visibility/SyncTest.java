/*
 * Runs campaign sync, status upload and version check against the test server, which serves the
 * files written into host.data. Before each test, one enabled campaign with id 7 and the image
 * tea.jpg is published. Tests then run the sync through the launched screen, through the menu, or
 * by calling CampaignSync and GlobalSyncService directly. They check the database, the media on
 * disk and the lines the server printed.
 */
package com.telvinia.visibility;

import com.telvinia.visibility.services.GlobalSyncService;
import com.telvinia.visibility.services.UpgradeVersion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import fi.iki.elonen.NanoHTTPD;
import unnamed.AppUtils;
import unnamed.Campaign;
import unnamed.CampaignDatabase;
import unnamed.CampaignPrefs;
import unnamed.CampaignSync;

import static com.telvinia.visibility.TestHost.waitUntil;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The two %s placeholders take updated_at and disabled, so serve can republish the same
     * campaign as changed or disabled.
     */
    private static final String CAMPAIGN = "{\"visibility_id\":7,\"name\":\"Tea\",\"slot\":1,\"n_slots\":2,\"content_position\":0,"
            + "\"contents\":[{\"content\":\"tea.jpg\",\"content_type\":\"image\"},{\"content\":\"Fresh tea\",\"content_type\":\"message\"}],"
            + "\"start_date\":\"2020-01-01T00:00:00Z\",\"end_date\":\"2099-01-01T00:00:00Z\",\"updated_at\":\"%s\",\"disabled\":%s}";

    @Rule
    public final TestHost host = new TestHost();

    private CampaignDatabase database;
    private byte[] image;

    @Before
    public void serveCampaign() throws Exception {
        image = Files.readAllBytes(new File("src/main/assets/telvinia-banner.jpg").toPath());
        Files.write(new File(host.data, "tea.jpg").toPath(), image);
        serve("2026-12-01T00:00:00Z", false);
        database = host.database();
    }

    private void serve(String updatedAt, boolean disabled) throws Exception {
        String campaigns = "[" + String.format(CAMPAIGN, updatedAt, disabled) + "]";
        Files.write(new File(host.data, "campaigns.json").toPath(), campaigns.getBytes(StandardCharsets.UTF_8));
    }

    private File imageFile() {
        // The image path depends on the URL, which includes the server's port, so it is computed
        // at run time.
        String url = "http://127.0.0.1:" + host.server.getListeningPort() + "/media/tea.jpg";
        return new File(AppUtils.getImagePath(host.app, 7, url));
    }

    private void saveStatuses() {
        database.saveStatusMessage("Android Device", "running", new Date(), "CONNECTED", "RTC");
        database.saveStatusMessage("Android Device", "running", new Date(), "DISCONNECTED", "SYSTEM CLOCK");
    }

    @Test
    public void mainViewSyncsCampaignMediaAndAcknowledges() throws Exception {
        host.register(9876543210L);
        host.launch();
        host.startServices();
        // Sync runs in the background, so the test waits until the CampaignSync last-sync time is
        // set. It then checks the campaign, its message taken from the message content, the image
        // bytes, and the acknowledgement, whose timestamp is updated_at reformatted.
        waitUntil(() -> database.getLastSyncTime("[CampaignSync]") > 0);

        Campaign campaign = database.campaignsDao.load(7L);
        assertTrue(campaign.getDownloadComplete());
        assertTrue(campaign.getSync());
        assertEquals("Fresh tea", campaign.getMessage());
        assertArrayEquals(image, Files.readAllBytes(imageFile().toPath()));
        assertTrue(host.server.printed.stream().anyMatch(line -> line.startsWith("Download acknowledged: [{\"timestamp\":\"2026-12-01 00:00:00\",\"visibilityId\":7}]")));
        // UpgradeVersion also runs after the services start, so its sync time is awaited too.
        waitUntil(() -> database.getLastSyncTime("[UpgradeVersion]") > 0);
    }

    @Test
    public void forceSyncFromMenuUploadsPendingStatuses() throws Exception {
        host.register(9876543210L);
        saveStatuses();
        host.launch().findViewById(R.id.button_setDate).performClick();
        // The force-sync item is clicked before the services start. The table empties once the
        // statuses are accepted, and both must appear in one printed upload.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_force_sync).performClick();
        host.startServices();
        waitUntil(() -> database.getStatusMessages().isEmpty());
        assertTrue(host.server.printed.stream().anyMatch(line -> line.startsWith("Status: [{\"status\":\"Android Device\",\"reason\":\"running\"")
                && line.contains("\"rtcStatus\":\"CONNECTED\",\"source\":\"RTC\"") && line.contains("\"source\":\"SYSTEM CLOCK\"")));
    }

    @Test
    public void versionCheckPostsInstalledVersionsAndReadsProposal() throws Exception {
        host.register(9876543210L);
        Files.write(new File(host.data, "app_versions.json").toPath(),
                "[{\"package_name\":\"com.telvinia.visibility\",\"proposed_version_code\":5,\"upgrade_before\":\"2027-01-31\"}]".getBytes(StandardCharsets.UTF_8));
        UpgradeVersion upgrade = new UpgradeVersion(host.app);
        // runDueTasks is given only this task, so the proposal from app_versions.json is read
        // without other syncing. current_version_code 1 is the installed version.
        GlobalSyncService.runDueTasks(database, new GlobalSyncService.SyncTask[]{upgrade});

        assertEquals(1, upgrade.latestVersions.size());
        assertEquals(1, upgrade.latestVersions.get(0).current_version_code);
        assertEquals(5, upgrade.latestVersions.get(0).proposed_version_code);
        assertEquals("2027-01-31", upgrade.latestVersions.get(0).upgrade_before);
        assertTrue(database.getLastSyncTime("[UpgradeVersion]") > 0);
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        host.register(9876543210L);
        imageFile().getParentFile().mkdirs();
        // Only the first 500 bytes are on disk. After execute the file must equal the whole image,
        // so the rest is fetched and joined on.
        Files.write(imageFile().toPath(), Arrays.copyOf(image, 500));
        new CampaignSync(host.app, database).execute(100, 0, database);
        assertArrayEquals(image, Files.readAllBytes(imageFile().toPath()));
    }

    @Test
    public void resumeAnsweredWithWholeFileReplacesPart() throws Exception {
        // Port 0 picks a free port. This server always answers 200 with the whole file, ignoring
        // any Range.
        NanoHTTPD ignoresRange = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(image), image.length);
            }
        };
        ignoresRange.start();
        try {
            Campaign campaign = new Campaign();
            campaign.setId(8);
            campaign.setImageUrl("http://127.0.0.1:" + ignoresRange.getListeningPort() + "/tea.jpg");
            campaign.setImageSize(image.length);
            File file = new File(AppUtils.getImagePath(host.app, 8, campaign.getImageUrl()));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Arrays.copyOf(image, 500));
            // With the 500-byte part on disk, downloadResource must replace it with the full body
            // instead of appending to it, leaving exactly image.length bytes.
            assertTrue(new CampaignSync(host.app, database).downloadResource(campaign, true));
            assertArrayEquals(image, Files.readAllBytes(file.toPath()));
        } finally {
            ignoresRange.stop();
        }
    }

    @Test
    public void disabledCampaignIsDeletedWithItsFiles() throws Exception {
        host.register(9876543210L);
        CampaignSync sync = new CampaignSync(host.app, database);
        sync.execute(100, 0, database);
        assertTrue(imageFile().exists());

        // A later updated_at with disabled true makes the second run delete both the row and its
        // image.
        serve("2026-12-02T00:00:00Z", true);
        sync.execute(200, 100, database);
        assertNull(database.campaignsDao.load(7L));
        assertFalse(imageFile().exists());
    }

    @Test
    public void refusedUploadKeepsStatuses() throws Exception {
        host.register(9876543210L);
        CampaignPrefs.saveAuthentication(host.app, "wrong-token", 1, "dev-1");
        saveStatuses();
        // A refused upload makes execute return its second argument, 100, rather than 200, and
        // both statuses stay queued.
        assertEquals(Long.valueOf(100), new CampaignSync(host.app, database).execute(200, 100, database));
        assertEquals(2, database.getStatusMessages().size());
    }

    @Test
    public void withoutCredentialsNothingRuns() throws Exception {
        saveStatuses();
        // Without saved credentials, execute also returns 100, uploads nothing and stores no
        // campaign.
        assertEquals(Long.valueOf(100), new CampaignSync(host.app, database).execute(200, 100, database));
        assertEquals(2, database.getStatusMessages().size());
        assertTrue(database.getActiveCampaigns(true).isEmpty());
    }
}
