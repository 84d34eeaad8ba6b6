/*
 * Orders the strings taken from each object's toString so that digit runs compare by numeric size
 * rather than character by character. compare walks both strings in step, skipping spaces and
 * zeros, hands aligned digit runs to compareDigitRuns, and otherwise compares single characters by
 * char value.
 */
package com.sybelia.sailwearlibrary;

import java.util.Comparator;

/**
 * A Comparator that orders data
 * in a natural order (ie, numbers are treated as numbers:
 * A1, A2, A10, A11.). It does nothing smart with Roman numerals.
 * This is simply based on matching between numbers.
 * This comparator is case sensitive.
 */

public class NaturalOrderComparator implements Comparator {


    /**
     * Returns char 0 past the end, and both methods use that value as the end marker.
     */
    static char charOrNul(String input, int pos) {
        if (pos >= input.length()) {
            return (char)0;
        } else {
            return input.charAt(pos);
        }
    }

    /**
     * Scans both runs in step: the first unequal digit sets diff, but length decides first, so the
     * longer run wins outright. For example, "2" against "10" sets diff to 1 at 2>1, but then A
     * ends while B still has '0', giving -1, so A2 sorts before A10.
     */
    int compareDigitRuns(String A, String B) {
        int a = 0, b = 0;

        int diff = 0;

        char ca;
        char cb;

        while (true) {
            ca = charOrNul(A, a);
            cb = charOrNul(B, b);

            if (Character.isDigit(ca) || Character.isDigit(cb)) {
                if (Character.isDigit(ca)) {
                    if (Character.isDigit(cb)) {
                        if (ca < cb) {
                            if (diff == 0) diff = -1;
                        }
                        else if (ca > cb) {
                            if (diff == 0) diff = 1;
                        }
                        else if (ca == 0 && cb == 0) { // end of run
                            return diff;
                        }
                    }
                    else { // A has a number and B does not
                        return 1;
                    }
                }
                else { // B has a number and A does not
                    return -1;
                }
            }
            else { // both runs end together, so the first differing digit decides
                return diff;
            }
            a++;
            b++;
        }
    }


    public int compare(Object o1, Object o2) {
        String A = o1.toString();
        String B = o2.toString();

        int a = 0;
        int b = 0;

        // za and zb are reset on every pass, so the final tie-break sees only the zeros skipped
        // after the last compared character; "a0" against "a" gives 1.
        int za = 0, zb = 0; // number zeros

        char ca, cb;


        while (true) {
            za = 0;
            ca = charOrNul(A, a);
            while (Character.isSpaceChar(ca) || (ca == '0')) {
                if (ca == '0') {
                    za++;
                } else {
                    // Only count the number of zeroes leading the last number compared
                    za = 0;
                }
                ca = charOrNul(A, ++a);
            }

            zb = 0;
            cb = charOrNul(B, b);
            while (Character.isSpaceChar(cb) || (cb == '0')) {
                if (cb == '0') {
                    zb++;
                } else {
                    // Only count the number of zeroes leading the last number compared
                    zb = 0;
                }
                cb = charOrNul(B, ++b);
            }

            // Process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                long bias;
                if ((bias = compareDigitRuns(A.substring(a), B.substring(b))) != 0) {
                    return (int)bias;
                }
            }

            // Both strings ended together with every compared character equal.
            if (ca == 0 && cb == 0) {
                // The strings compare the same.
                // To make it a total ordering based on content we'll compare zeros,
                // for the leading numbers in the strings being compared.
                return za - zb;
            } else if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            a++;
            b++;
        }
    }
}
