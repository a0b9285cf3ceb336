/*
 * Stand-in for QRGen's Android module (net.glxn.qrgen:android, not served; only its core is):
 * encodes text as a QR code with the served zxing core (QRCodeWriter, UTF-8) and draws it into an
 * android.graphics.Bitmap of the asked size, in the asked on/off colours (black on white by default,
 * 125 x 125 pixels unless withSize says otherwise).
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;

import com.google.zxing.EncodeHintType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QRCode {

    private final String text;
    private int width = 125;
    private int height = 125;
    private int onColor = 0xFF000000;
    private int offColor = 0xFFFFFFFF;
    private ErrorCorrectionLevel errorCorrection = ErrorCorrectionLevel.L;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** ARGB colours of the dark modules and of the background. */
    public QRCode withColor(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
        return this;
    }

    public QRCode withErrorCorrection(ErrorCorrectionLevel level) {
        this.errorCorrection = level;
        return this;
    }

    /** The QR code as a bitmap; text that cannot be encoded is an IllegalArgumentException. */
    public Bitmap bitmap() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // This stub always sets UTF-8 and has no withCharset. QRGen sets the character set only
        // when withCharset is called, and otherwise leaves zxing's own default.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // Real QRGen throws its own QRGenerationException here, while this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot encode \"" + text + "\" as a QR code", e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                pixels[row + x] = matrix.get(x, y) ? onColor : offColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
