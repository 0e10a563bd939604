// Stand-in for Google Play Billing: it always answers that nothing was bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static String purchasableSku;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: purchases of this sku succeed (null: none do). */
    public static void setPurchasableForTest(String sku) {
        purchasableSku = sku;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK even when not connected, where Play Billing reports the service as disconnected.
     * The purchase outcome arrives later through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        handler.post(() -> {
            if (sku != null && sku.equals(purchasableSku)) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                        Collections.singletonList(new Purchase(sku)));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Nothing was bought"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, while Play Billing's build throws when the listener is
         * missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
