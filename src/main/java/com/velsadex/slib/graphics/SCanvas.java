/*
 * Static helpers that draw onto an Android Canvas: horizontal or vertical dashed and dotted lines,
 * single hexagons, rings of hexagons around one center colored by cell id, hexagon or square grids
 * that fill a rectangle colored by world position, and a smoothed path through touch points. Both
 * honeycomb drawers pick one of two DrawHexagonUnit strategies. The pointy-top (vertical) and
 * flat-top (horizontal) strategies each supply the cell outline, neighbor stepping, and the bounds
 * and zigzag lines used for tiling. Every call writes into the same static Path, PointF and RectF
 * scratch objects, so a returned Path or PointF is overwritten by the next call, and calls from
 * several threads at once would share them. The tiling methods take an origin so that grid
 * alignment and colors follow world coordinates (view plus origin) while drawing happens in view
 * coordinates.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

import java.util.List;

public class SCanvas {
    private static final String TAG = "SCanvas";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Direction in which each ring of the id-based honeycomb begins: 4 is one step right for the
     * vertical unit and one step up for the horizontal unit, so ring L starts L cells from the
     * center.
     */
    private static final int DIR_LEVEL_INIT = 4;

    private static final float SQRT3 = (float) Math.sqrt(3);

    /**
     * Scratch path shared by drawHexagon and both units; it is reset before each outline, so it
     * holds one outline at a time.
     */
    private static final Path sHexagonUnitPath = new Path();
    /**
     * Pointy-top unit, with vertices at top and bottom and neighbors r·√3 apart. Direction levels
     * 0 to 5 step down-left, left, up-left, up-right, right and down-right.
     */
    private static final DrawHexagonUnit sDrawHexagonUnitVertical = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float radius, float centerX, float centerY, Paint paint) {
            // The outline starts at the top vertex and runs clockwise on screen; the half-width of
            // the cell is radius·√3/2.
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(centerX, centerY - radius);
            sHexagonUnitPath.lineTo(centerX + radius * SQRT3 / 2, centerY - radius / 2);
            sHexagonUnitPath.lineTo(centerX + radius * SQRT3 / 2, centerY + radius / 2);
            sHexagonUnitPath.lineTo(centerX, centerY + radius);
            sHexagonUnitPath.lineTo(centerX - radius * SQRT3 / 2, centerY + radius / 2);
            sHexagonUnitPath.lineTo(centerX - radius * SQRT3 / 2, centerY - radius / 2);
            sHexagonUnitPath.lineTo(centerX, centerY - radius);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public int getCenterBounds(RectF centerBounds, RectF viewBounds, float originX, float originY, float radius) {
            int startDirLevel;
            // Snaps the visible rect to the half-column grid (step r·√3/2) and the row grid (step
            // 3r/2) in world coordinates, then shifts back to view coordinates. Right and bottom
            // round up plus one extra step so partly visible edge cells are included. For r = 10,
            // left = 20 and originX = 0, the index is floor(20 / 8.66) = 2, so left becomes 17.32.
            float left = (float) (radius * SQRT3 * Math.floor((viewBounds.left + originX) / (radius * SQRT3 / 2)) / 2 - originX);
            float top = (float) (3 * radius * Math.floor((viewBounds.top + originY) / (3 * radius / 2)) / 2 - originY);
            float right = (float) (radius * SQRT3 * Math.ceil((viewBounds.right + originX) / (radius * SQRT3 / 2) + 1) / 2 - originX);
            float bottom = (float) (3 * radius * Math.ceil((viewBounds.bottom + originY) / (3 * radius / 2) + 1) / 2 - originY);
            centerBounds.set(left, top, right, bottom);
            // parity of the first column decides the direction of the first step in a line
            int leftCell = (int) Math.floor((viewBounds.left + originX) / (radius * SQRT3 / 2));
            // The returned value is the line's start level, and the walker toggles it before the
            // first step. So 5 means a first step down-left (0), and 0 means a first step
            // down-right (5). In the example above, index 2 is even, so 5 is returned.
            if (leftCell % 2 == 0) startDirLevel = 5;
            else startDirLevel = 0;
            return startDirLevel;
        }

        @Override
        public PointF getLineStart(RectF centerBounds, PointF lastStart, int startDirLineLevel, float radius) {
            float left, top;
            // The first line starts at the top-left bound, half a column further right when the
            // start level is 0. Each later line starts one full column (r·√3) right of the
            // previous start, which the caller passes back as lastStart. Null once the start
            // passes the right bound ends the tiling.
            if (lastStart == null) {
                left = centerBounds.left;
                top = centerBounds.top;
                if (startDirLineLevel == 0) left += radius * SQRT3 / 2;
            } else {
                left = lastStart.x + radius * SQRT3;
                top = lastStart.y;
            }
            if (left > centerBounds.right) return null;
            sLineStartCenter.set(left, top);
            return sLineStartCenter;
        }

        @Override
        public PointF getRelatedCenter(float lastX, float lastY, float radius, int dirLevel, int dirSize) {
            float relativeX = lastX;
            float relativeY = lastY;
            // A dirSize of zero or less returns the start point unchanged. Otherwise the point
            // moves dirSize cells along the given direction, and a level outside 0 to 5 yields
            // null.
            if (dirSize > 0) {
                switch (dirLevel) {
                    case 0:
                        relativeX -= radius * SQRT3 * dirSize / 2;
                        relativeY += 3 * radius * dirSize / 2;
                        break;
                    case 1:
                        relativeX -= radius * SQRT3 * dirSize;
                        break;
                    case 2:
                        relativeX -= radius * SQRT3 * dirSize / 2;
                        relativeY -= 3 * radius * dirSize / 2;
                        break;
                    case 3:
                        relativeX += radius * SQRT3 * dirSize / 2;
                        relativeY -= 3 * radius * dirSize / 2;
                        break;
                    case 4:
                        relativeX += radius * SQRT3 * dirSize;
                        break;
                    case 5:
                        relativeX += radius * SQRT3 * dirSize / 2;
                        relativeY += 3 * radius * dirSize / 2;
                        break;
                    default:
                        return null;
                }
            }
            // The result lives in the shared sPointF, which every later getRelatedCenter call of
            // either unit overwrites.
            sPointF.set(relativeX, relativeY);
            return sPointF;
        }

        @Override
        public int getNextDirInLine(int dir) {
            // Alternates 0 and 5, so a line zigzags downward with alternating down-left and
            // down-right steps; any input other than 0 gives 0.
            if (dir == 0) return 5;
            else return 0;
        }
    };
    /**
     * Renders the view into a new ARGB_8888 bitmap of the given size through a fresh Canvas;
     * Bitmap.createBitmap requires both sizes to be positive.
     */
    public static Bitmap convertViewToBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A dash length of 0 makes the full overload fall back to its 5 dp default.
     */
    public static void drawDashedLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        drawDashedLine(canvas, x1, y1, x2, y2, 0, paint);
    }

    /**
     * Dots are 2 dp dashes separated by 2 dp gaps, since gaps always equal the dash length.
     */
    public static void drawDottedLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        drawDashedLine(canvas, x1, y1, x2, y2, SScreen.dpToPx(2.0f), paint);
    }

    /**
     * Draws one hexagon of circumradius radius, pointy-top when orientVertical is true and
     * flat-top otherwise, with the same outlines the two units use.
     */
    public static void drawHexagon(Canvas canvas, float radius, float centerX, float centerY, boolean orientVertical, Paint paint) {
        if (canvas == null || paint == null) return;
        sHexagonUnitPath.reset();
        if (orientVertical) {
            sHexagonUnitPath.moveTo(centerX, centerY - radius);
            sHexagonUnitPath.lineTo(centerX + radius * SQRT3 / 2, centerY - radius / 2);
            sHexagonUnitPath.lineTo(centerX + radius * SQRT3 / 2, centerY + radius / 2);
            sHexagonUnitPath.lineTo(centerX, centerY + radius);
            sHexagonUnitPath.lineTo(centerX - radius * SQRT3 / 2, centerY + radius / 2);
            sHexagonUnitPath.lineTo(centerX - radius * SQRT3 / 2, centerY - radius / 2);
            sHexagonUnitPath.lineTo(centerX, centerY - radius);
        } else {
            sHexagonUnitPath.moveTo(centerX - radius, centerY);
            sHexagonUnitPath.lineTo(centerX - radius / 2, centerY + radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX + radius / 2, centerY + radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX + radius, centerY);
            sHexagonUnitPath.lineTo(centerX + radius / 2, centerY - radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX - radius / 2, centerY - radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX - radius, centerY);
        }
        canvas.drawPath(sHexagonUnitPath, paint);
    }

    /**
     * Draws the center cell (id 0) and levelMax - 1 rings around it, so levelMax = 1 draws only
     * the center. Cells are drawn with radiusHexagon but spaced as if their radius were
     * radiusHexagon + spaceRadius / 2, which leaves a gap of √3/2·spaceRadius between facing
     * edges. Without a callback every cell is black.
     */
    public static void drawHoneycomb(Canvas canvas, float radiusHexagon, float centerX, float centerY, boolean orientVertical, float spaceRadius, int levelMax, Paint paint, ColorByIdCallback colorByIdCallback) {
        if (canvas == null || radiusHexagon <= 0 || levelMax < 1 || paint == null) return;
        if (spaceRadius < 0) spaceRadius = 0;
        float radius = radiusHexagon + spaceRadius / 2;
        int dir;
        final DrawHexagonUnit drawHexagonUnit;
        if (orientVertical) drawHexagonUnit = sDrawHexagonUnitVertical;
        else drawHexagonUnit = sDrawHexagonUnitHorizontal;
        paint.setColor(colorByIdCallback != null ? colorByIdCallback.getColor(0) : Color.BLACK);
        drawHexagonUnit.draw(canvas, radiusHexagon, centerX, centerY, paint);
        // each level is a ring of level * 6 hexagons around the center one
        for (int level = 1; level < levelMax; level++) {
            // Each ring starts level steps to the right of the center, in direction 4.
            PointF center = drawHexagonUnit.getRelatedCenter(centerX, centerY, radius, DIR_LEVEL_INIT, level);
            // Null comes only from a level outside 0 to 5, which DIR_LEVEL_INIT and i / level
            // never produce here.
            if (center == null) {
                Log.d(TAG, "drawHoneycomb found wrong parameters!");
                return;
            }
            float centerLineStartX, centerLineStartY;
            centerLineStartX = center.x;
            centerLineStartY = center.y;
            for (int i = 0; i < level * 6; i++) {
                // Ids count outward ring by ring: ring L holds 6L cells and the earlier rings hold
                // 3L(L-1) after the center. So ring 1 uses ids 1 to 6 and ring 2 uses ids 7 to 18.
                int id = level * (level - 1) / 2 * 6 + 1 + i;
                paint.setColor(colorByIdCallback != null ? colorByIdCallback.getColor(id) : Color.BLACK);
                drawHexagonUnit.draw(canvas, radiusHexagon, center.x, center.y, paint);
                // The next cell is measured from the current corner, not from the previous cell:
                // side dir = i / L runs 0 to 5, and the step count i % L + 1 runs 1 to L. After L
                // steps the cell reached is the next corner, so the start moves there. The last
                // cell skips this because one more step would return to the ring's first cell. For
                // the vertical unit with L = 1, the walk goes right, down-right, down-left, left,
                // up-left, up-right.
                if (i < level * 6 - 1) {
                    dir = i / level;
                    center = drawHexagonUnit.getRelatedCenter(centerLineStartX, centerLineStartY, radius, dir, i % level + 1);
                    if (center == null) {
                        Log.d(TAG, "drawHoneycomb found wrong parameters!");
                        return;
                    }
                    if ((i % level) + 1 >= level) {
                        centerLineStartX = center.x;
                        centerLineStartY = center.y;
                    }
                }
            }
        }
    }

    /**
     * Tiles drawRect with squares of side roundSize on a grid of pitch roundSize + spaceSize, with
     * centers at multiples of the pitch in world coordinates. Squares cut by the rect are clipped
     * to it. Each square's color comes from its rounded world center, or is black without a
     * callback.
     */
    public static void drawSquareMatrix(Canvas canvas, RectF drawRect, float originX, float originY, float roundSize, float spaceSize, Paint paint, ColorByCenterCallback colorByCenterCallback) {
        if (canvas == null || drawRect == null || roundSize <= 0 || paint == null) return;
        if (spaceSize < 0) spaceSize = 0;
        float unitSize = roundSize + spaceSize;
        RectF boundsCenter = getSquareMatrixBoundsCenter(drawRect, originX, originY, unitSize);

        for (float y = boundsCenter.top; y < boundsCenter.bottom; y += unitSize) {
            for (float x = boundsCenter.left; x < boundsCenter.right; x += unitSize) {
                float rectLeft = x - roundSize / 2;
                if (rectLeft < drawRect.left) rectLeft = drawRect.left;
                float rectTop = y - roundSize / 2;
                if (rectTop < drawRect.top) rectTop = drawRect.top;
                float rectRight = x + roundSize / 2;
                if (rectRight > drawRect.right) rectRight = drawRect.right;
                float rectBottom = y + roundSize / 2;
                if (rectBottom > drawRect.bottom) rectBottom = drawRect.bottom;
                paint.setColor(colorByCenterCallback != null ?
                        colorByCenterCallback.getColor((int) (originX + x + 0.5f), (int) (originY + y + 0.5f))
                        : Color.BLACK);
                // Edges are rounded to whole pixels by adding 0.5 and truncating, which rounds to
                // the nearest pixel for non-negative values.
                canvas.drawRect((int) (rectLeft + 0.5f), (int) (rectTop + 0.5f), (int) (rectRight + 0.5f), (int) (rectBottom + 0.5f), paint);
            }
        }
    }

    /**
     * Each point is the control of a quadratic curve that ends at the midpoint between it and the
     * next point, and a final straight line reaches the last point. For points A, B, C the path
     * is: A, straight to mid(A,B) because the first control is A itself, a curve pulled toward B
     * ending at mid(B,C), then a line to C. Fewer than two points give null; otherwise the shared
     * sDoodlePath is returned and rebuilt on the next call.
     */
    public static Path getDoodlePath(List<PointF> pointList) {
        if (pointList == null || pointList.size() <= 1) return null;
        sDoodlePath.reset();
        PointF prePoint = pointList.get(0);
        for (int i = 0; i < pointList.size(); i++) {
            PointF point = pointList.get(i);
            if (i == 0) {
                sDoodlePath.moveTo(point.x, point.y);
            } else {
                sDoodlePath.quadTo(prePoint.x, prePoint.y, (point.x + prePoint.x) / 2, (point.y + prePoint.y) / 2);
            }
            prePoint = point;
        }
        sDoodlePath.lineTo(prePoint.x, prePoint.y);
        return sDoodlePath;
    }

    /**
     * Scratch objects shared across calls: getRelatedCenter results, the current line start, the
     * tiling walker's point, the tiling or square-grid bounds, and the last doodle path.
     */
    private static final PointF sPointF = new PointF();
    private static final PointF sLineStartCenter = new PointF();
    private static final PointF sCenter = new PointF();
    private static final RectF sCenterBounds = new RectF();
    private static final Path sDoodlePath = new Path();

    /**
     * Flat-top unit, with vertices at left and right and neighbors r·√3 apart. Direction levels 0
     * to 5 step down-right, down, down-left, up-left, up and up-right; its tiling lines run
     * rightward and stack downward.
     */
    private static final DrawHexagonUnit sDrawHexagonUnitHorizontal = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float radius, float centerX, float centerY, Paint paint) {
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(centerX - radius, centerY);
            sHexagonUnitPath.lineTo(centerX - radius / 2, centerY + radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX + radius / 2, centerY + radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX + radius, centerY);
            sHexagonUnitPath.lineTo(centerX + radius / 2, centerY - radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX - radius / 2, centerY - radius * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX - radius, centerY);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public int getCenterBounds(RectF centerBounds, RectF viewBounds, float originX, float originY, float radius) {
            int startDirLevel;
            // The same snapping as the vertical unit with the axes swapped: columns step 3r/2 and
            // half-rows step r·√3/2.
            float left = (float) (3 * radius * Math.floor((viewBounds.left + originX) / (3 * radius / 2)) / 2 - originX);
            float top = (float) (radius * SQRT3 * Math.floor((viewBounds.top + originY) / (radius * SQRT3 / 2)) / 2 - originY);
            float right = (float) (3 * radius * Math.ceil((viewBounds.right + originX) / (3 * radius / 2) + 1) / 2 - originX);
            float bottom = (float) (radius * SQRT3 * Math.ceil((viewBounds.bottom + originY) / (radius * SQRT3 / 2) + 1) / 2 - originY);
            centerBounds.set(left, top, right, bottom);
            // parity of the first row decides the direction of the first step in a line
            int topCell = (int) Math.floor((viewBounds.top + originY) / (radius * SQRT3 / 2));
            // For this unit the walker's first step is up-right when 0 is returned and down-right
            // when 5 is returned.
            if (topCell % 2 == 0) startDirLevel = 0;
            else startDirLevel = 5;
            return startDirLevel;
        }

        @Override
        public PointF getLineStart(RectF centerBounds, PointF lastStart, int startDirLineLevel, float radius) {
            float left, top;
            // The first line starts at the top-left bound, half a row lower when the start level
            // is 0. Later lines start one full row (r·√3) below the previous start, and null is
            // returned once a start falls below the bottom bound.
            if (lastStart == null) {
                left = centerBounds.left;
                top = centerBounds.top;
                if (startDirLineLevel == 0) top += radius * SQRT3 / 2;
            } else {
                left = lastStart.x;
                top = lastStart.y + radius * SQRT3;
            }
            if (top > centerBounds.bottom) return null;
            sLineStartCenter.set(left, top);
            return sLineStartCenter;
        }

        @Override
        public PointF getRelatedCenter(float lastX, float lastY, float radius, int dirLevel, int dirSize) {
            float relativeX = lastX;
            float relativeY = lastY;
            if (dirSize > 0) {
                switch (dirLevel) {
                    case 0:
                        relativeX += 3 * radius * dirSize / 2;
                        relativeY += radius * SQRT3 * dirSize / 2;
                        break;
                    case 1:
                        relativeY += radius * SQRT3 * dirSize;
                        break;
                    case 2:
                        relativeX -= 3 * radius * dirSize / 2;
                        relativeY += radius * SQRT3 * dirSize / 2;
                        break;
                    case 3:
                        relativeX -= 3 * radius * dirSize / 2;
                        relativeY -= radius * SQRT3 * dirSize / 2;
                        break;
                    case 4:
                        relativeY -= radius * SQRT3 * dirSize;
                        break;
                    case 5:
                        relativeX += 3 * radius * dirSize / 2;
                        relativeY -= radius * SQRT3 * dirSize / 2;
                        break;
                    default:
                        return null;
                }
            }
            sPointF.set(relativeX, relativeY);
            return sPointF;
        }

        @Override
        public int getNextDirInLine(int dir) {
            // Alternates 0 and 5, so a line zigzags rightward between down-right and up-right
            // steps.
            if (dir == 0) return 5;
            else return 0;
        }
    };

    /**
     * Strategy the honeycomb drawers use. getCenterBounds fills snapped center bounds and returns
     * the line start level, and getLineStart yields each line's first center until null.
     * getNextDirInLine and getRelatedCenter step along a line, and draw outlines one cell.
     * Returned points are shared objects, so callers must copy what they keep.
     */
    public interface DrawHexagonUnit {
        void draw(Canvas canvas, float radius, float centerX, float centerY, Paint paint);
        int getCenterBounds(RectF centerBounds, RectF viewBounds, float originX, float originY, float radius);
        PointF getLineStart(RectF centerBounds, PointF lastStart, int startDirLineLevel, float radius);
        PointF getRelatedCenter(float lastX, float lastY, float radius, int dirLevel, int dirSize);
        int getNextDirInLine(int dir);
    }

    /**
     * Receives the rounded world coordinates of a cell center and returns a color int for the
     * paint.
     */
    public interface ColorByCenterCallback {
        int getColor(int x, int y);
    }

    /**
     * Receives a cell id from the ring numbering, with 0 for the center, and returns a color int.
     */
    public interface ColorByIdCallback {
        int getColor(int id);
    }



    /**
     * Left and top become the lowest grid center (a multiple of unitSize in world coordinates)
     * that lies no more than half a unit before the rect's edge, converted back to view
     * coordinates. Right and bottom sit half a unit past the rect so the strict loop test still
     * reaches the last partly covered cell. For unitSize 10, left 3 and origin 0: ceil((3 - 5) /
     * 10) = 0, so the first center is 0 and its square is clipped to start at 3.
     */
    private static RectF getSquareMatrixBoundsCenter(RectF viewBounds, float originX, float originY, float unitSize) {
        float left = (float) (unitSize * Math.ceil((viewBounds.left + originX - unitSize / 2) / unitSize) - originX);
        float top = (float) (unitSize * Math.ceil((viewBounds.top + originY - unitSize / 2) / unitSize) - originY);
        float right = viewBounds.right + unitSize / 2;
        float bottom = viewBounds.bottom + unitSize / 2;
        sCenterBounds.set(left, top, right, bottom);
        return sCenterBounds;
    }

    /**
     * The returned save count is what Canvas.restoreToCount needs to composite and drop the layer.
     */
    public static int saveLayer (Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        return canvas.saveLayer(left, top, right, bottom, paint);
    }

    /**
     * Draws only horizontal or vertical lines and returns without drawing when both coordinates
     * differ. The endpoints are reordered so the line runs toward larger values, and a dashLen of
     * zero or less falls back to 5 dp.
     */
    public static void drawDashedLine(Canvas canvas, float x1, float y1, float x2, float y2, float dashLen, Paint paint) {
        if (canvas == null || paint == null) return;
        if (x1 != x2 && y1 != y2) return;
        if (x1 >= x2) {
            float swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y1 >= y2) {
            float swap = y1;
            y1 = y2;
            y2 = swap;
        }
        float incX = 0, incY = 0;
        if (dashLen <= 0) dashLen = SScreen.dpToPx(5.0f);
        int num;
        if (x1 == x2) {
            incX = 0;
            incY = dashLen;
            num = (int) Math.ceil((y2 - y1) / incY);
        } else {
            incX = dashLen;
            incY = 0;
            num = (int) Math.ceil((x2 - x1) / incX);
        }
        // Dashes and gaps have equal length: num counts dash-length slots plus one, and every
        // second slot holds a dash. A 20 px line with 5 px dashes gives num = 5 and dashes at 0–5
        // and 10–15. A 22 px line gives num = 6 and a third dash at 20–22, clamped to the end, and
        // a zero-length line gives none.
        num += 1;
        // Each dash takes four floats (start x, start y, end x, end y), the layout
        // Canvas.drawLines reads.
        float[] ptsArray = new float[num / 2 * 4];
        for (int i = 0; i < num / 2; i++) {
            float x = x1 + 2 * incX * i;
            if (x > x2) x = x2;
            ptsArray[i * 4] = x;
            float y = y1 + 2 * incY * i;
            if (y > y2) y = y2;
            ptsArray[i * 4 + 1] = y;
            x += incX;
            if (x > x2) x = x2;
            ptsArray[i * 4 + 2] = x;
            y += incY;
            if (y > y2) y = y2;
            ptsArray[i * 4 + 3] = y;
        }
        canvas.drawLines(ptsArray, paint);
    }

    /**
     * Fills viewBonds with hexagons on a world-aligned grid: the unit snaps bounds to the grid,
     * then lines of cells are walked one after another, each zigzagging from its start until a
     * center leaves the bounds. Cells use radiusHexagon but are spaced by radiusHexagon +
     * spaceRadius / 2. Colors come from each center's rounded world coordinates, or are blue
     * without a callback.
     */
    public static void drawHoneycomb(Canvas canvas, RectF viewBonds, boolean orientVertical, float originX, float originY, float radiusHexagon, float spaceRadius, Paint paint, ColorByCenterCallback colorBySpotCallback) {
        if (canvas == null || viewBonds == null || radiusHexagon <= 0 || paint == null) return;
        if (spaceRadius < 0) spaceRadius = 0;
        float radius = radiusHexagon + spaceRadius / 2;
        int dirLineLevel = 0;
        PointF unitCenter = null;
        final DrawHexagonUnit drawHexagonUnit;
        if (orientVertical) drawHexagonUnit = sDrawHexagonUnitVertical;
        else drawHexagonUnit = sDrawHexagonUnitHorizontal;
        // The clip is applied directly rather than inside a save, so it stays on the canvas after
        // this method returns.
        canvas.clipRect(viewBonds);
        int startDirLineLevel = drawHexagonUnit.getCenterBounds(sCenterBounds, viewBonds, originX, originY, radius);
        while (true) {
            // unitCenter is the shared sLineStartCenter. The inner walk writes only to sPointF and
            // sCenter, so unitCenter still holds this line's start when it is passed back to get
            // the next line.
            unitCenter = drawHexagonUnit.getLineStart(sCenterBounds, unitCenter, startDirLineLevel, radius);
            if (unitCenter == null) return;
            dirLineLevel = startDirLineLevel;
            PointF center = unitCenter;
            while (center != null) {
                paint.setColor(colorBySpotCallback != null ? colorBySpotCallback.getColor((int) (originX + center.x + 0.5f), (int) (originY + center.y + 0.5f)) : Color.BLUE);
                drawHexagonUnit.draw(canvas, radiusHexagon, center.x, center.y, paint);
                // The level is toggled before each step, so the first step uses the opposite of
                // the start level.
                dirLineLevel = drawHexagonUnit.getNextDirInLine(dirLineLevel);
                center = drawHexagonUnit.getRelatedCenter(center.x, center.y, radius, dirLineLevel, 1);
                // A line ends when a center passes the right or bottom bound. A kept center is
                // copied into sCenter so it no longer aliases sPointF, which the next
                // getRelatedCenter call overwrites.
                if (center == null || center.x > sCenterBounds.right || center.y > sCenterBounds.bottom) center = null;
                else {
                    sCenter.set(center.x, center.y);
                    center = sCenter;
                }
            }
        }
    }
}
