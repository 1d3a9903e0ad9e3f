/*
 * Chooses a star-rating drawable for a store score given in hundredths. It picks the first
 * threshold the score reaches, so 470 maps to img_score_48, and anything below 401, including zero
 * or negative values, shows img_score_40.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.widget.ImageView;

import com.velsadex.slib.R;

public class SStoreScore {
    private static final String TAG = "SStoreScore";
    private static final boolean DEBUG = false;

    public static void show(ImageView imageView, int score) {
        if (imageView == null)
            return;

        int res;
        if (score >= 490) //4.9
            res = R.drawable.img_score_50;
        else if (score >= 465) //4.65
            res = R.drawable.img_score_48;
        else if (score >= 435) //4.35
            res = R.drawable.img_score_45;
        else if (score >= 401) //4.01
            res = R.drawable.img_score_42;
        else
            res = R.drawable.img_score_40;

        imageView.setImageResource(res);
    }

    private static void log(String msg) {
        if (!DEBUG)
            return;
        Log.i(TAG, msg);
    }
}
