/*
 * Rotates the display through campaigns, an optional store screen, store offers and a default
 * banner, one slot at a time, on the activity's main handler. run() is the single entry point. It
 * rebuilds the list through loadAds when the list is empty or used up, takes the next item
 * (pairing two adjacent products), passes it to showAd, and reposts itself after the item's
 * duration in 5-second ticks. showAd stops any videos and hands off to showImage, showVideo or
 * showStoreOffers; each of these switches the activity's ViewFlipper page and animates with the
 * AnimatorSet that run() installs before every slot. It reads the activity's bound views directly,
 * so it must run only after those views are bound.
 */
package com.telvinia.visibility.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telvinia.visibility.R;
import com.telvinia.visibility.activity.VisibilityActivity.AdItem;
import com.squareup.picasso.Picasso;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.Campaign;
import unnamed.CampaignPrefs;
import unnamed.StoreOffer;

public class AdRotator implements Runnable{
    /**
     * Position of the next item to show in ads; loadAds resets it to 0 and run wraps it.
     */
    private int adIndex = 0;
    /**
     * Sum of the displayDuration values shown since the last moving-text refresh, counted in
     * 5-second ticks.
     */
    private int elapsedTicks = 0;
    final VisibilityActivity activity;
    /**
     * loadAds replaces this list as a whole; after any load it holds at least the default banner.
     */
    private ArrayList<VisibilityActivity.AdItem> ads = new ArrayList<>();

    // campaign stats
    private int adCount = 0;
    /**
     * Each count is overwritten only when its query returns a non-null list, so a null result
     * keeps the count from the previous load.
     */
    private int productCount = 0;

    public AdRotator(VisibilityActivity activity){
        this.activity = activity;
    }

    /**
     * elapsedTicks grows by each slot's displayDuration in 5-second ticks, so more than 180 ticks
     * is about 15 minutes of display.
     */
    private void checkCycleReset() {
        // refresh the moving text once enough display slots have passed
        if (elapsedTicks > 180) {
            // The check runs at the start of run, before the current slot's duration is added, so
            // the refresh falls on the first slot after the total passes 180, and counting
            // restarts from that slot.
            elapsedTicks = 0;
            VisibilityActivity.refreshMovingText(activity);
        }
    }

    /**
     * Stops and hides the three player views so a new slot never keeps playing an earlier video;
     * stop() is tried only while a view is playing, and any exception it throws is swallowed.
     */
    private void clearVideos() {
        activity.videoViewUp.clearAnimation();
        activity.videoViewUp.clearFocus();
        activity.videoCampaignFullScreen.clearAnimation();
        activity.videoCampaignFullScreen.clearFocus();
        activity.videoViewFullScreen.clearAnimation();
        activity.videoViewFullScreen.clearFocus();
        activity.videoView.clearAnimation();
        activity.videoView.clearFocus();
        try {
            if (activity.videoView.isPlaying()) {
                activity.videoView.stop();
            }
        } catch (Exception e) {
            // ignored
        }
        try {
            if (activity.videoViewUp.isPlaying()) {
                activity.videoViewUp.stop();
            }
        } catch (Exception e) {
            // ignored
        }
        try {
            if (activity.videoViewFullScreen.isPlaying()) {
                activity.videoViewFullScreen.stop();
            }
        } catch (Exception e) {
            // ignored
        }
        activity.videoViewFullScreen.setVisibility(View.GONE);
        activity.videoViewUp.setVisibility(View.GONE);
        activity.videoView.setVisibility(View.GONE);
        activity.videoViewFullScreen.setVisibility(View.GONE);
    }

    // Reloads campaigns from the database
    private void loadAds() {
        // Items are appended in a fixed order: campaigns, the optional store screen, store offers,
        // then the banner. That order keeps store offers next to each other, so run() can pair
        // them.
        boolean showOnlyActive = AppUtils.isShowOnlyActive();
        VisibilityActivity.checkPermissionFlow(activity, false);

        ads = new ArrayList<>();
        List<Campaign> campaigns = VisibilityActivity.getDataManager(activity).getActiveCampaigns(!showOnlyActive);
        if (campaigns != null) {
            adCount = campaigns.size(); // This is only for stats
            for (Campaign ad : campaigns) {
                ads.add(VisibilityActivity.AdItem.fromAd(activity, ad));
            }
        }
        // A non-positive id means no store screen is set, and it is skipped.
        int resourceId = CampaignPrefs.getStoreScreenId(activity);
        if (resourceId > 0) {
            ads.add(VisibilityActivity.AdItem.fromDrawableRes(resourceId));
        }
        List<StoreOffer> offerProducts = VisibilityActivity.getDataManager(activity).getStoreOffers();
        if (offerProducts != null) {
            productCount = offerProducts.size(); // This is used only for stats
            for (StoreOffer product : offerProducts) {
                ads.add(VisibilityActivity.AdItem.fromProduct(product));
            }
        }
        // The default banner always ends the list.
        ads.add(VisibilityActivity.AdItem.fromDefaultBanner());
        // Starting again at 0 matters when run calls this after the last item, because the next
        // tick then begins at the head of the new list.
        adIndex = 0;
        if (ads != null)
            Log.i(LOG_TAG, "Size of ads list: " + ads.size());
    }

    /**
     * Example with [campaign of 3 slots, product A, product B, product C, banner]. Tick one shows
     * the campaign and reposts after 15 s. Tick two pairs A and B. Tick three shows C alone
     * because the banner follows it. Tick four shows the banner, adIndex reaches 5, and the list
     * is reloaded before showAd.
     */
    public void run() {
        int displayTime = 1;
        checkCycleReset();
        if (ads == null || ads.size() == 0) {
            loadAds();
        }
        if (ads != null && ads.size() > 0) {
            // A new set for each slot, so animateIn never adds to the set of an earlier slot.
            VisibilityActivity.setAdAnimator(activity, new AnimatorSet());
            if (adIndex >= ads.size()) {
                adIndex = 0;
            }

            VisibilityActivity.AdItem firstAd = ads.get(adIndex++);
            Log.i(LOG_TAG, "Current index of ad: " + adIndex);
            VisibilityActivity.AdItem secondAd = null;

            if (firstAd.type == VisibilityActivity.AdItem.PRODUCT) {
                // Only the item right after is checked, so a product followed by a non-product
                // shows alone on the left half.
                if (adIndex < ads.size() && ads.get(adIndex).type == VisibilityActivity.AdItem.PRODUCT) {
                    secondAd = ads.get(adIndex++);
                }
            }

            if (adIndex >= ads.size()) {
                // Reloading here, before showAd, picks up database changes for the next tick and
                // sets adIndex back to 0.
                loadAds();
            }

            showAd(firstAd, secondAd);
            displayTime = firstAd.displayDuration;
            // Guards against a zero or negative slot count from campaign data, which would
            // otherwise repost at once with no delay.
            if (displayTime <= 0) {
                displayTime = 1;
            }
        }
        CampaignPrefs.saveCampaignStats(activity, adCount, productCount);
        // Dropping any pending post first keeps a single rotation chain, even when run is also
        // posted from elsewhere, such as each time the main view is shown.
        VisibilityActivity.getMainHandler(activity).removeCallbacks(activity.adRotator);
        VisibilityActivity.getMainHandler(activity).postDelayed(activity.adRotator, displayTime * 5000);
        // Added after scheduling, so the next call to checkCycleReset counts this slot.
        elapsedTicks += displayTime;
    }

    /**
     * Animates the passed view into the screen
     * @param target view to animate
     * @param startNegative whether the view slides in from the negative offset
     */
    public void animateIn(View target, boolean startNegative) {
        // Picks the vertical or horizontal axis at random with equal odds. Both property names
        // come from string resources and must name float properties of View for ObjectAnimator to
        // find their setters.
        String translationDir = null;
        if (VisibilityActivity.getRandom(activity).nextInt(2) == 1) {
            translationDir = activity.getString(R.string.translation_y);
        } else {
            translationDir = activity.getString(R.string.translation_x);
        }

        /************** Animating in ***********************/
        ObjectAnimator in = ObjectAnimator.ofFloat(target, translationDir, new float[]{startNegative ? -500.0F : 500.0F, 0});
        in.setDuration(1000);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(target, activity.getString(R.string.alpha), new float[]{0f, 1f});
        fadeIn.setDuration(1000);
        // Adds to the set created in run; showStoreOffers calls this twice per slot, so both
        // halves join the same set.
        VisibilityActivity.getAdAnimator(activity).play(in).with(fadeIn).after(0);
        VisibilityActivity.getAdAnimator(activity).start();
    }

    /**
     * Displays video ad
     */
    private void showVideo(String path, String backgroundImage, int type) {
        ScalableVideoView playerView;
        // Types 1 and 3 play on a split page with a still image loaded beside or below the video;
        // any other type plays full screen and ignores backgroundImage.
        switch (type) {
            case 1:
                playerView = activity.videoView;
                VisibilityActivity.switchFlipperChild(activity,PAGE_VIDEO_CAMPAIGN_LEFT);
                Picasso.with(activity)
                        .load("file://" + backgroundImage)
                        .into(activity.campaignImageLeft1);
                break;
            case 3:
                playerView = activity.videoViewUp;
                VisibilityActivity.switchFlipperChild(activity,PAGE_VIDEO_CAMPAIGN_UP);
                Picasso.with(activity)
                        .load("file://" + backgroundImage)
                        .into(activity.campaignImageBottom);
                break;
            default:
                playerView = activity.videoViewFullScreen;
                VisibilityActivity.switchFlipperChild(activity,PAGE_VIDEO_CAMPAIGN_FULL_SCREEN);
                break;
        }

        // Playback starts only from the prepared callback. If setting the source throws, the
        // exception is printed and the page already switched to stays on screen without video.
        try {
            playerView.setVisibility(View.VISIBLE);
            playerView.setDataSource(activity,Uri.parse(path));
            playerView.setVolume(10.0f, 10.0f);
            playerView.setLooping(false);
            playerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    playerView.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStoreOffers(AdItem firstProduct, AdItem secondProduct) {

        // Prices arrive in hundredths and are divided by 100. The pattern prints at most two
        // decimals, drops trailing zeros and uses no grouping, so 9950 prints as 99.5.
        DecimalFormat priceFormat = new DecimalFormat("############.##");
        // Both halves start hidden, so with only one product the right half stays hidden.
        activity.myStoreLeft.setVisibility(View.GONE);
        activity.myStoreRight.setVisibility(View.GONE);
        // setup one or two products depending on data received
        if (firstProduct != null) {
            Picasso.with(activity)
                    .load("file://" + firstProduct.imagePath)
                    .into(activity.mStoreOfferLeft);
            StoreOffer product = firstProduct.product;
            try {
                activity.mProductNameLeft.setText(product.getMessage());
                activity.mPricespLeft.setText(activity.getString(R.string.our_price) + activity.getString(R.string.rupee_symbol) + priceFormat.format(product.getSellingPrice() / 100.0F));
                activity.mPricemrpLeft.setText(activity.getString(R.string.mrp) + activity.getString(R.string.rupee_symbol) + priceFormat.format(product.getMrp() / 100.0F));
                // Example: MRP 10000 and selling price 9950 give a discount of 0.5 on 100.0, which
                // is 0.5 percent, so the badge reads 0% and takes the green style.
                setLeftOffer((product.getMrp() - product.getSellingPrice()) / 100.0F, product.getMrp() / 100.0F);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Exception :: " + e.getMessage());
            }
            // Shown even if filling the texts threw; it may then still carry text from an earlier
            // product.
            activity.myStoreLeft.setVisibility(View.VISIBLE);
        }

        if (secondProduct != null) {
            Picasso.with(activity)
                    .load("file://" + secondProduct.imagePath)
                    .into(activity.mStoreOfferRight);
            StoreOffer product = secondProduct.product;
            try {
                activity.mProductNameRight.setText(product.getMessage());
                activity.mPricespRight.setText(activity.getString(R.string.our_price) + activity.getString(R.string.rupee_symbol) + priceFormat.format(product.getSellingPrice() / 100.0F));
                activity.mPricemrpRight.setText(activity.getString(R.string.mrp) + activity.getString(R.string.rupee_symbol) + priceFormat.format(product.getMrp() / 100.0F));
                setRightOffer((product.getMrp() - product.getSellingPrice()) / 100.0F, product.getMrp() / 100.0F);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Exception :: " + e.getMessage());
            }
            activity.myStoreRight.setVisibility(View.VISIBLE);
        }

        // The page switch comes before animateIn, so the animations run on the page being shown.
        VisibilityActivity.switchFlipperChild(activity,PAGE_STORE_OFFERS);
        animateIn(activity.myStoreLeft, true);
        animateIn(activity.myStoreRight, false);
    }

    /**
     * Displays image ad
     *
     * @param imagePath path of the image file
     */
    private void showImage(String imagePath) {
        // This page test must match the one in ImageLoadCallbackImpl.onSuccess. With page 0
        // showing, the image goes into the second-campaign view and the callback flips away from
        // page 0; otherwise it goes into the main campaign view and the callback flips to page 0.
        // The page changes only after a successful load.
        ImageView imageView = VisibilityActivity.getFlipper(activity).getDisplayedChild() == PAGE_DEFAULT ?
                activity.mCampaignimageSecond : activity.mCampaignimageRight;

        Picasso.with(activity)
                .load("file://" + imagePath)
                .into(imageView, new ImageLoadCallbackImpl(this));
    }

    /**
     * The discount percentage is truncated. For example, MRP 100 and price 93 give 7%. At 5% or
     * less the badge turns green and the tag turns yellow; above 5% both keep their usual colours.
     * With no discount, the MRP text is cleared and the badge is hidden.
     */
    public void setLeftOffer(float discountValue, float price) {
        float discountPercent = 100.0F * discountValue / price;
        if(discountValue > 0.0F){
            activity.mOfferLeft.setText((int) discountPercent + "%");
            activity.mOfferLeft.setVisibility(View.VISIBLE);
            if (discountPercent <= 5) {
                activity.mOfferLeft.setBackgroundResource(R.drawable.offer_badge_green);
                activity.mPriceTagLeft.setBackgroundResource(R.drawable.price_tag_yellow);
            } else {
                activity.mOfferLeft.setBackgroundResource(R.color.offer_badge);
                activity.mPriceTagLeft.setBackgroundResource(R.color.price_tag);
            }
            // setPaintFlags replaces the view's whole flag set with the strike-through flag.
            activity.mPricemrpLeft.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            activity.mPricemrpLeft.setText("");
            activity.mOfferLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same arithmetic and 5% threshold as setLeftOffer. At 5% or less only the price tag switches
     * to yellow; the right badge's background is not set in either branch.
     */
    public void setRightOffer(float discountValue, float price) {
        float discountPercent = 100.0F * discountValue / price;
        if(discountValue > 0.0F){
            activity.mOfferRight.setText((int) discountPercent + "%");
            activity.mOfferRight.setVisibility(View.VISIBLE);
            if (discountPercent <= 5) {
                activity.mPriceTagRight.setBackgroundResource(R.drawable.price_tag_yellow);
            } else {
                activity.mPriceTagRight.setBackgroundResource(R.color.price_tag);
            }
            activity.mPricemrpRight.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            activity.mPricemrpRight.setText("");
            activity.mOfferRight.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * type comes from the campaign's content position, or is PRODUCT. A type not listed here
     * leaves the current page in place, with videos already stopped by clearVideos.
     */
    @SuppressWarnings("ConstantConditions")
    private void showAd(AdItem firstAd, AdItem secondAd) {

        // Reset ad state
        clearVideos();
        // Store screens, products and the banner never set hideMovingText, so the moving text
        // always shows with them.
        activity.mMovingText.setVisibility(firstAd != null && firstAd.hideMovingText ? View.GONE : View.VISIBLE);

        switch (firstAd.type) {
            case 0:
                // For a type 0 item an image takes priority over a video; the video then plays
                // full screen with no background image.
                if (firstAd.imagePath != null) {
                    showImage(firstAd.imagePath);
                } else if (firstAd.videoPath != null) {
                    showVideo(firstAd.videoPath, null, 0);
                }
                break;

            case 1:
            case 3:
                // Split layouts need both files; if either is missing, nothing new is shown for
                // this slot.
                if (firstAd.videoPath != null && firstAd.imagePath != null) {
                    showVideo(firstAd.videoPath, firstAd.imagePath, firstAd.type);
                }
                break;

            case AdItem.PRODUCT:
                showStoreOffers(firstAd, secondAd);
                break;
        }
    }

    private static final String LOG_TAG = "VisibilityActivity";
    /**
     * Child indices for ViewFlipper.setDisplayedChild; they must match the child order of the
     * layout and the constants in ImageLoadCallbackImpl.
     */
    private static final int PAGE_DEFAULT = 0;
    private static final int PAGE_STORE_OFFERS = 1;
    private static final int PAGE_VIDEO_CAMPAIGN_LEFT = 3;
    private static final int PAGE_VIDEO_CAMPAIGN_UP = 4;
    private static final int PAGE_VIDEO_CAMPAIGN_FULL_SCREEN = 5;

}
