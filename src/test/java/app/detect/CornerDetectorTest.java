/*
 * Tests CornerDetector on a drawn bit matrix. The four corners found for a filled rectangle must
 * span its bounding box within two pixels, and an empty matrix must throw NotFoundException.
 */
package app.detect;

import static org.junit.Assert.assertEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class CornerDetectorTest {

    @Test
    public void findsTheFourCornersOfADrawnRectangle() throws Exception {
        BitMatrix matrix = new BitMatrix(100, 100);
        matrix.setRegion(30, 20, 40, 50); // black square from (30,20) to (69,69)
        ResultPoint[] corners = new CornerDetector(matrix).detect();
        assertEquals(4, corners.length);
        // Each bound starts at the opposite extreme, so the first corner sets all four.
        float minX = 100, maxX = 0, minY = 100, maxY = 0;
        for (ResultPoint corner : corners) {
            minX = Math.min(minX, corner.getX());
            maxX = Math.max(maxX, corner.getX());
            minY = Math.min(minY, corner.getY());
            maxY = Math.max(maxY, corner.getY());
        }
        // Allows a 2-pixel tolerance; the right and bottom edges are expected at 70, one past the
        // last black pixel at 69.
        assertEquals(30, minX, 2);
        assertEquals(70, maxX, 2);
        assertEquals(20, minY, 2);
        assertEquals(70, maxY, 2);
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        new CornerDetector(new BitMatrix(100, 100)).detect();
    }
}
