package com.elraria.panhui.pos;

/**
 * Spells a whole number in English words, lower case, single spaces, no "and" and no hyphens:
 * 1234 becomes "one thousand two hundred thirty four".
 */
public class NumberToWords {

    private static final String[] UNITS = {
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};

    private static final String[] TENS = {
            "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};

    private static final String[] SCALES = {
            "", "thousand", "million", "billion", "trillion", "quadrillion", "quintillion"};

    public static String convert(long n) {
        if (n == 0) {
            return "zero";
        }
        String words = "";
        int scale = 0;
        // Groups of three digits are taken from the right. The remainder keeps the sign of n, so
        // a negative n is never negated and Long.MIN_VALUE does not overflow.
        long rest = n;
        while (rest != 0) {
            int group = (int) Math.abs(rest % 1000);
            rest /= 1000;
            if (group > 0) {
                String groupWords = groupToWords(group);
                if (scale > 0) {
                    groupWords += " " + SCALES[scale];
                }
                words = words.length() > 0 ? groupWords + " " + words : groupWords;
            }
            scale++;
        }
        return n < 0 ? "minus " + words : words;
    }

    // 1 to 999
    private static String groupToWords(int group) {
        String words = "";
        int hundreds = group / 100;
        int below100 = group % 100;
        if (hundreds > 0) {
            words = UNITS[hundreds] + " hundred";
        }
        if (below100 > 0) {
            String tail;
            if (below100 < 20) {
                tail = UNITS[below100];
            } else {
                tail = TENS[below100 / 10];
                if (below100 % 10 > 0) {
                    tail += " " + UNITS[below100 % 10];
                }
            }
            words = words.length() > 0 ? words + " " + tail : tail;
        }
        return words;
    }
}
