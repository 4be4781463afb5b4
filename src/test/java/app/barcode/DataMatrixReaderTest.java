/*
 * Checks DataMatrixReader against ZXing's own writer. A matrix encoded from a known text is drawn
 * into ARGB pixels, binarized with HybridBinarizer and decoded back to the same text. An all-white
 * image of the same size must throw NotFoundException.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import org.junit.Test;

public class DataMatrixReaderTest {

    private static BinaryBitmap image(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set bits become opaque black and clear bits opaque white, which gives the
                // binarizer full contrast.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    @Test
    public void decodesTheTextOfADataMatrixImage() throws Exception {
        BitMatrix code = new DataMatrixWriter().encode("TABLE-12", BarcodeFormat.DATA_MATRIX, 120, 120);
        assertEquals("TABLE-12", new DataMatrixReader().decode(image(code)).getText());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        // A new BitMatrix has every bit clear, so the rendered image is plain white.
        new DataMatrixReader().decode(image(new BitMatrix(120, 120)));
    }
}
