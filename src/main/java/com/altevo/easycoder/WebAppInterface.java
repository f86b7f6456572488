package com.altevo.easycoder;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The Java bridge added to the WebViews as "Android". The editor pages call Android.setCode(text)
 * at load and on every change, so getCode() can hand the current editor text to Java at once;
 * document pages call Android.setDone() when the reader reaches the end. The methods run on the
 * WebView's JavaBridge thread, so the shared fields are volatile.
 */
public class WebAppInterface {
    Context mContext;
    private volatile String code = "";
    public volatile String userID;
    public volatile boolean done;

    public WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Keeps the editor text. A missing value from the page is kept as "".
     */
    @JavascriptInterface
    public void setCode(String code) {
        this.code = (code == null) ? "" : code;
    }

    /**
     * The document has been read to its end.
     */
    @JavascriptInterface
    public void setDone() {
        done = true;
    }

    /**
     * Returns the last editor text the page sent, or "" before any arrived.
     */
    public String getCode() {
        return code;
    }
}
