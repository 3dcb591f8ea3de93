/*
 * Drives AdsManager on a plain Robolectric activity and records listener callbacks as strings in
 * one list, so a single assertion checks both which events fired and their order. The first test
 * initialises mediation, then shows a rewarded video, an interstitial and a rewarded video closed
 * early, idling the main looper between the first shows. The second test hides a banner and shows
 * another before the looper runs, then counts the banner container's children.
 */
package com.priletec.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private final List<String> events = new ArrayList<>();

    /**
     * One listener is reused for both rewarded shows, so any stray callback it receives shows up
     * in the list.
     */
    private final AdController.VideoAdListener videoListener = new AdController.VideoAdListener() {
        @Override
        public void onAdClosed(boolean rewarded) {
            events.add("closed rewarded=" + rewarded);
        }

        @Override
        public void onAdFailed(String error) {
            events.add("failed");
        }
    };

    @Test
    public void videoAdListenerHearsOnlyItsOwnShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = new AdsManager();
        // The mediation listener adds "init" on success, so a failed init appears as a different
        // entry in the final list.
        ads.init(activity, false, false, new AdController.MediationListener() {
            @Override
            public void onInitSucceed() {
                events.add("init");
            }

            @Override
            public void onFailed(String reason) {
                events.add("init failed");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // A rewarded video watched to the end is reported as rewarded.
        ads.showRewardVideo(activity, videoListener);
        shadowOf(Looper.getMainLooper()).idle();
        // An interstitial shown without a listener is not reported to the earlier one.
        ads.showInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // A rewarded video closed before its end is not rewarded.
        ads.showRewardVideo(activity, videoListener);
        // The close is called directly with no idle afterwards, so the unrewarded close must reach
        // the listener synchronously.
        ads.onRewardVideoClose();

        // Exactly one init and two closes in this order: the interstitial adds nothing, the
        // completed video is rewarded, the early close is not.
        assertEquals("[init, closed rewarded=true, closed rewarded=false]", events.toString());
    }

    @Test
    public void bannerShownRightAfterHideStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = new AdsManager();
        // Init is also accepted without a mediation listener.
        ads.init(activity, false, false, null);
        ads.showBanner(activity, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Switching banners: hide the shown one, then show a new one at once.
        ads.hideBanner();
        // Show follows hide with no idle between them; the single idle below runs whatever both
        // left queued.
        ads.showBanner(activity, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one banner is expected: the new one survives the earlier hide and does not end
        // up beside the old one.
        assertEquals(1, ads.bannerContainer.getChildCount());
    }
}
