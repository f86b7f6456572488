/*
 * Builds a feed of two entries once, in the constructor, from a single random draw shared by both
 * slots. Each slot becomes a quote from Tips, a programming joke, or, for the second slot only, a
 * reminder of low credits. The pool of jokes grows with the "lastModule" progress value read from
 * the shared preferences. getFeedList hands back the same list field that the constructor filled.
 */
package com.altevo.easycoder;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ActivityFeedManager{
    ArrayList<ActivityFeedItem> feedList = new ArrayList<>();
    int creditsRemaining;
    int randomNum;
    String codeLanguage;
    String username;
    String objective;
    SharedPreferences sharedPref;

    ActivityFeedManager(String username, String objective, SharedPreferences sharedPref, int creditsRemaining){
        // Math.random() is in [0,1), so randomNum is 0, 1, 2 or 3. It is drawn once and read by
        // both builders: for example, 3 gives a joke in the first slot, and the second slot then
        // falls to the credit or quote rule.
        randomNum = (int) (Math.random() * 4);
        codeLanguage = "python";
        this.username = username;
        this.objective = objective;
        this.sharedPref = sharedPref;
        this.creditsRemaining = creditsRemaining;
        // Both builders read fields assigned above, so these calls must stay after the
        // assignments.
        feedList.add(createFirstItem());
        feedList.add(createSecondItem());
    }

    public ArrayList<ActivityFeedItem> getFeedList() {
        return feedList;
    }

    public ActivityFeedItem createFirstItem(){
        if(randomNum == 1){
            return new ActivityFeedItem(Tips.getQuote());
        }
        else if(randomNum == 3){
            return getProgramJoke();
        }
        else {
            return new ActivityFeedItem(Tips.getQuote());
        }

    }

    public ActivityFeedItem createSecondItem(){
        if(randomNum == 2){
            return getProgramJoke();
        }
        else if( creditsRemaining < 15 && creditsRemaining > 0){
            return new ActivityFeedItem(username + " you have " + creditsRemaining + " credits. \n\nTo increase the number of the credits you get daily, please upgrade.");

        }
        else{
            return new ActivityFeedItem(Tips.getQuote());
        }
    }

    public ActivityFeedItem getProgramJoke(){
        ArrayList<Object[]> list = new ArrayList<>();

        // -1 when unset, which passes no module threshold and leaves only the five general
        // entries.
        int lastModule = sharedPref.getInt("lastModule", -1);

        if(codeLanguage.equals("python")){
            if(lastModule >= 4) list.add(new Object[] {"text", "Real programmers count from 0."});
            if(lastModule >= 9) list.add(new Object[] {"text", "I don't see women as OBJECTS \nI consider each to be a CLASS of her own"});
        }

        else if (codeLanguage.equals("java")) {
            if(lastModule >= 6){
                list.add(new Object[] {"text", "[\"hip\",\"hip\"]\n\n(hip hip array!)"});
                list.add(new Object[] {"text", "Real programmers count from 0."});
            }
            if(lastModule >= 9) list.add(new Object[] {"text", "I don't see women as OBJECTS \nI consider each to be a CLASS of her own"});
            if(lastModule >= 10) list.add(new Object[] {"text", "Q: “Whats the object-oriented way to become wealthy?”\n\nA: Inheritance"});
        }

        // These five entries are always added, so the list is never empty and the index below is
        // always valid.
        list.add(new Object[] {"text", "Software developers like to solve problems. If there are no problems handily available, they will create their own problems."});
        list.add(new Object[] {"text", "Q: how many programmers does it take to change a light bulb?\n\nA: none, that’s a hardware problem"});
        list.add(new Object[] {"text", "There are 10 kinds of people in the world: Those that know binary & those that don’t"});
        list.add(new Object[] {"text", "ALGORITHM (noun.)\n\nWord used by programmers when...\nthey don't want to explain what they did"});
        list.add(new Object[] {"text", "HARDWARE (noun.)\n\nThe part of a computer that you can kick"});

        // The index falls in 0 to size-1; for example, lastModule 4 under python gives 6 entries
        // and an index from 0 to 5.
        int index = (int) (Math.random() * list.size());

        // Each entry pairs a kind tag with a payload: "text" payloads become text items, and any
        // other tag has its payload cast to Drawable.
        if(list.get(index)[0].equals("text")) return new ActivityFeedItem((String) list.get(index)[1]);
        else return new ActivityFeedItem((Drawable) list.get(index)[1]);

    }

}
