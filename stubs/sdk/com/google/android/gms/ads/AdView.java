// Stand-in for Google Mobile Ads (com.google.android.gms.ads): every load fills at once with a blank ad;
// showing one reports it shown, earns the reward of a rewarded ad and reports it dismissed, so the app's own
// ad and reward logic runs end to end. Written from the app's calls only.
// The banner is a plain empty view; a load always succeeds.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    // The listener set when the blank ad arrives (posted to the main looper) hears of it.
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
