// Stand-in for Google Mobile Ads (com.google.android.gms.ads): every load fills at once with a blank ad;
// showing one reports it shown, earns the reward of a rewarded ad and reports it dismissed, so the app's own
// ad and reward logic runs end to end. Written from the app's calls only.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
