/*
 * Wires the views of a VisibilityActivity layout into that activity's fields, with one lookup per
 * field, all inside the constructor. Each lookup searches the hierarchy under the given source
 * view by resource id, casts the match to the field's type and assigns it to the target. The
 * constructor must therefore run after the layout is inflated and before any of these fields are
 * read. The quoted description in each call names the field that a missing or wrongly typed view
 * is reported against.
 */
package com.telvinia.visibility.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telvinia.visibility.R;
import com.yqritc.scalablevideoview.ScalableVideoView;

public class VisibilityActivity_ViewBinding implements Unbinder {
    /**
     * A single missing id, or a view of the wrong class, makes the Butter Knife lookup throw. The
     * exception reaches the caller, and any fields assigned before it stay set, so the activity is
     * left partly bound rather than all thirty-two fields being set.
     */
    public VisibilityActivity_ViewBinding(VisibilityActivity target, View source) {
        target.mMovingText = Utils.findRequiredViewAsType(source, R.id.movingText, "field 'mMovingText'", TextView.class);
        // Price, offer and product name views come in left and right pairs, and the right member
        // of each pair uses the same id with a trailing 1.
        target.mPricemrpLeft = Utils.findRequiredViewAsType(source, R.id.pricemrp_textview, "field 'mPricemrpLeft'", TextView.class);
        target.mPricemrpRight = Utils.findRequiredViewAsType(source, R.id.pricemrp_textview1, "field 'mPricemrpRight'", TextView.class);
        target.mPricespLeft = Utils.findRequiredViewAsType(source, R.id.pricesp_textview, "field 'mPricespLeft'", TextView.class);
        target.mPricespRight = Utils.findRequiredViewAsType(source, R.id.pricesp_textview1, "field 'mPricespRight'", TextView.class);
        target.mOfferLeft = Utils.findRequiredViewAsType(source, R.id.offer_textview, "field 'mOfferLeft'", TextView.class);
        target.mOfferRight = Utils.findRequiredViewAsType(source, R.id.offer_textview1, "field 'mOfferRight'", TextView.class);
        target.mProductNameLeft = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'mProductNameLeft'", TextView.class);
        target.mProductNameRight = Utils.findRequiredViewAsType(source, R.id.product_name1, "field 'mProductNameRight'", TextView.class);
        target.campaignLayout = Utils.findRequiredViewAsType(source, R.id.campaignLayout, "field 'campaignLayout'", RelativeLayout.class);
        target.secondCampaignLayout = Utils.findRequiredViewAsType(source, R.id.second_campaign_layout, "field 'secondCampaignLayout'", RelativeLayout.class);
        target.storeOffer = Utils.findRequiredViewAsType(source, R.id.storeOfferLayout, "field 'storeOffer'", RelativeLayout.class);
        target.myStoreLayout = Utils.findRequiredViewAsType(source, R.id.myStoreLayout, "field 'myStoreLayout'", RelativeLayout.class);
        // Only presence is checked for this one; unlike the other lookups, no type check or cast
        // is applied.
        target.viewRight = Utils.findRequiredView(source, R.id.visibility_item1_relativelayout, "field 'viewRight'");
        target.mCampaignimageRight = Utils.findRequiredViewAsType(source, R.id.campaign_image, "field 'mCampaignimageRight'", ImageView.class);
        target.mCampaignimageSecond = Utils.findRequiredViewAsType(source, R.id.campaign_image_second, "field 'mCampaignimageSecond'", ImageView.class);
        target.mStoreOfferLeft = Utils.findRequiredViewAsType(source, R.id.store_offer_left, "field 'mStoreOfferLeft'", ImageView.class);
        target.mStoreOfferRight = Utils.findRequiredViewAsType(source, R.id.storeoffer_right, "field 'mStoreOfferRight'", ImageView.class);
        target.mPriceTagLeft = Utils.findRequiredViewAsType(source, R.id.price_layout, "field 'mPriceTagLeft'", LinearLayout.class);
        target.mPriceTagRight = Utils.findRequiredViewAsType(source, R.id.price_layout_label, "field 'mPriceTagRight'", LinearLayout.class);
        target.myStoreLeft = Utils.findRequiredViewAsType(source, R.id.mystore_item1, "field 'myStoreLeft'", RelativeLayout.class);
        target.myStoreRight = Utils.findRequiredViewAsType(source, R.id.mystore_item2, "field 'myStoreRight'", RelativeLayout.class);
        target.videoCampaignLeft = Utils.findRequiredViewAsType(source, R.id.video_campaign, "field 'videoCampaignLeft'", RelativeLayout.class);
        target.videoCampaignUp = Utils.findRequiredViewAsType(source, R.id.video_campaignUp, "field 'videoCampaignUp'", RelativeLayout.class);
        target.videoCampaignFullScreen = Utils.findRequiredViewAsType(source, R.id.video_campaign_full_screen, "field 'videoCampaignFullScreen'", RelativeLayout.class);
        // The three video fields must be ScalableVideoView instances in the layout, because a view
        // of another class under these ids fails the type check.
        target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView1, "field 'videoView'", ScalableVideoView.class);
        target.campaignImageLeft1 = Utils.findRequiredViewAsType(source, R.id.campaignImageLeft1, "field 'campaignImageLeft1'", ImageView.class);
        target.videoViewUp = Utils.findRequiredViewAsType(source, R.id.videoViewUp, "field 'videoViewUp'", ScalableVideoView.class);
        target.videoViewFullScreen = Utils.findRequiredViewAsType(source, R.id.videoViewFullScreen, "field 'videoViewFullScreen'", ScalableVideoView.class);
        target.campaignImageBottom = Utils.findRequiredViewAsType(source, R.id.campaignImageBottom, "field 'campaignImageBottom'", ImageView.class);
        target.storeScreens = Utils.findRequiredViewAsType(source, R.id.store_screen, "field 'storeScreens'", ImageView.class);
        target.videoUpCam = Utils.findRequiredViewAsType(source, R.id.video_up_cam_liner, "field 'videoUpCam'", LinearLayout.class);
    }

    /**
     * Releases nothing, so the fields assigned by the constructor keep their view references after
     * this returns.
     */
    @Override
    public void unbind() {
    }
}
