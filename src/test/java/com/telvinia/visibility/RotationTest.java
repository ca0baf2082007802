/*
 * Checks what the main screen's ViewFlipper shows as it rotates slots, using campaigns and offers
 * written straight into the database with media copied from a bundled JPEG. Helpers seed the data,
 * start registers and launches, page reads the shown child index, and nextSlot advances the main
 * looper by one 5 s slot. Seeding comes before start, so the first slot already reflects the data.
 */
package com.telvinia.visibility;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telvinia.visibility.activity.VisibilityActivity;
import com.yqritc.scalablevideoview.ScalableVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import unnamed.AppUtils;
import unnamed.Campaign;
import unnamed.StoreOffer;

import static com.telvinia.visibility.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
    /**
     * One day in milliseconds, used to place campaign windows around the current time.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final File IMAGE = new File("src/main/assets/telvinia-banner.jpg");

    @Rule
    public final TestHost host = new TestHost();

    private VisibilityActivity activity;

    private File copyImage(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // Files.copy fails if the target already exists, so each path can be seeded only once per
        // test.
        Files.copy(IMAGE.toPath(), file.toPath());
        return file;
    }

    /** A downloaded campaign of the given type, in its date window unless daysLeft is negative. */
    private Campaign campaign(long id, int type, boolean video, int daysLeft, String message) throws Exception {
        Campaign campaign = new Campaign();
        campaign.setId(id);
        campaign.setSlot((int) id);
        campaign.setContentPosition(type);
        campaign.setNSlots(1);
        // The window opens two days ago and closes daysLeft days ahead. So daysLeft 1 is active,
        // and -1 ended a day ago.
        campaign.setStartDate(new Date(System.currentTimeMillis() - 2 * DAY));
        campaign.setEndDate(new Date(System.currentTimeMillis() + daysLeft * DAY));
        campaign.setDownloadComplete(true);
        campaign.setMessage(message);
        campaign.setImageUrl("http://media/" + id + ".jpg");
        // The media is placed at the path AppUtils derives from the id and URL, so the campaign
        // counts as downloaded without any fetch.
        copyImage(AppUtils.getImagePath(host.app, id, campaign.getImageUrl()));
        if (video) {
            campaign.setVideoUrl("http://media/" + id + ".mp4");
            String path = AppUtils.getVideoPath(host.app, id, campaign.getVideoUrl());
            copyImage(path);
            // The video file is only a copied JPEG. Registering 5000 ms of media info lets the
            // shadow media player prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        host.database().saveCampaigns(Collections.singletonList(campaign));
        return campaign;
    }

    private void offer(long code, long mrp, long sellingPrice, String name) throws Exception {
        File image = copyImage(host.app.getFilesDir() + "/visibilityresources/offer" + code);
        host.database().storeOffersDao.insert(new StoreOffer(code, code, mrp, sellingPrice, name, "flat", image.getPath()));
    }

    private void start() throws Exception {
        host.register(9876543210L);
        activity = host.launch();
    }

    private int page() {
        return ((ViewFlipper) activity.findViewById(R.id.visibility_parent_layout)).getDisplayedChild();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the current slot's 5 s pass, so the next one is shown. */
    private static void nextSlot() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void rotatesCampaignThenOffersThenBannerAndStartsOver() throws Exception {
        campaign(1, 0, false, 1, null);
        offer(11, 10000, 9000, "Tea");
        offer(12, 5000, 4990, "Rice");
        start();

        // Child 6 is shown first for a type-0 campaign, with offer_info in the moving text.
        waitUntil(() -> page() == 6);
        assertNotNull(((ImageView) activity.findViewById(R.id.campaign_image_second)).getDrawable());
        assertEquals(activity.getString(R.string.offer_info), text(R.id.movingText));

        nextSlot();
        waitUntil(() -> page() == 1);
        assertEquals("Tea", text(R.id.product_name));
        // Prices are in hundredths: 9000 shows as ₹90, 10000 as ₹100 and 4990 as ₹49.9. The badge
        // is (10000 - 9000) / 10000 = 10%.
        assertEquals("Our price: ₹90", text(R.id.pricesp_textview));
        assertEquals("MRP: ₹100", text(R.id.pricemrp_textview));
        assertEquals("10%", text(R.id.offer_textview));
        assertEquals("Rice", text(R.id.product_name1));
        assertEquals("Our price: ₹49.9", text(R.id.pricesp_textview1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mystore_item2).getVisibility());
        View left = activity.findViewById(R.id.mystore_item1);
        int[] leftAt = new int[2], rightNameAt = new int[2];
        left.getLocationOnScreen(leftAt);
        activity.findViewById(R.id.product_name1).getLocationOnScreen(rightNameAt);
        // The right panel's name must start at or beyond the left panel's right edge.
        assertTrue(rightNameAt[0] >= leftAt[0] + left.getWidth());

        nextSlot();
        // Child 0 comes next, after which the rotation returns to child 6.
        waitUntil(() -> page() == 0);
        nextSlot();
        waitUntil(() -> page() == 6);
    }

    @Test
    public void loneOfferLeavesRightPanelHidden() throws Exception {
        offer(11, 10000, 9000, "Tea");
        start();
        assertEquals(1, page());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mystore_item1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mystore_item2).getVisibility());
    }

    @Test
    public void smallDiscountTurnsGreenAndNoDiscountHidesBadge() throws Exception {
        // 9600 against 10000 is a 4% discount, shown on a green badge. 5000 against 5000 is no
        // discount, so the right MRP is blank and its badge is invisible.
        offer(11, 10000, 9600, "Tea");
        offer(12, 5000, 5000, "Rice");
        start();
        waitUntil(() -> page() == 1);

        assertEquals("4%", text(R.id.offer_textview));
        assertEquals(R.drawable.offer_badge_green, shadowOf(activity.findViewById(R.id.offer_textview).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.price_tag_yellow, shadowOf(activity.findViewById(R.id.price_layout).getBackground()).getCreatedFromResId());
        assertTrue((((TextView) activity.findViewById(R.id.pricemrp_textview)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("", text(R.id.pricemrp_textview1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.offer_textview1).getVisibility());
    }

    @Test
    public void discountAfterNoDiscountShowsBothBadgesAgain() throws Exception {
        offer(11, 10000, 10000, "Tea");
        offer(12, 5000, 5000, "Rice");
        // Four offers fill two pages: 11 and 12 have no discount, then 13 and 14 have 20% each.
        // This checks that badges hidden on the first page are visible again on the second.
        offer(13, 10000, 8000, "Dal");
        offer(14, 5000, 4000, "Oil");
        start();
        waitUntil(() -> page() == 1);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.offer_textview).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.offer_textview1).getVisibility());

        nextSlot();
        waitUntil(() -> text(R.id.product_name).equals("Dal"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offer_textview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offer_textview1).getVisibility());
        assertEquals("20%", text(R.id.offer_textview1));
    }

    @Test
    public void leftVideoCampaignPlaysOnLeftVideoPage() throws Exception {
        // Type 1 with a video lands on child 3, where videoView1 must play and campaignImageLeft1
        // must receive the image.
        campaign(1, 1, true, 1, null);
        start();
        waitUntil(() -> page() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView1).getVisibility());
        waitUntil(() -> ((ScalableVideoView) activity.findViewById(R.id.videoView1)).isPlaying());
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.campaignImageLeft1)).getDrawable() != null);
    }

    @Test
    public void campaignOutsideItsWindowIsSkipped() throws Exception {
        // daysLeft -1 puts the end date in the past, so the first page shown is the offers page.
        campaign(1, 0, false, -1, null);
        offer(11, 10000, 9000, "Tea");
        start();
        assertEquals(1, page());
    }

    @Test
    public void movingTextJoinsCampaignMessages() throws Exception {
        campaign(1, 0, false, 1, "A");
        campaign(2, 0, false, 1, "B");
        start();
        // The expected text for messages A and B is exact, separators and spacing included.
        assertEquals("A | B |  A | B |  A | B |  | ", text(R.id.movingText));
    }
}
