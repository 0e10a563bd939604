/*
 * Robolectric tests for interstitial ads and the remove-ads flow. An interstitial is requested by
 * a local SHOW_AD broadcast; it appears at most once a minute, never while the activity is paused,
 * and never after ads are removed, by purchase or by a rewarded video. The ad helper advances the
 * looper clock before it broadcasts and then returns the latest dialog of any kind. Getting back
 * the same dialog as before therefore means no new ad appeared.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.billingclient.api.BillingClient;
import com.cyvevia.speedometertm.utils.AppManager;
import com.google.android.gms.ads.rewarded.RewardedAd;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

// Instrumented so the app's System.currentTimeMillis() follows the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyvevia.speedometertm")
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        // Singletons are reset so AppManager flags such as isAdsRemoved do not carry over between
        // tests.
        TestSupport.resetSingletons();
    }

    private static Dialog ad(Activity a, int seconds) {
        // The clock moves first so the app's time check sees the elapsed seconds when the
        // broadcast arrives.
        idleMainLooper(seconds, SECONDS);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idleMainLooper();
        return getLatestDialog();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted before the test asserts.
        idleMainLooper();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.txtRemoveAdsStatus)).getText().toString();
    }

    @Test
    public void interstitialAtMostOncePerMinuteWhileVisibleUnlessRemoved() {
        // Location is granted before setup so the activity launches with those permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNull(ad(a, 50));
        // 50 + 11 = 61 seconds have passed, so the tab click below is the first chance to show an
        // interstitial.
        idleMainLooper(11, SECONDS);
        click(a, R.id.btnTabCompass);
        Dialog first = getLatestDialog();
        assertTrue(first.isShowing());
        // A broadcast right after the first ad yields no new dialog: less than a minute has
        // passed.
        assertSame(first, ad(a, 0));
        first.dismiss();
        // After another 61 seconds, a fresh dialog appears.
        Dialog second = ad(a, 61);
        assertNotSame(first, second);
        second.dismiss();
        c.pause();
        // While paused, 61 more seconds still bring no ad.
        assertSame(second, ad(a, 61));
        c.resume();
        AppManager.getInstance().isAdsRemoved = true;
        // After resume, the last ad is 61 seconds old, so an ad would be due; the removed flag
        // alone keeps it from showing.
        assertSame(second, ad(a, 0));
    }

    @Test
    public void unpaidNoVideoBackThenPurchaseRemovesAds() {
        MainActivity a = TestSupport.launchMain();
        View button = a.findViewById(R.id.btnRemoveAds), ra = a.findViewById(R.id.fragContainerRA);
        click(a, R.id.btnRemoveAds);
        assertNotNull(ra.findViewById(R.id.btnBuy));
        // The SKU is not yet purchasable, so buying fails, the status says so, and the button
        // stays.
        click(a, R.id.btnBuy);
        assertEquals("Nothing was bought.", status(a));
        assertTrue(button.isShown());
        assertFalse(AppManager.getInstance().isAdsRemoved);
        click(a, R.id.btnWatchVideo);
        assertEquals("No video is available right now.", status(a));
        // Back closes the remove-ads fragment, so its buy button is gone from the container.
        a.onBackPressed();
        idleMainLooper();
        assertNull(ra.findViewById(R.id.btnBuy));
        // Once the SKU is purchasable, a purchase hides the remove-ads button and sets the flag,
        // and no interstitial follows even after 61 seconds.
        BillingClient.setPurchasableForTest(RemoveAdsFragment.SKU);
        click(a, R.id.btnRemoveAds);
        click(a, R.id.btnBuy);
        assertFalse(button.isShown());
        assertTrue(AppManager.getInstance().isAdsRemoved);
        assertNull(ad(a, 61));
    }

    @Test
    public void rewardedVideoRemovesAds() {
        // A rewarded ad is marked available before launch so Watch Video can show one.
        RewardedAd.setAvailableForTest(true);
        MainActivity a = TestSupport.launchMain();
        click(a, R.id.btnRemoveAds);
        click(a, R.id.btnWatchVideo);
        Dialog video = getLatestDialog();
        // Dismissing the video grants the reward: the button hides and the rewarded-video removal
        // flag is set.
        video.dismiss();
        assertFalse(a.findViewById(R.id.btnRemoveAds).isShown());
        assertTrue(AppManager.getInstance().isAdsRemovedWithRewardedVideo());
        // Getting the video dialog back after 61 seconds means no interstitial was shown.
        assertSame(video, ad(a, 61));
    }
}
