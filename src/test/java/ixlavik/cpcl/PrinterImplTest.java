package ixlavik.cpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterImplTest {
    private static final String MAC = "00:11:22:33:44:55";

    private StandInPrinter printer;
    private PrinterImpl library;

    @Before
    public void setUp() throws Exception {
        printer = new StandInPrinter(MAC);
        library = new PrinterImpl();
    }

    /** Prints one page with gap sensing and returns the label the printer received last. */
    private String printOne() throws Exception {
        // awaitJobs(0) returns at once with the jobs so far, so before counts the earlier prints
        // in this test.
        int before = printer.awaitJobs(0).size();
        assertTrue(library.print(1, 1));
        // Waits up to five seconds for the one new job; the assert below fails if it never came.
        List<String> jobs = printer.awaitJobs(before + 1);
        assertEquals(before + 1, jobs.size());
        return jobs.get(before);
    }

    @Test
    public void connectNeedsBluetoothOnAndAValidAddress() {
        // The empty, five-pair and dash-separated addresses all fail the address check, so no
        // socket is made.
        assertFalse(library.connect(""));
        assertFalse(library.connect("00:11:22:33:44"));
        assertFalse(library.connect("00-11-22-33-44-55"));
        assertTrue(library.connect(MAC));
        library.disconnect();
        // After disconnect the socket is null, so print returns false without building the page.
        assertFalse(library.print(1, 1));

        // With the adapter off, even the valid MAC is refused.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(library.connect(MAC));
    }

    @Test
    public void printSendsTheWholeLabelOncePerPage() throws Exception {
        // Nothing is connected yet, so this print sends nothing.
        assertFalse(library.print(1, 1));
        assertTrue(library.connect(MAC));
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Worked bitmap: 16 columns make 2 bytes per row. Row 0 has pixel 0 set, giving 80 00. Row
        // 1 has pixel 9 set, bit 1 of its second byte, giving 00 40. Hence EG 2 2 400 30 80000040.
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);

        library.setPage(576, 400);
        library.drawLine(0, 10, 500, 10, 2);
        library.drawBox(0, 0, 560, 390, 3);
        library.drawText(20, 30, "标签", 3, 0, false, false, false);
        library.drawBoxText(20, 80, 300, 200, "Box text", 3, false, false, 0, 4);
        library.DrawBarcode1D(20, 220, "123456", "128", 0, 1, 50);
        library.DrawBarcodeQRcode(300, 220, "https://example.org", 4, "M", 0);
        library.drawBitmap(400, 30, bitmap, 0);
        // Two copies of one built page arrive as two identical jobs.
        assertTrue(library.print(2, 1));

        List<String> jobs = printer.awaitJobs(2);
        assertEquals(2, jobs.size());
        assertEquals(jobs.get(0), jobs.get(1));
        // The header carries the height 400 from setPage; the QR error level M appears both in the
        // command and as the data prefix MA.
        assertEquals("! 0 200 200 400 1\r\nPAGE-WIDTH 576 \r\n"
                + "LINE 0 10 500 10 2\r\n"
                + "BOX 0 0 560 390 3\r\n"
                + "T 24 0 20 30 标签\r\nSETMAG 0 0\r\n"
                + "T 24 0 20 80 Box text\r\nSETMAG 0 0\r\n"
                + "BARCODE 128 1 1 50 20 220 123456\r\n"
                + "BARCODE QR 300 220 M 2 U 4\r\nMA,https://example.org\r\nENDQR\r\n"
                + "EG 2 2 400 30 80000040\r\n"
                + "GAP-SENSE\r\nFORM\r\nPRINT\r\n", jobs.get(0));

        // A full-width label picture whose hex text is longer than the page's first 131072-byte buffers.
        Bitmap label = Bitmap.createBitmap(576, 920, Bitmap.Config.ARGB_8888);
        // 72 bytes per row (576 / 8) times 920 rows is 66240 bytes, or 132480 hex characters, all
        // FF for black.
        label.eraseColor(Color.BLACK);
        library.drawBitmap(0, 0, label, 0);
        // The first print emptied the queue, so only this bitmap appears, while the 576 by 400
        // size from setPage still heads the job.
        assertEquals("! 0 200 200 400 1\r\nPAGE-WIDTH 576 \r\nEG 72 920 0 0 " + "FF".repeat(72 * 920)
                + "\r\nGAP-SENSE\r\nFORM\r\nPRINT\r\n", printOne());
    }

    @Test
    public void getStatusReturnsThePrintersAnswer() {
        assertEquals(-1, library.getStatus());
        assertTrue(library.connect(MAC));
        assertEquals(0, library.getStatus());
        printer.setStatus(2);
        assertEquals(2, library.getStatus());
    }

    @Test
    public void drawTextFlagsReachTheirNamesakes() throws Exception {
        assertTrue(library.connect(MAC));
        library.setPage(576, 100);
        // The flags after rotate are bold, reverse, underline; reverse alone adds an INVERSE-LINE
        // and no underline command.
        library.drawText(0, 0, "AB", 3, 0, false, true, false);
        String reverse = printOne();
        assertTrue(reverse.contains("INVERSE-LINE 0 0 24 0 24\r\n"));
        assertFalse(reverse.contains("UNDERLINE"));

        // Bold with underline wraps the text in UNDERLINE ON and SETBOLD 1, then UNDERLINE OFF and
        // SETBOLD 0.
        library.drawText(0, 0, "AB", 3, 0, true, false, true);
        String underline = printOne();
        assertTrue(underline.contains("UNDERLINE ON\r\nSETBOLD 1\r\n"));
        assertTrue(underline.contains("UNDERLINE OFF\r\nSETBOLD 0\r\n"));
        assertFalse(underline.contains("INVERSE-LINE"));
    }

    @Test
    public void clearPageDropsWhatWasQueued() throws Exception {
        assertTrue(library.connect(MAC));
        library.setPage(576, 100);
        library.drawLine(0, 0, 10, 10, 1);
        // clearPage drops the line but keeps the size from setPage, so the header still says 100.
        library.clearPage();
        library.drawBox(0, 0, 10, 10, 1);
        assertEquals("! 0 200 200 100 1\r\nPAGE-WIDTH 576 \r\nBOX 0 0 10 10 1\r\nGAP-SENSE\r\nFORM\r\nPRINT\r\n",
                printOne());
    }

    @Test
    public void textSizesAndRotationsPickFontScaleAndCommand() throws Exception {
        assertTrue(library.connect(MAC));
        library.setPage(576, 100);
        // Size 1 at rotation 1 uses VT with font 55 and no SETMAG before it; size 8 at rotation 3
        // gives SETMAG 3 3 and T270 with font 56; size 6 at rotation 2 gives SETMAG 2 2 and T180
        // with font 24; each text ends with SETMAG 0 0.
        library.drawText(0, 0, "a", 1, 1, false, false, false);
        library.drawText(0, 0, "b", 8, 3, false, false, false);
        library.drawText(0, 0, "c", 6, 2, false, false, false);
        library.drawText(0, 0, "d", 3, 0, false, false, false);
        assertEquals("! 0 200 200 100 1\r\nPAGE-WIDTH 576 \r\n"
                + "VT 55 0 0 0 a\r\nSETMAG 0 0\r\n"
                + "SETMAG 3 3\r\nT270 56 0 0 0 b\r\nSETMAG 0 0\r\n"
                + "SETMAG 2 2\r\nT180 24 0 0 0 c\r\nSETMAG 0 0\r\n"
                + "T 24 0 0 0 d\r\nSETMAG 0 0\r\n"
                + "GAP-SENSE\r\nFORM\r\nPRINT\r\n", printOne());
    }

    @Test
    public void boxTextWrapsAtTheWidthAndStopsPastTheBottom() throws Exception {
        assertTrue(library.connect(MAC));
        library.setPage(576, 200);
        // Size 3 in a 120-dot box breaks after 10 characters; lines are 24 + 4 dots apart, so
        // only two fit between y 0 and 60.
        library.drawBoxText(0, 0, 120, 60, "0123456789abcdefghijKLMNO", 3, false, false, 0, 4);
        assertEquals("! 0 200 200 200 1\r\nPAGE-WIDTH 576 \r\n"
                + "T 24 0 0 0 0123456789\r\nSETMAG 0 0\r\n"
                + "T 24 0 0 28 abcdefghij\r\nSETMAG 0 0\r\n"
                + "GAP-SENSE\r\nFORM\r\nPRINT\r\n", printOne());
    }

    @Test
    public void rotatedBarcodesAndBitmapUseTheirVerticalCommands() throws Exception {
        assertTrue(library.connect(MAC));
        library.setPage(576, 200);
        // Rotation 1 turns BARCODE and EG into VBARCODE and VEG.
        library.DrawBarcode1D(1, 2, "42", "39", 1, 2, 30);
        // The error level H shows only in the data prefix HA; the command itself keeps M.
        library.DrawBarcodeQRcode(3, 4, "q", 6, "H", 1);
        // A fresh 1 by 1 bitmap that was never filled comes out as the single byte 80.
        library.drawBitmap(5, 6, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 1);
        assertEquals("! 0 200 200 200 1\r\nPAGE-WIDTH 576 \r\n"
                + "VBARCODE 39 2 1 30 1 2 42\r\n"
                + "VBARCODE QR 3 4 M 2 U 6\r\nHA,q\r\nENDQR\r\n"
                + "VEG 1 1 5 6 80\r\n"
                + "GAP-SENSE\r\nFORM\r\nPRINT\r\n", printOne());
    }
}
