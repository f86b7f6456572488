// Stand-in for Google Mobile Ads (com.google.android.gms.ads): every load fills at once with a blank ad;
// showing one reports it shown, earns the reward of a rewarded ad and reports it dismissed, so the app's own
// ad and reward logic runs end to end. Written from the app's calls only.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper())
                    .post(() -> listener.onInitializationComplete(new InitializationStatus() { }));
        }
    }
}
