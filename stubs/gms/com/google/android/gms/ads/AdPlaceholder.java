// Not a Google Mobile Ads class: the plain full-screen dialog the interstitial and rewarded stand-ins show.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a full-screen dialog with a Close button instead of an ad; unlike the Google Mobile Ads
 * SDK, it never reports onAdFailedToShowFullScreenContent.
 */
public final class AdPlaceholder {
    private AdPlaceholder() {
    }

    public static void show(Activity activity, FullScreenContentCallback callback, Runnable onShown) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF37474F);
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setTextColor(Color.WHITE);
        text.setTextSize(32);
        layout.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnShowListener(d -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (onShown != null) {
                onShown.run();
            }
        });
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
    }
}
