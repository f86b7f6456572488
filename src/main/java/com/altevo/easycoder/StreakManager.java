package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Counts the consecutive days on which the lessons were opened, in the "streakManager"
 * preferences. Opening them again on the same day changes nothing, the next day adds one, and a
 * missed day starts the count again at 1. Every STREAK_MILESTONE days in a row earn a credit reward.
 */
public class StreakManager {
    private final String TAG = "StreakManager";
    static final int STREAK_MILESTONE = 7;
    static final int STREAK_REWARD = 10;

    private final String userID;
    SharedPreferences sharedPref;
    int streak;
    long lastDay;

    public StreakManager(String userID, Context context) {
        this.userID = userID;
        sharedPref = context.getSharedPreferences("streakManager", Context.MODE_PRIVATE);
        streak = sharedPref.getInt("streak", 0);
        // Local day number of the last day of use; -1 when never used.
        lastDay = sharedPref.getLong("lastDay", -1);
    }

    /**
     * Records today's use and, when the streak reaches a milestone, grants the reward credits and
     * tells the user. Called with the application context, so the message is a Toast.
     */
    public void checkReward(Context context) {
        long today = getToday();
        if (lastDay == today) return;

        if (lastDay == today - 1) streak++;
        else streak = 1;
        lastDay = today;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("streak", streak);
        editor.putLong("lastDay", lastDay);
        editor.commit();
        Log.d(TAG, "streak: " + streak);

        // The reward is added by the backend to this user's credits, so it needs a user.
        if (streak % STREAK_MILESTONE == 0 && userID != null) {
            new CreditManager(userID, context.getApplicationContext()).applyCreditReward(STREAK_REWARD);
            Toast.makeText(context, "\uD83D\uDD25 " + streak + " day streak! You earned " + STREAK_REWARD
                    + " bonus credits. Keep it up!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current streak: 0 once a whole day has been missed since the last use.
     */
    public int getStreak() {
        if (lastDay < getToday() - 1) return 0;
        return streak;
    }

    /**
     * The number of the current day in the device's time zone (days since 1 January 1970).
     */
    private long getToday() {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        return (now + calendar.getTimeZone().getOffset(now)) / (24 * 60 * 60 * 1000);
    }
}
