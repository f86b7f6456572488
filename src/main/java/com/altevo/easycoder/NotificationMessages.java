/*
 * Picks one push-notification text at random from a fixed set plus optional personalised lines.
 * The shared static list is refilled on each call. Two streak lines are added only when the streak
 * is above one, and two topic lines only when the topic is non-empty. The chance of any one
 * message being picked therefore depends on which extras apply.
 */
package com.altevo.easycoder;

import java.util.ArrayList;

public class NotificationMessages {
    static ArrayList<String> msgs = new ArrayList<>();

    public static String getMessage(String userName, String languageTopic, int streakCount){
        // Rebuild the list on every call so messages from earlier calls don't pile up
        msgs.clear();
        msgs.add("Expand your coding skills with Easy Coder's interactive tutorials!");
        msgs.add("Learn coding and open doors to high-paying job opportunities. \uD83D\uDCBC\uD83D\uDCB0");
        msgs.add("Psst! Rumour has it that Easy Coder can teach you how to code with one hand while eating pizza with the other. \uD83C\uDF55\uD83D\uDE04 Don't believe us? Open the app and see for yourself!");
        msgs.add("Calling all future tech moguls! Discover how coding skills can lead to lucrative career opportunities. Open Easy Coder and unlock your earning potential.");
        msgs.add("Enhance your problem-solving abilities with Easy Coder's interactive exercises. \uD83E\uDDE0");
        msgs.add("Exciting project ideas await! Open Easy Coder for inspiration. \uD83D\uDCA1");
        msgs.add("Coding tip of the day: Remember to stay hydrated while coding. Easy Coder app now has a built-in water dispenser feature. Just kidding, but seriously, drink water! \uD83D\uDCA6\uD83D\uDE04");
        msgs.add("Practice makes perfect! Keep coding with code challenges.");
        msgs.add("Unlock the world of possibilities through coding with Easy Coder.");
        msgs.add("Hey "+userName+"! Don't just dream it, code it! ");
        msgs.add("Becoming an expert coder takes practice. \uD83D\uDCAA");
        msgs.add("Learning to code is learning to create and innovate. \uD83D\uDCA1");
        msgs.add("We’ve not seen you in a short while. Have you got a side app or something? \uD83E\uDD14\uD83D\uDCF1");
        msgs.add("You have some unused credits waiting to be used.");

        // There are 14 base messages, so a streak of 5 makes 16 entries, and a non-empty topic
        // adds two more for 18.
        if(streakCount>1){
            msgs.add("Hey "+userName+"! Don’t lose your "+streakCount+" day streak. Come back to maintain your streak. \uD83D\uDD25");
            msgs.add("Your "+streakCount+" day streak is about to end. \uD83D\uDE1F Hurry! Come back to maintain your streak. \uD83D\uDD25");
        }

        if(!languageTopic.isEmpty()){
            msgs.add(userName+", are you ready to explore "+languageTopic+"? Explore Easy Coder's comprehensive guide.");
            msgs.add("Discover the power of "+languageTopic+" in programming. \uD83D\uDCBB");
        }

        // Math.random() is below 1, so the product floors to an index from 0 to size-1; e.g. 0 to
        // 13 when only the base messages are present.
        int randomIndex = (int) (Math.random()*msgs.size());
        return msgs.get(randomIndex);


    }
}
