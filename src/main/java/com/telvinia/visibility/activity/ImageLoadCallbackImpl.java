/*
 * Picasso callback for AdRotator.showImage. On a successful load it flips the activity's
 * ViewFlipper between page 0 and page 6 and slides in the layout of the page it switched to.
 */
package com.telvinia.visibility.activity;

import com.squareup.picasso.Callback;

public class ImageLoadCallbackImpl implements Callback {
    @Override
    public void onSuccess() {
        if(VisibilityActivity.getFlipper(rotator.activity).getDisplayedChild() == PAGE_DEFAULT){
            VisibilityActivity.switchFlipperChild(rotator.activity,PAGE_DEFAULT_SECOND_CAMPAIGN);
            rotator.animateIn(rotator.activity.secondCampaignLayout, true);
        } else{
            VisibilityActivity.switchFlipperChild(rotator.activity,PAGE_DEFAULT);
            rotator.animateIn(rotator.activity.campaignLayout, true);
        }
    }

    /**
     * A failed load leaves the current page in place.
     */
    @Override
    public void onError() {
    }

    private static final int PAGE_DEFAULT = 0;
    private static final int PAGE_DEFAULT_SECOND_CAMPAIGN = 6;

    private final AdRotator rotator;
    public ImageLoadCallbackImpl(AdRotator rotator) {
            this.rotator = rotator;
        }

}
