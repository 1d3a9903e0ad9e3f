/*
 * Draws one of four arrow shapes from a start point to an end point on a Canvas. Each shape is a
 * table of design-space vertices with the tip as entry 0, turned once into polar entries of length
 * and angle. drawArrow scales those entries so the tip length equals the from–to distance, and
 * setPath rotates them and widens the outline by the square root of that scale before building a
 * Path. The pin shape has a circle head and a separate rectangular tail. Both Paths and the
 * control point are static; each call overwrites them, then draws them once per paint.
 */
package com.velsadex.slib.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.velsadex.slib.utils.SGeometry;

public class SArrows {
    private static final String TAG = "SArrows";
    private static final boolean DEBUG = false;

    public static final int ARROW_ID_CHIC = 0;
    public static final int ARROW_ID_THICK = 1;
    public static final int ARROW_ID_THIN = 2;
    public static final int ARROW_ID_PIN = 3;
    public static final int ARROW_ID_MAX = 4;

    private static final float PATH_TYPE_ARC_CIRCLE = -1.0f;

    /**
     * Chic outline: the tip at (0, 625), two barbs, then a narrow shaft down to a rounded base
     * around the origin; entry 0 must stay the tip because drawArrow scales by its length.
     */
    private static final PointF[] VERTS_CHIC = {
            new PointF(0.0f, 625.0f),
            new PointF(98.0f, 464.0f),
            new PointF(33.0f, 477.0f),
            new PointF(10.0f, 0.0f),
            new PointF(10.0f, -10.0f),
            new PointF(0.0f, -10.0f),
            new PointF(-10.0f, -10.0f),
            new PointF(-10.0f, 0.0f),
            new PointF(-33.0f, 477.0f),
            new PointF(-98.0f, 464.0f)
    };

    /**
     * Entries 4 and 6 get a negated length, so setPath uses the corners (10, -10) and (-10, -10)
     * as quadratic control points and rounds the base between (10, 0), (0, -10) and (-10, 0).
     */
    private static final PointF[] VECTORS_CHIC = {
            new PointF(VERTS_CHIC[0].length(), (float) SGeometry.radian(VERTS_CHIC[0])),
            new PointF(VERTS_CHIC[1].length(), (float) SGeometry.radian(VERTS_CHIC[1])),
            new PointF(VERTS_CHIC[2].length(), (float) SGeometry.radian(VERTS_CHIC[2])),
            new PointF(VERTS_CHIC[3].length(), (float) SGeometry.radian(VERTS_CHIC[3])),
            new PointF(-VERTS_CHIC[4].length(), (float) SGeometry.radian(VERTS_CHIC[4])),
            new PointF(VERTS_CHIC[5].length(), (float) SGeometry.radian(VERTS_CHIC[5])),
            new PointF(-VERTS_CHIC[6].length(), (float) SGeometry.radian(VERTS_CHIC[6])),
            new PointF(VERTS_CHIC[7].length(), (float) SGeometry.radian(VERTS_CHIC[7])),
            new PointF(VERTS_CHIC[8].length(), (float) SGeometry.radian(VERTS_CHIC[8])),
            new PointF(VERTS_CHIC[9].length(), (float) SGeometry.radian(VERTS_CHIC[9])),
    };

    private static final PointF[] VERTS_THICK = {
            new PointF(0.0f, 497.0f),
            new PointF(52.0f, 418.0f),
            new PointF(14.0f, 418.0f),
            new PointF(14.0f, 0.0f),
            new PointF(-14.0f, 0.0f),
            new PointF(-14.0f, 418.0f),
            new PointF(-52.0f, 418.0f)
    };

    private static final PointF[] VECTORS_THICK = {
            new PointF(VERTS_THICK[0].length(), (float) SGeometry.radian(VERTS_THICK[0])),
            new PointF(VERTS_THICK[1].length(), (float) SGeometry.radian(VERTS_THICK[1])),
            new PointF(VERTS_THICK[2].length(), (float) SGeometry.radian(VERTS_THICK[2])),
            new PointF(VERTS_THICK[3].length(), (float) SGeometry.radian(VERTS_THICK[3])),
            new PointF(VERTS_THICK[4].length(), (float) SGeometry.radian(VERTS_THICK[4])),
            new PointF(VERTS_THICK[5].length(), (float) SGeometry.radian(VERTS_THICK[5])),
            new PointF(VERTS_THICK[6].length(), (float) SGeometry.radian(VERTS_THICK[6])),
    };

    private static final PointF[] VERTS_THIN = {
            new PointF(0.0f, 597.0f),
            new PointF(70.0f, 527.0f),
            new PointF(54.0f, 510.0f),
            new PointF(12.0f, 551.0f),
            new PointF(12.0f, 0.0f),
            new PointF(-12.0f, 0.0f),
            new PointF(-12.0f, 551.0f),
            new PointF(-54.0f, 510.0f),
            new PointF(-70.0f, 527.0f)
    };

    private static final PointF[] VECTORS_THIN = {
            new PointF(VERTS_THIN[0].length(), (float) SGeometry.radian(VERTS_THIN[0])),
            new PointF(VERTS_THIN[1].length(), (float) SGeometry.radian(VERTS_THIN[1])),
            new PointF(VERTS_THIN[2].length(), (float) SGeometry.radian(VERTS_THIN[2])),
            new PointF(VERTS_THIN[3].length(), (float) SGeometry.radian(VERTS_THIN[3])),
            new PointF(VERTS_THIN[4].length(), (float) SGeometry.radian(VERTS_THIN[4])),
            new PointF(VERTS_THIN[5].length(), (float) SGeometry.radian(VERTS_THIN[5])),
            new PointF(VERTS_THIN[6].length(), (float) SGeometry.radian(VERTS_THIN[6])),
            new PointF(VERTS_THIN[7].length(), (float) SGeometry.radian(VERTS_THIN[7])),
            new PointF(VERTS_THIN[8].length(), (float) SGeometry.radian(VERTS_THIN[8])),
    };

    /**
     * Exactly two entries make setPath draw a circle: the tip at 487 and the point at 455 that,
     * together with the tip, sets the radius.
     */
    private static final PointF[] VERTS_PIN = {
            new PointF(0.0f, 487.0f),
            new PointF(0.0f, 455.0f)
    };

    private static final PointF[] HEAD_VECTORS_PIN = {
            new PointF(VERTS_PIN[0].length(), (float) SGeometry.radian(VERTS_PIN[0])),
            new PointF(VERTS_PIN[1].length(), (float) SGeometry.radian(VERTS_PIN[1]))
    };

    /**
     * Indexed by the ARROW_ID_ constants, so this order must match them and ARROW_ID_MAX must
     * equal the length.
     */
    private static final PointF[][] HEAD_VECTORS = {
            VECTORS_CHIC,
            VECTORS_THICK,
            VECTORS_THIN,
            HEAD_VECTORS_PIN
    };

    /**
     * Pin shaft: a rectangle 14 units wide from the base up to y = 455, where the head's radius
     * point lies.
     */
    private static final PointF[] TAIL_VERTS_PIN = {
            new PointF(-7.0f, 455.0f),
            new PointF(-7.0f, 0.0f),
            new PointF(7.0f, 0.0f),
            new PointF(7.0f, 455.0f)
    };

    private static final PointF[] TAIL_VECTORS_PIN = {
            new PointF(TAIL_VERTS_PIN[0].length(), (float) SGeometry.radian(TAIL_VERTS_PIN[0])),
            new PointF(TAIL_VERTS_PIN[1].length(), (float) SGeometry.radian(TAIL_VERTS_PIN[1])),
            new PointF(TAIL_VERTS_PIN[2].length(), (float) SGeometry.radian(TAIL_VERTS_PIN[2])),
            new PointF(TAIL_VERTS_PIN[3].length(), (float) SGeometry.radian(TAIL_VERTS_PIN[3]))
    };

    /**
     * Only the pin has a separate tail; a null entry makes drawArrow leave the tail path empty.
     */
    private static final PointF[][] TAIL_VECTORS = {
            null,
            null,
            null,
            TAIL_VECTORS_PIN
    };

    /**
     * Shared by every arrow; each drawArrow call resets and refills them before drawing.
     */
    private static final Path sPathHead = new Path();
    private static final Path sPathTail = new Path();

    /**
     * Holds a pending control point between loop passes in setPath.
     */
    private static final PointF sCtrlPoint = new PointF();

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    // Builds a closed outline from polar vectors (x = length, y = angle); a negative length
    // marks a quadratic control point. Exactly two vectors describe a circle.
    private static void setPath(Path path, PointF[] vectors, PointF fromPoint, double rotation, double headHeight, double unit, double size) {
        path.reset();
        PointF ctrlPoint = null;
        if (vectors.length > 2) {
            float startX = 0.0f;
            float startY = 0.0f;
            // moveHeight is the tip distance in pixels, and ratio is how much the outline is
            // widened relative to its length; with unit 0.4 and size 0.632, ratio is about 1.58.
            final double moveHeight = headHeight * unit;
            final double ratio = size / unit;
            for (PointF p : vectors) {
                float r = p.x * (float) unit;
                if (r < 0.0f) {
                    r = -r;
                }

                double angle = p.y;
                double ar = angle - Math.PI / 2;
                double arLen;
                // Inside this open range, sideLen is the lateral part scaled by ratio, and
                // side2Len equals moveHeight + ratio*(r·cos(ar) − moveHeight), which scales the
                // along-axis part about the tip distance; atan and the sine turn this pair back
                // into an angle and a length.
                if (ar > -Math.PI / 2 && ar < Math.PI / 2) {
                    double sideLen = Math.sin(ar) * ratio * r;
                    double side2Len = r * ratio * Math.cos(ar) + (1 - ratio) * moveHeight;
                    angle = Math.atan(sideLen / side2Len);
                    arLen = sideLen / Math.sin(angle);
                } else {
                    // Points outside the range are scaled by ratio about fromPoint and keep their
                    // angle.
                    angle = ar;
                    arLen = r * ratio;
                }

                // The local angle is subtracted from the arrow's direction, and the point is
                // placed relative to fromPoint.
                float trueAngle = (float) (rotation - angle);
                float px = fromPoint.x + (float) ((float) arLen * Math.cos(trueAngle));
                float py = fromPoint.y + (float) ((float) arLen * Math.sin(trueAngle));

                // A control point is only stored here; the next regular point uses it with quadTo.
                if (p.x < 0.0f) {
                    ctrlPoint = sCtrlPoint;
                    ctrlPoint.x = px;
                    ctrlPoint.y = py;
                } else {
                    if (path.isEmpty()) {
                        path.moveTo(px, py);
                        startX = px;
                        startY = py;
                    } else {
                        if (ctrlPoint != null) {
                            path.quadTo(ctrlPoint.x, ctrlPoint.y, px, py);
                            ctrlPoint = null;
                        } else {
                            path.lineTo(px, py);
                        }
                    }
                }
            }

            // Returning to the first regular point closes the outline.
            path.lineTo(startX, startY);
        } else if (vectors.length == 2) {
            // Circle head: the radius is SGeometry.distance between the two entries times size,
            // and the centre sits one radius short of the tip along the rotation, so the far edge
            // of the circle reaches the tip distance.
            PointF centerP = vectors[0];
            float radius = (float) (SGeometry.distance(vectors[1], centerP) * size);
            float moveLen = centerP.x * (float) unit - radius;

            float px = fromPoint.x + (float) (moveLen * Math.cos(rotation));
            float py = fromPoint.y + (float) (moveLen * Math.sin(rotation));
            path.moveTo(px, py);
            path.addCircle(px, py, radius, Path.Direction.CCW);
        }
    }

    /**
     * Nothing is drawn for a null argument, an arrowId outside 0..ARROW_ID_MAX-1, or a gain that
     * is not positive.
     */
    public static void drawArrow(Canvas canvas, int arrowId, PointF from, PointF to, float arrowGain, Paint[] paints) {
        if (canvas == null || arrowId < 0 || arrowId >= ARROW_ID_MAX || from == null || to == null || arrowGain <= 0 || paints == null) {
            return;
        }
        final PointF[] vertexVectors = HEAD_VECTORS[arrowId];
        PointF[] tailVectors = TAIL_VECTORS[arrowId];
        // unit maps design units to pixels so that entry 0, the tip, lands on to: for the chic
        // shape (tip length 625) and a 250 px distance, unit is 0.4.
        double unit = SGeometry.distance(from, to) / vertexVectors[0].x;

        // Width grows with the square root of the length: unit 0.4 and gain 1 give a size of about
        // 0.632, so a short arrow keeps a relatively wider head and a long one a slimmer head.
        final double size = Math.pow(unit, 0.5) * arrowGain;
        double rotation = SGeometry.radian(from, to);
        setPath(sPathHead, vertexVectors, from, rotation, vertexVectors[0].x, unit, size);

        sPathTail.reset();
        if (tailVectors != null) {
            // The tail gets the head's tip height, so both paths are scaled about the same point.
            setPath(sPathTail, tailVectors, from, rotation, vertexVectors[0].x, unit, size);
        }

        // Paints are applied from last to first, so paints[0] ends up on top; null entries are
        // skipped.
        for (int i =paints.length - 1; i >= 0; i--) {
            Paint p = paints[i];
            if (p != null) {
                canvas.drawPath(sPathHead, p);
                if (!sPathTail.isEmpty()) {
                    canvas.drawPath(sPathTail, p);
                }
            }
        }
    }

    /**
     * topPaint takes slot 0 and underPaint slot 1, so the under paint is drawn first.
     */
    public static void drawArrow(Canvas canvas, int arrowId, PointF from, PointF to, float arrowGain, Paint topPaint, Paint underPaint) {
        // Nothing is drawn when topPaint is null; a null underPaint is skipped by the loop.
        if (topPaint != null) {
            drawArrow(canvas, arrowId, from, to, arrowGain, new Paint[]{topPaint, underPaint});
        }
    }
}
