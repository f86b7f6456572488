package com.altevo.easycoder;

import android.graphics.drawable.Drawable;

/**
 * One card of the home activity feed: either a text (tip, reminder, joke), an image, or a special
 * announcement.
 */
public class ActivityFeedItem {
    String text;
    Drawable image;
    // Heading of an announcement card; an empty one shows the default heading.
    String title;
    boolean isAnnouncement;

    public ActivityFeedItem(String text) {
        this.text = text;
    }

    public ActivityFeedItem(Drawable image) {
        this.image = image;
    }

    /**
     * The two-argument form marks the special announcement card.
     */
    public ActivityFeedItem(String text, String title) {
        this.text = text;
        this.title = title;
        this.isAnnouncement = true;
    }
}
