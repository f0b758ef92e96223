package ixlavik.cpcl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

/** The page builder's own calls, the ones that PrinterInterface does not reach. */
@RunWith(RobolectricTestRunner.class)
public class _PrinterPageImplTest {
    private static final String HEADER = "! 0 200 200 300 1\r\nPAGE-WIDTH 576 \r\n";

    private _PrinterPageImpl page;

    @Before
    public void setUp() {
        page = new _PrinterPageImpl();
        page.setPage(576, 300);
    }

    /** Builds the page and returns its valid bytes as text. */
    private String build(int rotate, int location) {
        byte[] data = page.getPageData(rotate, location);
        return new String(data, 0, page.getCpclLen(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void getPageDataWrapsTheQueueAndEmptiesIt() {
        page.drawLine(1, 2, 3, 4, 5);
        assertEquals(HEADER + "ZPROTATE90\r\nLINE 1 2 3 4 5\r\nBAR-SENSE\r\nFORM\r\nPRINT\r\n", build(1, 2));
        assertEquals(HEADER + "ZPROTATE90\r\nBAR-SENSE LEFT\r\nFORM\r\nPRINT\r\n", build(0, 3));
        page.setPage(576, 300);
        assertEquals(HEADER + "PRINT\r\n", build(0, 0));
    }

    @Test
    public void textScaleAndBackTextSetMagnificationAndRotation() {
        page.textScaleXY(2, 3);
        page.drawBackText(1, 2, "a", "24", 9, 1, true, 5);
        page.drawBackText(1, 2, "b", "24", 10, 3, false, 0);
        page.drawBackText(1, 2, "c", "24", 1, 2, false, 1);
        assertEquals(HEADER + "SETMAG 2 3\r\n"
                + "BACKGROUND 5\r\nSETMAG 4 4\r\nSETBOLD 1\r\nBKT90 56 0 1 2 a\r\nSETBOLD 0\r\nSETMAG 0 0\r\n"
                + "BACKGROUND 0\r\nSETMAG 5 5\r\nBKT270 56 0 1 2 b\r\nSETMAG 0 0\r\n"
                + "BACKGROUND 1\r\nSETMAG 0 0\r\nBKT180 55 0 1 2 c\r\nSETMAG 0 0\r\n"
                + "PRINT\r\n", build(0, 0));
    }

    @Test
    public void drawBitmapFromBytesSendsHexAndZeroesWhatIsMissing() {
        page.drawBitmap(new byte[]{(byte) 0xA5, 0x0F}, 10, 2, 3, 4, 1);
        assertEquals(HEADER + "VEG 2 2 3 4 A50F0000\r\nPRINT\r\n", build(0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawBitmapCgSendsBlackPixelsAsRawDots() {
        Bitmap bitmap = Bitmap.createBitmap(9, 2, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(8, 1, Color.BLACK);
        page.drawBitmap_cg(bitmap, 5, 6, 1);
        assertEquals(HEADER + "VCG 2 2 5 6 \n\u0080\u0000\u0000\u0080\r\nPRINT\r\n", build(0, 0));
    }
}
