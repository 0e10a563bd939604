// Stand-in for Google Mobile Ads' RewardedAd: has no video to show unless a test's own call makes one available.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdPlaceholder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static boolean availableForTest;
    private FullScreenContentCallback callback;

    private RewardedAd() {
    }

    public static void setAvailableForTest(boolean available) {
        availableForTest = available;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        boolean available = availableForTest;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (available) {
                loadCallback.onAdLoaded(new RewardedAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No ad to show.", "com.google.android.gms.ads"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Grants the reward as soon as the placeholder appears, while Google Mobile Ads grants it
        // only after enough of the video has been watched.
        AdPlaceholder.show(activity, callback, () -> listener.onUserEarnedReward(new RewardItem("reward", 1)));
    }
}
