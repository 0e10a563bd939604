/*
 * Lets the user remove ads by buying the remove_ads in-app product or by watching a rewarded
 * video. A BillingClient is connected in onCreate and disconnected in onDestroy. The buy button
 * starts the billing flow, and the outcome comes back through onPurchasesUpdated. The video button
 * loads a rewarded ad and shows it as soon as it loads. Both paths record the result in
 * AppManager, notify the listener given to getInstance and show a status line.
 */
package com.cyvevia.speedometertm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cyvevia.speedometertm.utils.AppManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

/**
 * Implements PurchasesUpdatedListener so the billing client reports purchase results straight to
 * onPurchasesUpdated.
 */
public class RemoveAdsFragment extends Fragment implements PurchasesUpdatedListener {
    /**
     * Product id used both to launch the purchase and to recognise it among the returned
     * purchases.
     */
    public static final String SKU = "remove_ads";

    /**
     * Callback used to tell the host that ads should be hidden, either permanently or for the
     * rewarded period.
     */
    public interface OnAdsRemovedListener {
        void onAdsRemoved();
    }

    private OnAdsRemovedListener listener;
    private BillingClient billingClient;
    private TextView txtStatus;

    /**
     * The listener is set only here, so the fragment must be built through this method rather than
     * the plain constructor.
     */
    public static RemoveAdsFragment getInstance(OnAdsRemovedListener listener) {
        RemoveAdsFragment fragment = new RemoveAdsFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending purchases must be enabled before the client can be built; the listener routes
        // purchase results to this fragment.
        billingClient = BillingClient.newBuilder(requireContext()).setListener(this).enablePendingPurchases().build();
        // The setup callbacks are empty, so no readiness or reconnection handling is done here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remove_ads, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtStatus = view.findViewById(R.id.txtRemoveAdsStatus);
        // Starts the purchase flow for the one-time in-app product; the outcome arrives
        // asynchronously in onPurchasesUpdated.
        view.findViewById(R.id.btnBuy).setOnClickListener(v -> billingClient.launchBillingFlow(requireActivity(),
                BillingFlowParams.newBuilder().setSku(SKU).setType(BillingClient.SkuType.INAPP).build()));
        view.findViewById(R.id.btnWatchVideo).setOnClickListener(v -> loadVideo());
        view.findViewById(R.id.btnClose).setOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with startConnection in onCreate so the billing service connection does not
        // outlive the fragment.
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK response with a non-null list is examined; cancellations and errors fall
        // through to the failure status.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // The first matching purchase sets the flag, persists it, notifies the host and
                // returns, so the failure status below is skipped.
                if (SKU.equals(purchase.getSku())) {
                    AppManager.getInstance().isAdsRemoved = true;
                    AppManager.getInstance().save();
                    listener.onAdsRemoved();
                    setStatus("Ads removed.");
                    return;
                }
            }
        }
        // Reached on any non-OK code, a null list, or a list without the remove_ads product.
        setStatus("Nothing was bought.");
    }

    private void loadVideo() {
        // The ad is shown immediately on load; the ad unit id comes from string resources.
        RewardedAd.load(requireContext(), getString(R.string.ad_unit_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                rewardedAd.show(getActivity(), rewardItem -> {
                    // Stores the reward time, which AppManager's isAdsRemovedWithRewardedVideo
                    // treats as ad-free for 24 hours.
                    AppManager.getInstance().setRewardedVideoWatched();
                    listener.onAdsRemoved();
                    setStatus("Ads removed for 24 hours.");
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                setStatus("No video is available right now.");
            }
        });
    }

    private void setStatus(String text) {
        txtStatus.setText(text);
    }
}
