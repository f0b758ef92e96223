/*
 * Builds the byte stream for one CPCL-style label page. setPage stores a header, and each draw
 * method appends command text through add into the growing listData buffer. getPageData joins the
 * header, the command list and a PRINT trailer into totalData, then empties the list for the next
 * page. Text, boxed text, background text and QR payloads are GBK-encoded; other commands use the
 * platform default charset. setPage must run before getPageData, since the header is null until
 * then.
 */
package ixlavik.cpcl;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class _PrinterPageImpl {
    /**
     * Page header written by setPage and extended by getPageData when rotate is 1.
     */
    private String begin;
    private String end;
    /**
     * Both buffers start at 1024*8*16 = 131072 bytes. add grows listData, and getPageData grows
     * totalData, when a page needs more.
     */
    private byte[] totalData = new byte[1024 * 8 * 16];
    /**
     * Count of valid bytes in totalData after the last getPageData; the array can be longer, so
     * this value, not the array length, marks the end of the page.
     */
    private int totalDataLen = 0;

    /**
     * Commands queued since the last clear or getPageData; only the first listDataLen bytes count,
     * and bytes past that are stale.
     */
    private byte[] listData = new byte[1024 * 8 * 16];
    private int listDataLen = 0;

    /**
     * Leaves begin null, so setPage is needed before a page can be built.
     */
    public _PrinterPageImpl() {
        listDataLen = 0;
    }

    public void setPage(int textEditWidth, int textEditHeight) {
        // Height goes into the first line and width into PAGE-WIDTH, the reverse of the parameter
        // order: setPage(576, 400) gives ! 0 200 200 400 1 and then PAGE-WIDTH 576, each ending in
        // CRLF.
        begin = String.format("! 0 200 200 %d 1\r\n" + "PAGE-WIDTH %d \r\n", textEditHeight, textEditWidth);
    }

    /**
     * Drops queued commands by resetting the length only; the header from setPage stays, so the
     * next page reuses it.
     */
    public void clear() {
        listDataLen = 0;
    }

    public void drawLine(int startX, int startY, int endX, int endY, int lineWidth) {
        String str = String.format("LINE %d %d %d %d %d\r\n", startX, startY, endX, endY, lineWidth);
        add(str.getBytes());
    }


    public void drawbox(int startX, int startY, int endX, int endY, int lineWidth) {
        String str = String.format("BOX %d %d %d %d %d\r\n", startX, startY, endX, endY, lineWidth);
        add(str.getBytes());
    }

    /**
     * drawText sends no SETMAG before sizes 1 to 5, so a scale set here applies to such text until
     * drawText resets it to 0 0 at its end. Sizes 6 to 8, sizes outside 1 to 8, and every
     * drawBackText call replace it.
     */
    public void textScaleXY(int scaleX, int scaleY) {
        add(String.format("SETMAG %d %d\r\n", scaleX, scaleY).getBytes());
    }

    /**
     * f_height sizes the reverse block below; drawBoxText calls this with its bold and underline
     * flags in the sixth and seventh flag places and false for the last.
     */
    public void drawText(int text_x, int text_y, String text, int fontSize, int rotate, boolean bold, boolean underline,
                         boolean reverse) {
        int f_name = 24;
        int f_size = 0;
        int f_width = 12;
        int f_height = 24;

        // Underline and bold are switched on before the text command and off after it, so they
        // cover only this string.
        if (underline) {
            add("UNDERLINE ON\r\n".getBytes());
        }
        if (bold) {
            add("SETBOLD 1\r\n".getBytes());
        }

        String textScale = "";
        // Sizes 1 to 5 pick a font number with no magnification, while sizes 6 to 8 reuse font 24
        // or 56 magnified; size 6 is font 24 at SETMAG 2 2 with a 48-dot height. Any other size, 0
        // included, falls back to font 24 and sends SETMAG 0 0.
        if (fontSize == 1) {
            f_name = 55;
            f_width = 8;
            f_height = 16;
        } else if (fontSize == 2) {
            f_name = 20;
            f_width = 10;
            f_height = 20;
        } else if (fontSize == 3) {
            f_name = 24;
            f_width = 12;
            f_height = 24;
        } else if (fontSize == 4) {
            f_name = 28;
            f_width = 14;
            f_height = 28;
        } else if (fontSize == 5) {
            f_name = 56;
            f_width = 16;
            f_height = 32;
        } else if (fontSize == 6) {
            f_name = 24;
            f_width = 24;
            f_height = 48;
            textScale = String.format("SETMAG %d %d\r\n", 2, 2);
            add(textScale.getBytes());
        } else if (fontSize == 7) {
            f_name = 56;
            f_width = 32;
            f_height = 64;
            textScale = String.format("SETMAG %d %d\r\n", 2, 2);
            add(textScale.getBytes());
        } else if (fontSize == 8) {
            f_name = 56;
            f_width = 48;
            f_height = 96;
            textScale = String.format("SETMAG %d %d\r\n", 3, 3);
            add(textScale.getBytes());
        } else {
            f_name = 24;
            f_width = 12;
            f_height = 24;
            add("SETMAG 0 0\r\n".getBytes());
        }
        // rotate 0 to 3 select T, VT, T180 and T270; any other value keeps T.
        String cmd = "T";
        if (rotate == 0) {
            cmd = "T";
        } else if (rotate == 1) {
            cmd = "VT";
        } else if (rotate == 2) {
            cmd = "T180";
        } else if (rotate == 3) {
            cmd = "T270";
        }
        // %s prints the int font fields as plain decimals, and f_size stays 0. Size 3, rotate 0,
        // position (10, 20) and text AB give T 24 0 10 20 AB with CRLF.
        String str = String.format("%s %s %s %d %d %s\r\n", cmd, f_name, f_size, text_x, text_y, text);
        byte[] byteStr = null;

        try {
            // The whole command is GBK-encoded so non-ASCII text reaches the printer as GBK bytes.
            // If the charset is unsupported, the text command is dropped while the style commands
            // around it are still sent.
            byteStr = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            byteStr = null;
        }
        if (byteStr != null) {
            add(byteStr);
        }


        if (reverse) {
            byte[] bytetext = null;

            try {
                bytetext = text.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            if (bytetext == null) {
                return;
            }

            // The inverse bar is f_height/2 dots per GBK byte and f_height thick: size 3 with AB
            // gives 12 * 2 = 24 dots, and a single two-byte GBK character also takes 24 dots.
            int block_w = f_height / 2 * bytetext.length;
            INVERSE(text_x, text_y, text_x + block_w, text_y, f_height);
        }
        if (underline) {
            add("UNDERLINE OFF\r\n".getBytes());
        }

        if (bold) {
            add("SETBOLD 0\r\n".getBytes());
        }

        // SETMAG goes back to 0 0 after every size, so the scale of sizes 6 to 8 does not carry
        // into later text.
        add("SETMAG 0 0\r\n".getBytes());
    }

    /**
     * Wraps text inside the box from (x0, y0) to (x1, y1) as separate drawText lines spaced by
     * font height plus line_gap; offset indents only the first line. Lines are measured in GBK
     * bytes times the font width from the table below, so a two-byte character counts twice.
     */
    public void drawBoxText(int x0, int y0, int x1, int y1, String text, int fontSize, boolean bold,
                            boolean underline, int offset, int line_gap) {
        int f_width = 24; // text width default
        int f_height = 24; // text height default

        switch (fontSize) {
            case 1:
                f_width = 8;
                f_height = 16;
                break;
            case 2:
                f_width = 10;
                f_height = 20;
                break;
            case 3:
                f_width = 12;
                f_height = 24;
                break;
            case 4:
                f_width = 14;
                f_height = 28;
                break;
            case 5:
                f_width = 16;
                f_height = 32;
                break;
            case 6:
                f_width = 24;
                f_height = 48;
                break;
            case 7:
                f_width = 32;
                f_height = 64;
                break;
            case 8:
                f_width = 48;
                f_height = 96;
                break;
            default:
                f_width = 12;
                f_height = 24;
                break;
        }

        // A box with x1 left of x0 gets width 0, so each line then holds one character.
        int block_w = x1 - x0;
        if (block_w < 0)
            block_w = 0;

        byte[] bytetext = null;
        int i = 1;
        int s = 0;
        int h = 0;
        // From here f_height is the line pitch, not the glyph height.
        f_height = f_height + line_gap;
        // The window text[s, i) grows one character per pass, and (bytes + 1) * f_width reserves
        // room for one more character. For size 3 (12 dots) in a 100-dot box with ABCDEFGHIJ, i =
        // 7 gives 96 and passes; at i = 8, (8 + 1) * 12 = 108 > 100, so ABCDEFGH is drawn and the
        // next line starts at index 8.
        while (i < text.length()) {
            // A line whose bottom would pass y1 ends the method; lines already queued stay and the
            // rest of the text is dropped.
            if (y0 + (f_height) * (h + 1) > y1)
                return;
            try {
                bytetext = text.substring(s, i).getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            if (bytetext == null)
                break;
            if ((bytetext.length + 1) * f_width + offset > block_w) {
                drawText(x0 + offset, y0 + (f_height) * h, text.substring(s, i), fontSize, 0, bold, underline, false);
                // The indent is spent after the first emitted line.
                offset = 0;
                s = i;

                h++;
            }
            i++;
        }

        // The loop never reaches the last character, so the tail (IJ in the example above) is
        // drawn here under the same height check. Text of one character skips the loop and is
        // drawn here whole; empty text draws nothing.
        if (y0 + f_height * (h + 1) > y1)
            return;

        if (s < text.length()) {
            drawText(x0 + offset, y0 + f_height * h, text.substring(s), fontSize, 0, bold, underline, false);
            offset = 0;
        }
    }

    /**
     * rotate 1 gives VBARCODE and any other value BARCODE. The fields go out as type, width, 1,
     * height, x, y, data: type 128, width 2, height 50 at (10, 20) with 123 gives BARCODE 128 2 1
     * 50 10 20 123 and CRLF.
     */
    public void drawBarcode1D(int x, int y, String barCode, String barCodeType, int barCodeRotate, int barCodeWidth,
                              int barCodeHeight) {
        String cmd = "BARCODE";
        if (barCodeRotate == 0) {
            cmd = "BARCODE";
        } else if (barCodeRotate == 1) {
            cmd = "VBARCODE";
        }

        String str = String.format("%s %s %d 1 %d %d %d %s\r\n", cmd, barCodeType, barCodeWidth,
                barCodeHeight, x, y, barCode);
        add(str.getBytes());
    }

    /**
     * Sends a QR header line, then errlevel followed by A and a comma, then the GBK-encoded
     * payload, then an ENDQR line; errlevel M gives MA, before the data. If GBK is unsupported,
     * the payload is left out but ENDQR is still sent. rotate 1 selects VBARCODE.
     */
    public void drawBarcodeQR(int x, int y, String qrcode, int qrcode_width, String errlevel, int qrcodeRotate) {
        String cmd = "BARCODE";
        if (qrcodeRotate == 1) {
            cmd = "VBARCODE";
        }
        String str = String.format("%s QR %d %d M %d U %d\r\n", cmd, x, y, 2, qrcode_width);
        add(str.getBytes());
        str = String.format("%sA,", errlevel);
        add(str.getBytes());

        byte[] buf = null;

        try {
            buf = qrcode.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            buf = null;
        }
        if (buf != null) {
            add(buf);
        }

        add("\r\nENDQR\r\n".getBytes());
    }

    /**
     * BACKGROUND is sent first and never reset here. SETMAG is set on every call and reset after
     * it, and sizes 9 and 10 scale by 4 and 5.
     */
    public void drawBackText(int text_x, int text_y, String text, String fontName, int fontSize, int rotate,
                             boolean bold, int backgound) {
        // Font numbers follow drawText's table for sizes 1 to 8, sizes 9 and 10 reuse font 56, and
        // any other size gets font 24; backgound is printed unchanged into the BACKGROUND command.
        int f_name = 24;
        int f_size = 0;
        int f_width = 12;
        int f_height = 24;
        String textScale = "";

        textScale = String.format("BACKGROUND %d\r\n", backgound);
        add(textScale.getBytes());

        if (fontSize == 1) {
            f_name = 55;
            f_width = 8;
            f_height = 16;
            add("SETMAG 0 0\r\n".getBytes());
        } else if (fontSize == 2) {
            f_name = 20;
            f_width = 10;
            f_height = 20;
            add("SETMAG 0 0\r\n".getBytes());
        } else if (fontSize == 3) {
            f_name = 24;
            f_width = 12;
            f_height = 24;
            add("SETMAG 0 0\r\n".getBytes());
        } else if (fontSize == 4) {
            f_name = 28;
            f_width = 14;
            f_height = 28;
            add("SETMAG 0 0\r\n".getBytes());
        } else if (fontSize == 5) {
            f_name = 56;
            f_width = 16;
            f_height = 32;
            add("SETMAG 0 0\r\n".getBytes());
        } else if (fontSize == 6) {
            f_name = 24;
            f_width = 12;
            f_height = 48;
            textScale = String.format("SETMAG %d %d\r\n", 2, 2);
            add(textScale.getBytes());
        } else if (fontSize == 7) {
            f_name = 56;
            f_width = 32;
            f_height = 64;
            textScale = String.format("SETMAG %d %d\r\n", 2, 2);
            add(textScale.getBytes());
        } else if (fontSize == 8) {
            f_name = 56;
            f_width = 48;
            f_height = 96;
            textScale = String.format("SETMAG %d %d\r\n", 3, 3);
            add(textScale.getBytes());
        } else if (fontSize == 9) {
            f_name = 56;
            f_width = 64;
            f_height = 128;
            textScale = String.format("SETMAG %d %d\r\n", 4, 4);
            add(textScale.getBytes());
        } else if (fontSize == 10) {
            f_name = 56;
            f_width = 80;
            f_height = 160;
            textScale = String.format("SETMAG %d %d\r\n", 5, 5);
            add(textScale.getBytes());
        } else {
            f_name = 24;
            f_width = 12;
            f_height = 24;
            add("SETMAG 0 0\r\n".getBytes());
        }
        if (bold) {
            add("SETBOLD 1\r\n".getBytes());
        }

        // rotate 0 to 3 select BKT, BKT90, BKT180 and BKT270, and other values keep BKT. The
        // command is built and GBK-encoded as in drawText, so size 9 at (5, 5) with X gives BKT 56
        // 0 5 5 X.
        String cmd = "BKT";
        if (rotate == 0) {
            cmd = "BKT";
        } else if (rotate == 1) {
            cmd = "BKT90";
        } else if (rotate == 2) {
            cmd = "BKT180";
        } else if (rotate == 3) {
            cmd = "BKT270";
        }
        String str = String.format("%s %s %s %d %d %s\r\n", cmd, f_name, f_size, text_x, text_y, text);
        byte[] byteStr = null;

        try {
            byteStr = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            byteStr = null;
        }
        if (byteStr != null) {
            add(byteStr);
        }

        if (bold) {
            add("SETBOLD 0\r\n".getBytes());
        }
        add("SETMAG 0 0\r\n".getBytes());
    }

    /**
     * Valid length of the array returned by getPageData; 0 before the first call.
     */
    public int getCpclLen() {
        return totalDataLen;
    }

    public byte[] getPageData(int rotate, int lacation) {
        // ZPROTATE90 is appended to the stored header itself, so it remains for later pages until
        // setPage rebuilds the header.
        if (rotate == 1) {
            begin += String.format("ZPROTATE90\r\n");
        }

        // Location 1, 2 and 3 queue GAP-SENSE, BAR-SENSE or BAR-SENSE LEFT, each followed by FORM,
        // after all drawn commands; other values queue nothing.
        if (lacation == 1) {
            add("GAP-SENSE\r\nFORM\r\n".getBytes());
        } else if (lacation == 2) {
            add("BAR-SENSE\r\nFORM\r\n".getBytes());
        } else if (lacation == 3) {
            add("BAR-SENSE LEFT\r\nFORM\r\n".getBytes());
        }

        end = String.format("PRINT\r\n");
        // Header and trailer lengths are taken in chars and used as byte counts when copying.
        totalDataLen = begin.length() + listDataLen + end.length();
        // totalData only grows, and the same array is returned on each call. A caller must
        // therefore use getCpclLen and finish with the bytes before the next call overwrites them.
        if (totalDataLen > totalData.length) {
            totalData = new byte[totalDataLen];
        }
        int pos = 0;
        System.arraycopy(begin.getBytes(), 0, totalData, pos, begin.length());
        pos += begin.length();

        System.arraycopy(listData, 0, totalData, pos, listDataLen);
        pos += listDataLen;

        System.arraycopy(end.getBytes(), 0, totalData, pos, end.length());
        // Emptying the list lets the next page start fresh while the header is kept.
        listDataLen = 0;

        return totalData;
    }

    /**
     * Grows to double the size or to the exact need, whichever is larger: at 131072 bytes holding
     * 131000, adding 100 grows it to 262144.
     */
    private void add(byte[] d) {
        if (listDataLen + d.length > listData.length) {
            listData = Arrays.copyOf(listData, Math.max(listData.length * 2, listDataLen + d.length));
        }
        System.arraycopy(d, 0, listData, listDataLen, d.length);
        listDataLen += d.length;
    }

    /**
     * Queues an INVERSE-LINE command; drawText uses it for reverse text, passing the same y for
     * both ends and the font height as the width.
     */
    private void INVERSE(int x0, int y0, int x1, int y1, int width) {
        String str = String.format("INVERSE-LINE %d %d %d %d %d\r\n", x0, y0, x1, y1, width);
        add(str.getBytes());
    }


    /**
     * Takes rows already packed 1 bit per dot, (w + 7) / 8 bytes per row, so w = 10 gives 2 bytes.
     * Data shorter than width * h is padded with zero bytes, and extra bytes are ignored. Each
     * byte is sent as two hex digits after the header, and rotate 1 chooses VEG.
     */
    public void drawBitmap(byte[] data, int w, int h, int x, int y, int rotate) {
        int width = (w + 7) / 8;
        byte bmpData[] = new byte[width * h];
        String cmd = "EG";

        if (rotate == 0) {
            cmd = "EG";
        } else if (rotate == 1) {
            cmd = "VEG";
        }

        String strCmdHeader = String.format("%s %d %d %d %d ", cmd, width, h, x, y);
        String strData = "";
        for (int i = 0; i < width * h; ++i) {
            if (i + 1 > data.length) {
                bmpData[i] = 0;
            } else {
                bmpData[i] = data[i];
            }
            strData += ByteToString(bmpData[i]);

        }
        strData += "\r\n";
        add(strCmdHeader.getBytes());
        add(strData.getBytes());

    }

    /**
     * Converts a bitmap to 1-bit rows and queues them as one hex EG command, or VEG when rotate is
     * 1; the header and the hex data go in a single add.
     */
    public void drawBitmap_eg(Bitmap bmp, int x, int y, int rotate) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int byteCountW = (w + 7) / 8;

        int[] bmpData = new int[w * h];

        byte[] outData = new byte[byteCountW * h];

        bmp.copyPixelsToBuffer(IntBuffer.wrap(bmpData));

        for (int yy = 0; yy < h; ++yy) {
            for (int xx = 0; xx < w; ++xx) {
                int c = bmpData[yy * w + xx];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = (c >> 0) & 0xFF;
                // Bits 16-23, 8-15 and 0-7 of each int are taken as r, g and b, and the weighted
                // gray is rounded. 0x808080 gives (128 * 100 + 50) / 100 = 128 and stays blank,
                // while 0x7F7F7F gives 127 and is set.
                int gray = (r * 30 + g * 59 + b * 11 + 50) / 100;
                if (gray < 128) {
                    // Bit 7 of each byte is the leftmost dot: x = 9 sets 0x40 in byte 1 of its
                    // row.
                    outData[byteCountW * yy + (xx / 8)] |= (0x80 >> (xx % 8));
                }
            }
        }

        String cmd = "EG";

        if (rotate == 0) {
            cmd = "EG";
        } else if (rotate == 1) {
            cmd = "VEG";
        }

        String strCmdHeader = String.format("%s %d %d %d %d ", cmd, byteCountW, h, x, y);
        String strData = "";
        for (int i = 0; i < outData.length; ++i) {
            strData += ByteToString(outData[i]);

        }
        strCmdHeader += strData;
        strCmdHeader += "\r\n";

        add(strCmdHeader.getBytes());
    }

    public void drawBitmap_cg(Bitmap bmp, int x, int y, int rotate) {
        if (bmp == null) {
            return;
        }

        int byteWidth = (bmp.getWidth() + 7) / 8;
        byte[] bmpBuf = new byte[byteWidth * bmp.getHeight()];

        // The short buffer holds one entry per pixel, so it fits bitmaps stored at two bytes per
        // pixel; copyPixelsToBuffer throws if the buffer is too small for the bitmap.
        short buf[] = new short[bmp.getWidth() * bmp.getHeight()];
        bmp.copyPixelsToBuffer(ShortBuffer.wrap(buf));

        // Pixels with value zero become set dots, packed 8 per byte from the high bit.
        for (int xx = 0; xx < bmp.getWidth(); ++xx) {
            for (int yy = 0; yy < bmp.getHeight(); ++yy) {
                if (buf[yy * bmp.getWidth() + xx] == 0) {
                    bmpBuf[byteWidth * yy + (xx / 8)] |= (0x80 >> (xx % 8));
                }
            }
        }

        String cmd = "CG";

        if (rotate == 0) {
            cmd = "CG";
        } else if (rotate == 1) {
            cmd = "VCG";
        }

        // Unlike EG, CG sends the packed bytes raw rather than as hex, and its header line ends
        // with a bare LF; rotate 1 selects VCG.
        String strCmdHeader = String.format("%s %d %d %d %d \n", cmd, byteWidth, bmp.getHeight(), x, y);
        add(strCmdHeader.getBytes());
        add(bmpBuf);
        add("\r\n".getBytes());
    }

    /**
     * Masking after the shift clears sign-extended bits, so (byte) 0xF0, which is -16, gives
     * nibbles 15 and 0 and returns F0.
     */
    private String ByteToString(byte data) {
        byte d1 = (byte) ((data >> 4) & 0x0F);
        byte d2 = (byte) (data & 0x0F);
        return IntToHex(d1) + IntToHex(d2);
    }

    /**
     * Maps 0 to 15 to an upper-case hex digit; other values log and return an empty string, which
     * ByteToString's masked nibbles cannot produce.
     */
    private String IntToHex(byte data) {
        String r = "";
        switch (data) {
            case 0:
                r = "0";
                break;
            case 1:
                r = "1";
                break;
            case 2:
                r = "2";
                break;
            case 3:
                r = "3";
                break;
            case 4:
                r = "4";
                break;
            case 5:
                r = "5";
                break;
            case 6:
                r = "6";
                break;
            case 7:
                r = "7";
                break;
            case 8:
                r = "8";
                break;
            case 9:
                r = "9";
                break;
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
            default:
                Log.d("long", "ch is error ");
                break;
        }
        return r;
    }
}
