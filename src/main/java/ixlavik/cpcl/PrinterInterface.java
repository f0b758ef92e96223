/*
 * Declares a printer contract. Implementers connect and disconnect using a MAC address string and
 * set a page size. They add lines, boxes, plain and boxed text, 1D and QR barcodes and bitmaps.
 * They then print a page count with a location mode, clear the page, or report an integer status.
 */
package ixlavik.cpcl;

import android.graphics.Bitmap;

public interface PrinterInterface {

    boolean connect(String macAddress);

    void disconnect();

    void setPage(int textEditWidth, int textEditHeight);

    void drawLine(int startX, int startY, int endX, int endY, int lineWidth);

    void drawBox(int startX, int startY, int endX, int endY, int boxLineWidth);

    void drawText(int text_x, int text_y, String text, int fontSize, int rotate, boolean bold, boolean isReverse,
                  boolean isUnderline);

    void drawBoxText(int startX, int startY, int endX, int endY, String text, int fontSize, boolean isReverse,
                     boolean isUnderline, int alignMode, int lineSpacing);

    void DrawBarcode1D(int x, int y, String barCode, String barCodeType, int barCodeRotate, int barCodeWidth,
                       int barCodeHeight);

    void DrawBarcodeQRcode(int x, int y, String qrcode, int qrcode_width, String errlevel, int qrcodeRotate);

    void drawBitmap(int x, int y, Bitmap sendBitmap, int printerRotate);

    boolean print(int pages, int locationMode);

    void clearPage();

    int getStatus();
}
