/*
 * Returns one of a fixed set of tips and quotes, picked uniformly at random on each call, with no
 * state kept between calls.
 */
package com.altevo.easycoder;

/**
 * Short programming tips and quotes shown as cards in the home activity feed.
 */
public class Tips {

    /**
     * Entries may be added or removed freely because the pick scales with the array length, but
     * the array must stay non-empty or the index 0 lookup throws.
     */
    private static final String[] quotes = {
            "Tip: Give your variables meaningful names. total_price says more than tp.",
            "Tip: Read the error message from the bottom up. The last line tells you what went wrong, the lines above tell you where.",
            "Tip: Use print() to check the value of a variable when your program does not behave as expected.",
            "Tip: In Python, indentation is part of the code. Keep it consistent, 4 spaces per level.",
            "Tip: Break a big problem into small functions. Each function should do one thing well.",
            "Tip: Test your program with unusual input too: an empty string, zero, or a negative number.",
            "Tip: Comments should explain why the code does something, the code itself shows what it does.",
            "\"First, solve the problem. Then, write the code.\"\n\n- John Johnson",
            "\"Any fool can write code that a computer can understand. Good programmers write code that humans can understand.\"\n\n- Martin Fowler",
            "\"Programs must be written for people to read, and only incidentally for machines to execute.\"\n\n- Harold Abelson",
            "\"Simple is better than complex.\"\n\n- The Zen of Python",
            "\"The best way to learn to code is to code.\" A few minutes of practice every day adds up quickly."
    };

    /**
     * Returns a random tip or quote from the list.
     */
    public static String getQuote() {
        // Math.random() lies in [0, 1), so with 12 entries the product lies in [0, 12) and the
        // cast truncates it to an index from 0 to 11, never the length itself.
        return quotes[(int) (Math.random() * quotes.length)];
    }
}
