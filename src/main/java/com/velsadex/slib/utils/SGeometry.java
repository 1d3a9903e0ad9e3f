/*
 * Planar helpers over PointF: a Euclidean distance that returns 0 when either point is null, and
 * the polar angle of a point about a center, normalized to the range [0, 2π).
 */
package com.velsadex.slib.utils;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.hypot;

import android.graphics.PointF;
import android.util.Log;

public class SGeometry {
    private static final String TAG = "SGeometry";
    private static final boolean DEBUG = false;

    public static double distance(PointF p1, PointF p2) {
        if (p1 == null || p2 == null) {
            return 0;
        }

        return hypot(p2.x - p1.x, p2.y - p1.y);
    }

    // 0 ~ PI, PI ~ 2*PI
    public static double radian(PointF center, PointF point) {
        double ret;

        // The vertical case is handled before the atan division, where the divisor would be zero;
        // a point equal to the center returns 0.5π.
        if (point.x == center.x) {
            if (center.y > point.y) {
                return 1.5 * PI;
            } else {
                return 0.5 * PI;
            }
        }

        ret = atan((point.y - center.y)/(point.x - center.x));
        // atan only covers (−π/2, π/2), so points left of the center add π and negative results
        // add 2π: (1, −1) gives −π/4 and then 7π/4, while (−1, −1) gives π/4 + π = 5π/4.
        if (center.x > point.x) {
            ret += PI;
        }

        if (ret < 0) {
            ret += 2*PI;
        }
        return ret;
    }

    public static double radian(PointF point) {
        return radian(new PointF(0, 0), point);
    }

    private static void log(String str) {
        if (DEBUG) {
            Log.i(TAG, "[SYS] " + str);
        }
    }
}
