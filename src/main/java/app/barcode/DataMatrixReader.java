package app.barcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.datamatrix.decoder.Decoder;

import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

/**
 * This implementation can decode Data Matrix codes from an {@link BinaryBitmap}.
 */
public final class DataMatrixReader implements Reader {

  private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a Data Matrix code in an image.
   *
   * @return the decoded result of the Data Matrix code
   * @throws NotFoundException if a Data Matrix code cannot be found
   * @throws FormatException if a Data Matrix code cannot be decoded
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws ChecksumException, FormatException, NotFoundException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of PURE_BARCODE matters, not its value. Such images skip detection and are
    // sampled straight from the bounding box.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = sampleGrid(image.getBlackMatrix());
      decoderResult = decoder.decode(bits);
      // The pure path has no corner points, so it reports an empty array rather than null.
      points = EMPTY_POINTS;
    } else {
      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
        BarcodeFormat.DATA_MATRIX);
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    // Metadata is added only when the decoder supplied it, so callers must allow it to be absent.
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    // Null hints always take the detector path.
    return decode(image, null);
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {

    int[] topLeftOnBit = image.getTopLeftOnBit();
    int[] bottomRightOnBit = image.getBottomRightOnBit();
    if (topLeftOnBit == null || bottomRightOnBit == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // The module size is the width of the first run of on pixels in the top row of the code.
    int moduleSize = computeModuleSize(topLeftOnBit, image);

    int top = topLeftOnBit[1];
    int bottom = bottomRightOnBit[1];
    int left = topLeftOnBit[0];
    int right = bottomRightOnBit[0];
    
    // Integer division drops partial modules. For example, a 100-pixel span with 5-pixel modules
    // gives 20 modules, and 103 pixels also gives 20.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Sample from the middle of each module
    int nudge = moduleSize / 2;
    // For example, moduleSize 5 gives a nudge of 2, so samples fall at offsets 2, 7, 12 and so on
    // from the edge.
    top += nudge;
    left += nudge;

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  /**
   * Relies on the pixel one module to the right of the top-left on bit being off. A wider first
   * run gives a module size that is too large and a grid that is too small.
   */
  private static int computeModuleSize(int[] topLeftOnBit, BitMatrix image) throws NotFoundException {
    int width = image.getWidth();
    int left = topLeftOnBit[0];
    int top = topLeftOnBit[1];

    // Run right from (x=left, y=top) looking for the end of the contiguous leftmost "on" pixels
    int x = left;
    int y = top;
    while (x < width && image.get(x, y)) {
      x++;
    }
    if (x == width) { // all on bits, it seems; bail
      throw NotFoundException.getNotFoundInstance();
    }
    int moduleSize = x - left;
    if (moduleSize == 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    return moduleSize;
  }

}
