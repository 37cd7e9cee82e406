/*
 * Checks NumberToWords.convert on pairs of a long and its spelling, covering teens, tens,
 * hundreds, empty groups, negatives and both ends of the long range.
 */
package com.elraria.panhui.pos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberToWordsTest {

    @Test
    public void spellsEachPartOfANumber() {
        String max = "nine quintillion two hundred twenty three quadrillion three hundred seventy two trillion"
                + " thirty six billion eight hundred fifty four million seven hundred seventy five thousand";
        // The words use no hyphens and no and, and a group of zeros is left out, so 20013 is
        // twenty thousand thirteen and 1000001 is one million one.
        long[] numbers = {0, 7, 13, 19, 20, 40, 58, 100, 105, 999, 1000, 1234, 20013, 110000, 1000001, 2000000,
                -15, Long.MAX_VALUE, Long.MIN_VALUE};
        // Long.MIN_VALUE has no positive long of the same size, yet it is spelled with minus and
        // ends in eight hundred eight, one more than Long.MAX_VALUE.
        String[] words = {"zero", "seven", "thirteen", "nineteen", "twenty", "forty", "fifty eight", "one hundred",
                "one hundred five", "nine hundred ninety nine", "one thousand", "one thousand two hundred thirty four",
                "twenty thousand thirteen", "one hundred ten thousand", "one million one", "two million",
                "minus fifteen", max + " eight hundred seven", "minus " + max + " eight hundred eight"};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(words[i], NumberToWords.convert(numbers[i]));
        }
    }
}
