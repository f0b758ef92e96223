package ixlavik.cpcl;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Prints one label as an app would. Robolectric stands in for the phone and StandInPrinter (from
 * stubs/) for the printer. Run it alone: mvn -B -q test -Dtest=PrintLabelExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintLabelExample {
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void printLabel() throws Exception {
        // The host's part: a printer at MAC, and Bluetooth on.
        StandInPrinter printer = new StandInPrinter(MAC);

        // The app's part.
        PrinterInterface library = new PrinterImpl();
        // The result is only printed. A failed connect surfaces at get(0) below, which then finds
        // no job.
        System.out.println("connect: " + library.connect(MAC));

        // 16 pixels wide is 2 bytes per row, so the logo goes out as EG 2 16 with one black
        // diagonal.
        Bitmap logo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        for (int i = 0; i < 16; i++) {
            logo.setPixel(i, i, Color.BLACK);
        }

        library.setPage(576, 400);
        library.drawBox(0, 0, 570, 390, 2);
        library.drawLine(0, 60, 570, 60, 2);
        library.drawText(20, 16, "Parcel 42", 4, 0, true, false, false);
        library.drawBoxText(20, 80, 400, 180, "Deliver to the back door, ring twice.", 3, false, false, 0, 4);
        library.DrawBarcode1D(20, 200, "0123456789", "128", 0, 1, 60);
        library.DrawBarcodeQRcode(420, 200, "https://example.org/parcel/42", 4, "M", 0);
        library.drawBitmap(520, 16, logo, 0);
        System.out.println("print: " + library.print(1, 1));
        System.out.println("getStatus: " + library.getStatus());
        library.disconnect();

        System.out.println("The printer received:");
        // awaitJobs gives up after five seconds. An empty list then makes get(0) throw.
        System.out.print(printer.awaitJobs(1).get(0));
    }
}
