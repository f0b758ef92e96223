/*
 * Drives a CPCL label printer over a Bluetooth serial link. The connect method opens an RFCOMM
 * socket and keeps its two streams. Each drawing call hands its arguments to one page builder,
 * which queues commands. The print method builds that queue into bytes and writes them once per
 * copy, while getStatus writes ESC 'h' on the same stream and polls for a one-byte answer. The
 * socket field stands for the connection: print and getStatus refuse to run while it is null, and
 * disconnect or a failed connect sets it and both streams back to null.
 */
package ixlavik.cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * PrinterInterface over a Bluetooth RFCOMM socket. Drawing calls are queued in one
 * _PrinterPageImpl, and print sends the built page to the printer.
 */
public class PrinterImpl implements PrinterInterface {
    /** Serial Port Profile, which the printer answers on. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * One builder for the object's lifetime; drawing calls add to it even while disconnected, and
     * it keeps its queue across disconnect and reconnect.
     */
    private final _PrinterPageImpl page = new _PrinterPageImpl();
    /**
     * Null whenever not connected; connect sets out and in from it and disconnect clears all three
     * together.
     */
    private BluetoothSocket socket;
    private OutputStream out;
    private InputStream in;

    @Override
    public boolean connect(String macAddress) {
        // Null on a device without Bluetooth, which the check below turns into false before any
        // socket is made.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress wants six colon-separated hex pairs, so "00-11-22-33-44-55" or a
        // five-pair address gives false here.
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return false;
        }
        try {
            socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is up or throws IOException.
            socket.connect();
            out = socket.getOutputStream();
            in = socket.getInputStream();
            return true;
        } catch (IOException e) {
            // Closes a socket that was created but could not connect and nulls the fields, so
            // later print and getStatus calls see no connection.
            disconnect();
            return false;
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // The socket is dropped either way.
            }
        }
        // Cleared even when close threw, so the object always ends disconnected.
        socket = null;
        out = null;
        in = null;
    }

    @Override
    public void setPage(int textEditWidth, int textEditHeight) {
        page.setPage(textEditWidth, textEditHeight);
    }

    @Override
    public void drawLine(int startX, int startY, int endX, int endY, int lineWidth) {
        page.drawLine(startX, startY, endX, endY, lineWidth);
    }

    @Override
    public void drawBox(int startX, int startY, int endX, int endY, int boxLineWidth) {
        page.drawbox(startX, startY, endX, endY, boxLineWidth);
    }

    @Override
    public void drawText(int text_x, int text_y, String text, int fontSize, int rotate, boolean bold, boolean isReverse,
                         boolean isUnderline) {
        // The page builder takes underline ahead of reverse, so the two flags are passed in that
        // order; drawTextFlagsReachTheirNamesakes checks that each flag lands on its own command.
        page.drawText(text_x, text_y, text, fontSize, rotate, bold, isUnderline, isReverse);
    }

    @Override
    public void drawBoxText(int startX, int startY, int endX, int endY, String text, int fontSize, boolean isReverse,
                            boolean isUnderline, int alignMode, int lineSpacing) {
        page.drawBoxText(startX, startY, endX, endY, text, fontSize, isReverse, isUnderline, alignMode, lineSpacing);
    }

    @Override
    public void DrawBarcode1D(int x, int y, String barCode, String barCodeType, int barCodeRotate, int barCodeWidth,
                              int barCodeHeight) {
        page.drawBarcode1D(x, y, barCode, barCodeType, barCodeRotate, barCodeWidth, barCodeHeight);
    }

    @Override
    public void DrawBarcodeQRcode(int x, int y, String qrcode, int qrcode_width, String errlevel, int qrcodeRotate) {
        page.drawBarcodeQR(x, y, qrcode, qrcode_width, errlevel, qrcodeRotate);
    }

    @Override
    public void drawBitmap(int x, int y, Bitmap sendBitmap, int printerRotate) {
        page.drawBitmap_eg(sendBitmap, x, y, printerRotate);
    }

    /**
     * The page is built once, which empties the queue, and sent pages times.
     */
    @Override
    public boolean print(int pages, int locationMode) {
        // Returns before building, so a print while disconnected leaves the queue as it was.
        if (socket == null) {
            return false;
        }
        // Rotation 0 adds no ZPROTATE90 line; locationMode picks the ending, for example 1 gives
        // GAP-SENSE, FORM, PRINT, 2 gives BAR-SENSE, and 0 gives PRINT alone.
        byte[] data = page.getPageData(0, locationMode);
        try {
            for (int i = 0; i < pages; i++) {
                // Only the first getCpclLen bytes of the buffer hold the page; with pages 2 the
                // same bytes go out twice, and pages 0 or less sends nothing yet returns true.
                out.write(data, 0, page.getCpclLen());
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void clearPage() {
        page.clear();
    }

    /**
     * Sends Get Printer Status (ESC 'h') and returns the answer byte: bit 0 busy, 1 paper out,
     * 2 latch open, 3 battery low, 4 reset. -1 when not connected or no answer came within one
     * second.
     */
    @Override
    public int getStatus() {
        if (socket == null) {
            return -1;
        }
        try {
            // 0x1B 0x68 is ESC 'h'.
            out.write(new byte[]{0x1B, 0x68});
            out.flush();
            long deadline = System.currentTimeMillis() + 1000;
            // Polls every 10 ms instead of blocking in read, so a printer that never answers costs
            // about one second.
            while (in.available() == 0) {
                if (System.currentTimeMillis() >= deadline) {
                    return -1;
                }
                Thread.sleep(10);
            }
            return in.read();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
