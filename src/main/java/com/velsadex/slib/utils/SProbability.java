/*
 * Picks a list index at random with chance in proportion to its weight, and makes percent-style
 * yes/no draws; both use one shared static Random.
 */
package com.velsadex.slib.utils;

import java.util.List;
import java.util.Random;

/**
 * Weighted random choice: elect() returns index i with probability weights[i] / sum(weights).
 */
public class SProbability {
    private static final Random sRandom = new Random();

    private final List<Integer> mWeights;

    public SProbability(List<Integer> weights) {
        mWeights = weights;
    }

    /**
     * An empty list or a zero sum gives 0.
     */
    public int elect() {
        int sum = 0;
        for (int w : mWeights) {
            sum += w;
        }
        if (sum <= 0) {
            return 0;
        }

        // r falls in [0, sum) and each weight takes its share of that range in order: with weights
        // 2, 3, 5 and r = 4, 4 - 2 = 2, then 2 - 3 = -1, so index 1 is returned.
        int r = sRandom.nextInt(sum);
        for (int i = 0; i < mWeights.size(); i++) {
            r -= mWeights.get(i);
            if (r < 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * True with a chance of percent in 100.
     */
    public static boolean hit(int percent) {
        // nextInt(100) gives 0 to 99, so a percent of 0 or less never hits and 100 or more always
        // hits.
        return sRandom.nextInt(100) < percent;
    }
}
