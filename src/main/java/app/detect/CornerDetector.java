/*
 * Finds the four corners of a mostly black region surrounded by white in a bit matrix. The
 * constructor fixes a small starting square inside the image. detect grows that square one border
 * at a time, testing each border line with hasSetBitInRange, until every side rests on an
 * all-white line. It then walks diagonals inward from each corner of the box with
 * findSetPointOnLine to find the nearest set pixel, and orderCorners shifts the four hits by one
 * pixel into a fixed order. Any failure to find the region ends in a NotFoundException.
 */
package app.detect;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

/**
 * <p>
 * A somewhat generic detector that looks for a barcode-like rectangular region within an image.
 * It looks within a mostly white region of an image for a region of black and white, but mostly
 * black. It returns the four corners of the region, as best it can determine.
 */
public final class CornerDetector {

    private final BitMatrix matrix;
    /**
     * Inclusive edges of the starting square; detect copies them, so each call restarts from the
     * same square.
     */
    private final int top;
    private final int bottom;
    private final int left;
    private final int right;
    private final int width;
    private final int height;

    /**
     * @param matrix matrix to detect
     */
    public CornerDetector(BitMatrix matrix) throws NotFoundException {
        // Default is a square of side 10 centred on the image: a 640x480 matrix starts with
        // columns 315..325 and rows 235..245.
        this(matrix, 10, matrix.getWidth() / 2, matrix.getHeight() / 2);
    }

    /**
     * @param matrix matrix to detect
     * @param initSize initial size of the search square
     * @param x x position to start search
     * @param y y position to start search
     */
    public CornerDetector(BitMatrix matrix, int initSize, int x, int y) throws NotFoundException {
        this.matrix = matrix;
        this.height = matrix.getHeight();
        this.width = matrix.getWidth();
        // Odd sizes round down, so initSize 11 gives the same square as 10, with edges at x-5 and
        // x+5.
        int halfsize = initSize / 2;
        this.left = x - halfsize;
        this.right = x + halfsize;
        this.top = y - halfsize;
        this.bottom = y + halfsize;
        // The whole starting square must lie inside the matrix, because detect reads its borders
        // with no further bounds check.
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
    
    /**
     * Returns top-left, bottom-left, top-right, bottom-right. When the bottom-right x is at or
     * right of the horizontal centre (say 400 in a 640-wide image), each point moves one pixel
     * toward the inside of the box; otherwise the first branch's fixed shifts apply.
     */
    private ResultPoint[] orderCorners(ResultPoint zero, ResultPoint one, ResultPoint two, ResultPoint three)
    {
        // bottom-right:
        float x0 = zero.getX(), y0 = zero.getY();
        // bottom-left:
        float x1 = one.getX(), y1 = one.getY();
        // top-right:
        float x2 = two.getX(), y2 = two.getY();
        // top-left:
        float x3 = three.getX(), y3 = three.getY();

        if (x0 < width / 2.0f) {
            return new ResultPoint[] { //
            new ResultPoint(x3 - 1, y3 + 1), //
                    new ResultPoint(x1 + 1, y1 + 1), //
                    new ResultPoint(x2 - 1, y2 - 1), //
                    new ResultPoint(x0 + 1, y0 - 1), };
        }
        else {
            return new ResultPoint[] { //
            new ResultPoint(x3 + 1, y3 + 1), //
                    new ResultPoint(x1 + 1, y1 - 1), //
                    new ResultPoint(x2 - 1, y2 + 1), //
                    new ResultPoint(x0 - 1, y0 - 1), };
        }
    }
    
    /**
     * Attempts to locate a region around a candidate pattern.
     */
    public ResultPoint[] detect()
        throws NotFoundException
    {

        // Local copies, since the fields are final and the search moves these edges outward.
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        boolean done = false;
        boolean sizeExceeded = false;
        // Starts true so the outer loop runs at least once; each pass clears it and sets it again
        // only if some border moved because it held black.
        boolean aBlackPointFoundOnBorder = true;
        // These persist across passes. Until a side has met black, an all-white border still moves
        // outward in search of the region; after that, an all-white border stops that side.
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        // Grow the square border by border until all four borders are white
        while (aBlackPointFoundOnBorder) {

            aBlackPointFoundOnBorder = false;

            boolean rightBorderNotWhite = true;
            // Example: the right column holds black at 325 and 326 but not at 327; right steps to
            // 327 and stops, so the edge rests on the first white column.
            while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
                rightBorderNotWhite = hasSetBitInRange(top, bottom, right, false);
                if (rightBorderNotWhite) {
                    right++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnRight = true;
                }
                else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }

            // Reaching the image edge means white does not enclose the region; sizeExceeded makes
            // detect throw below.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }

            boolean bottomBorderNotWhite = true;
            while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
                bottomBorderNotWhite = hasSetBitInRange(left, right, bottom, true);
                if (bottomBorderNotWhite) {
                    bottom++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                }
                else if (!atLeastOneBlackPointFoundOnBottom) {
                    bottom++;
                }
            }

            if (bottom >= height) {
                sizeExceeded = true;
                break;
            }

            boolean leftBorderNotWhite = true;
            while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = hasSetBitInRange(top, bottom, left, false);
                if (leftBorderNotWhite) {
                    left--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                }
                else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }

            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            boolean topBorderNotWhite = true;
            while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
                topBorderNotWhite = hasSetBitInRange(left, right, top, true);
                if (topBorderNotWhite) {
                    top--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                }
                else if (!atLeastOneBlackPointFoundOnTop) {
                    top--;
                }
            }

            if (top < 0) {
                sizeExceeded = true;
                break;
            }

            // A pass that moved any border causes another pass; the loop ends only after a pass in
            // which all four borders were already white.
            if (aBlackPointFoundOnBorder) {
                done = true;
            }

        }

        // maxSize, the box width, caps how many diagonals each corner search tries.
        if (!sizeExceeded && done) {
            int maxSize = right - left;

            ResultPoint z = null;
            // The i-th diagonal cuts the bottom-left corner from (left, bottom-i) to (left+i,
            // bottom). i grows until a set pixel turns up, which gives the black point nearest
            // that corner. The other three corners repeat this scheme.
            for (int i = 1; i < maxSize && z == null; i++) {
                z = findSetPointOnLine(left, bottom - i, left + i, bottom); // bottom left
            }

            if (z == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            else {
                ResultPoint t = null;
                for (int i = 1; i < maxSize && t == null; i++) {
                    t = findSetPointOnLine(left, top + i, left + i, top); // top left
                }

                if (t == null) {
                    throw NotFoundException.getNotFoundInstance();
                }
                else {

                    ResultPoint x = null;
                    for (int i = 1; i < maxSize && x == null; i++) {
                        x = findSetPointOnLine(right, top + i, right - i, top); // top right
                    }

                    if (x == null) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                    else {

                        ResultPoint y = null;
                        for (int i = 1; i < maxSize && y == null; i++) {
                            y = findSetPointOnLine(right, bottom - i, right - i, bottom); // bottom right
                        }

                        if (y == null) {
                            throw NotFoundException.getNotFoundInstance();
                        }
                        else {
                            // Arguments follow orderCorners' parameter order: bottom-right,
                            // bottom-left, top-right, top-left.
                            return orderCorners(y, z, x, t);
                        }
                    }
                }
            }
        }
        else {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Scans start..end inclusive: along row point when xDir is true, down column point otherwise.
     * It returns at the first set bit; start > end yields false.
     */
    private boolean hasSetBitInRange(int start, int end, int point, boolean xDir) {
        if (xDir) {
            for (int x = start; x <= end; x++) {
                if (matrix.get(x, point)) {
                    return true;
                }
            }
            return false;
        }
        else {
            for (int y = start; y <= end; y++) {
                if (matrix.get(point, y)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Attempts to find a point on a line.
     */
    private ResultPoint findSetPointOnLine(float x1, float y1, float x2, float y2) {

        // Samples dist evenly spaced points from (x1,y1) toward (x2,y2), leaving out the end
        // point, and returns the first set pixel rounded to integers, or null. From (10,20) to
        // (13,23) the length is 4.24, so dist is 4 and steps of 0.75 reach (12.25,22.25) last. A
        // length that rounds to 0 samples nothing.
        int dist = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));

        float deltaX = (x2 - x1) / dist;
        float deltaY = (y2 - y1) / dist;

        for (int i = 0; i < dist; i++) {
            float x = x1 + (i * deltaX);
            float y = y1 + (i * deltaY);

            if (matrix.get(MathUtils.round(x), MathUtils.round(y))) {
                return new ResultPoint(MathUtils.round(x), MathUtils.round(y));
            }
        }

        return null;
    }

}
