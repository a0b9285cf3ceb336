/*
 * Converts paper size types into display names, orientation flags and physical dimensions, and
 * lays out wrapped text inside rectangles on a PDFBox content stream. Every dimension getter reads
 * the inch values from getPaperWidthInch or getPaperHeightInch, which pick from the per-size
 * constants at the bottom. It then scales them by 25.4 for millimetres, 72 for PDF points or a
 * caller-given ppi for pixels. Both drawTextInRectangle overloads first replace characters the
 * font cannot encode via removeUnsupportedCharacters, then wrap text at spaces or at every
 * character, treating '|' as a forced line break. The caller supplies an open content stream, and
 * the methods leave colour, font and graphics state changed on it.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

import java.io.IOException;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;

/**
 * PDF出力ユーティリティー
 */
public class PdfUtils {

    public static final String OWNER_PASSWORD = "OWNER_PASSWORD_PLACEHOLDER";

    /**
     * Maps each of the eight known sizes to a localized resource string, and any other value,
     * including null, yields the unknown resource. Landscape and portrait variants get distinct
     * strings, unlike getPaperSizeShortName.
     */
    public static String getPaperSizeName(Context context, Consts.PaperSizeType paperSizeType) {
        if (paperSizeType == Consts.PaperSizeType.A3Landscape) {
            return context.getString(R.string.a3_landscape);
        } else if (paperSizeType == Consts.PaperSizeType.A3Portrait) {
            return context.getString(R.string.a3_portrait);
        } else if (paperSizeType == Consts.PaperSizeType.A4Landscape) {
            return context.getString(R.string.a4_landscape);
        } else if (paperSizeType == Consts.PaperSizeType.A4Portrait) {
            return context.getString(R.string.a4_portrait);
        } else if (paperSizeType == Consts.PaperSizeType.B4JisLandscape) {
            return context.getString(R.string.b4_jis_landscape);
        } else if (paperSizeType == Consts.PaperSizeType.B4JisPortrait) {
            return context.getString(R.string.b4_jis_portrait);
        } else if (paperSizeType == Consts.PaperSizeType.B5JisLandscape) {
            return context.getString(R.string.b5_jis_landscape);
        } else if (paperSizeType == Consts.PaperSizeType.B5JisPortrait) {
            return context.getString(R.string.b5_jis_portrait);
        } else {
            return context.getString(R.string.unknown);
        }
    }

    /**
     * Returns the sheet name alone, so both orientations of a size share one label: A4Landscape
     * and A4Portrait both give "A4". Unmatched or null input gives a fixed English fallback rather
     * than a resource string.
     */
    public static String getPaperSizeShortName(Consts.PaperSizeType paperSizeType) {
        if (paperSizeType == Consts.PaperSizeType.A3Landscape) {
            return "A3";
        } else if (paperSizeType == Consts.PaperSizeType.A3Portrait) {
            return "A3";
        } else if (paperSizeType == Consts.PaperSizeType.A4Landscape) {
            return "A4";
        } else if (paperSizeType == Consts.PaperSizeType.A4Portrait) {
            return "A4";
        } else if (paperSizeType == Consts.PaperSizeType.B4JisLandscape) {
            return "B4(JIS)";
        } else if (paperSizeType == Consts.PaperSizeType.B4JisPortrait) {
            return "B4(JIS)";
        } else if (paperSizeType == Consts.PaperSizeType.B5JisLandscape) {
            return "B5(JIS)";
        } else if (paperSizeType == Consts.PaperSizeType.B5JisPortrait) {
            return "B5(JIS)";
        } else {
            return "Unknown paper size";
        }
    }

    /**
     * True only for the four Landscape constants; portrait, unknown and null all return false.
     */
    public static boolean isPaperSizeLandscape(Consts.PaperSizeType paperSizeType) {
        return paperSizeType == Consts.PaperSizeType.A3Landscape
                || paperSizeType == Consts.PaperSizeType.A4Landscape
                || paperSizeType == Consts.PaperSizeType.B4JisLandscape
                || paperSizeType == Consts.PaperSizeType.B5JisLandscape;
    }

    /**
     * For example, A4Portrait is 8.27 in, so 8.27 × 25.4 ≈ 210.06 mm. An unmatched type gives 0
     * inches and so 0 here and in every other unit getter.
     */
    public static float getPaperWidthMm(Consts.PaperSizeType paperSizeType) {
        return getPaperWidthInch(paperSizeType) * 25.4F;
    }

    public static float getPaperHeightMm(Consts.PaperSizeType paperSizeType) {
        return getPaperHeightInch(paperSizeType) * 25.4F;
    }

    /**
     * PDF user space uses 72 points per inch, so A4Portrait gives 8.27 × 72 = 595.44 pt wide and
     * 11.69 × 72 = 841.68 pt high.
     */
    public static float getPaperWidthPt(Consts.PaperSizeType paperSizeType) {
        return getPaperWidthInch(paperSizeType) * 72.0F;
    }

    public static float getPaperHeightPt(Consts.PaperSizeType paperSizeType) {
        return getPaperHeightInch(paperSizeType) * 72.0F;
    }

    /**
     * Pixel size depends on the caller's resolution: at 300 ppi, A4Portrait is 8.27 × 300 = 2481
     * px wide. The float result is not rounded.
     */
    public static float getPaperWidthPx(Consts.PaperSizeType paperSizeType, int ppi) {
        return getPaperWidthInch(paperSizeType) * ppi;
    }

    public static float getPaperHeightPx(Consts.PaperSizeType paperSizeType, int ppi) {
        return getPaperHeightInch(paperSizeType) * ppi;
    }

    /**
     * Picks the width constant for the type, and each landscape width equals the matching portrait
     * height. A null or unlisted type falls through every branch to 0.
     */
    public static float getPaperWidthInch(Consts.PaperSizeType paperSizeType) {
        if (paperSizeType == Consts.PaperSizeType.A3Landscape) {
            return (float) A3_LANDSCAPE_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.A3Portrait) {
            return (float) A3_PORTRAIT_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.A4Landscape) {
            return (float) A4_LANDSCAPE_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.A4Portrait) {
            return (float) A4_PORTRAIT_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B4JisLandscape) {
            return (float) B4_JIS_LANDSCAPE_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B4JisPortrait) {
            return (float) B4_JIS_PORTRAIT_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B5JisLandscape) {
            return (float) B5_JIS_LANDSCAPE_W_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B5JisPortrait) {
            return (float) B5_JIS_PORTRAIT_W_INCH;
        }

        // Returns zero rather than throwing, so a caller that multiplies the result gets a
        // zero-size page without any error.
        return 0.0F;
    }

    /**
     * Mirrors getPaperWidthInch using the height constants, with the same 0 fallback.
     */
    public static float getPaperHeightInch(Consts.PaperSizeType paperSizeType) {
        if (paperSizeType == Consts.PaperSizeType.A3Landscape) {
            return (float) A3_LANDSCAPE_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.A3Portrait) {
            return (float) A3_PORTRAIT_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.A4Landscape) {
            return (float) A4_LANDSCAPE_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.A4Portrait) {
            return (float) A4_PORTRAIT_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B4JisLandscape) {
            return (float) B4_JIS_LANDSCAPE_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B4JisPortrait) {
            return (float) B4_JIS_PORTRAIT_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B5JisLandscape) {
            return (float) B5_JIS_LANDSCAPE_H_INCH;

        } else if (paperSizeType == Consts.PaperSizeType.B5JisPortrait) {
            return (float) B5_JIS_PORTRAIT_H_INCH;
        }

        return 0.0F;
    }

    /**
     * Builds a copy of str in which each char the font can encode is kept and every other one
     * becomes '?'. The result always has the same length as str and can be passed to showText.
     * Each UTF-16 char is tested alone, so a character outside the Basic Multilingual Plane is
     * tested as two separate halves. A null str fails at str.length().
     */
    public static String removeUnsupportedCharacters(String str, PDFont font) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            try {
                // A null result or any exception from encode counts as not encodable, and the
                // catch keeps one bad character from aborting the whole string.
                boolean canEncode = (font.encode(Character.toString(c)) != null);
                if (canEncode) {
                    stringBuilder.append(c);
                } else {
                    stringBuilder.append('?');
                }
            } catch (Exception e) {
                stringBuilder.append('?');
            }
        }

        return stringBuilder.toString();
    }

    /**
     * 文字列にWinAnsiEncodingで表現できない文字が含まれているか判定します。
     *
     * @param str 文字列
     * @return 文字列にWinAnsiEncodingで表現できない文字が含まれている場合、true
     */
    public static boolean containsNonWinAnsiChar(String str) {
        // Null is treated as having nothing to flag.
        if (null == str) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Each char's numeric value is looked up as a code in the WinAnsi table, and the first
            // miss ends the scan.
            if (!WinAnsiEncoding.INSTANCE.contains(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws str inside rectangle as left-aligned wrapped lines starting at the top. Drawing stops
     * once the next baseline would fall below the padded bottom, and the rest of the text is
     * dropped. With useOnlySpaceBreaker the text is split on single spaces and each piece is drawn
     * followed by a space; otherwise a line may wrap between any two chars.
     */
    public static void drawTextInRectangle(PDPageContentStream contentStream, String str,
                                           PDRectangle rectangle, PDFont font, float fontSize,
                                           PDColor fontColor, boolean useOnlySpaceBreaker) throws IOException {
        // Insets 5 points on every side, so a 100 × 40 rectangle at (0,0) gives an inner box
        // starting at (5,5) that is 90 × 30. A rectangle narrower or shorter than 10 points gives
        // a negative inner size.
        PDRectangle innerRect = new PDRectangle(
                rectangle.getLowerLeftX() + 5.0F, // 左側パディング
                rectangle.getLowerLeftY() + 5.0F, // 下側パディング
                rectangle.getWidth() - 10.0F, // 右側パディング
                rectangle.getHeight() - 10.0F // 上側パディング
        );
        final String tmp = removeUnsupportedCharacters(str, font);

        // Line spacing comes from the font bounding box in 1/1000 em units, so a box 1200 units
        // tall at 10 pt gives 12 pt per line.
        final float lineHeight = (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0F) * fontSize;
        // Holds the room left on the current line; it shrinks as text is shown and resets to the
        // inner width on each break.
        float currentLineWidth = innerRect.getWidth();

        //  Flow Content from upper left to lower right
        float baseX = innerRect.getLowerLeftX();
        // The first baseline sits one line height below the inner top, so the first line's glyphs
        // stay inside the box.
        float baseY = innerRect.getUpperRightY() - lineHeight;

        contentStream.setNonStrokingColor(fontColor);
        contentStream.setFont(font, fontSize);
        contentStream.beginText();
        // From here on, each newLineAtOffset moves relative to the start of the current line, not
        // to the pen position.
        contentStream.newLineAtOffset(baseX, baseY);

        if (useOnlySpaceBreaker) {
            // Splitting on a single space means consecutive spaces produce empty words, and each
            // is drawn as one extra space.
            String[] tmpWords = tmp.split(" ");
            for (String word : tmpWords) {

                // 実体文字列の折り返し
                if (word.equals("|")) {
                    // A "|" word breaks the line and is not drawn. It acts as a break only when it
                    // stands between spaces, as in "a | b", while "a|b" is drawn as ordinary text.
                    baseY = baseY - lineHeight;
                    if (baseY < innerRect.getLowerLeftY()) {
                        break; // we are out of bounds
                    }
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    // baseX always equals the inner left edge here, so the x offset is 0 and the
                    // pen returns to the line start one line lower.
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                    continue;
                }

                // 文字列の折り返し
                final float newLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
                // Only the word's own width is checked against the remaining room, not its
                // trailing space. A word wider than the whole inner box is still drawn after the
                // break and extends past the right edge.
                if (newLineWidth < 0) {
                    baseY = baseY - lineHeight;
                    // break ends the loop, so all remaining words are skipped, while endText below
                    // still runs.
                    if (baseY < innerRect.getLowerLeftY()) {
                        break; // we are out of bounds
                    }
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                }
                contentStream.showText(word + " ");
                // Subtracts the word plus the space appended to it, matching what showText just
                // drew.
                currentLineWidth = currentLineWidth - ((font.getStringWidth(word) / 1000.0F) * fontSize + (font.getStringWidth(" ") / 1000.0F) * fontSize);
            }
        } else {
            // Each UTF-16 unit is a possible wrap point in this mode, so text without spaces still
            // wraps.
            char[] trimmedChars = tmp.toCharArray();
            for (char c : trimmedChars) {
                String word = String.valueOf(c);

                // 実体文字列の折り返し
                if (word.equals("|")) {
                    // In this mode any '|' character, even inside a word, forces a break and is
                    // not drawn.
                    baseY = baseY - lineHeight;
                    if (baseY < innerRect.getLowerLeftY()) {
                        break; // we are out of bounds
                    }
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                    continue;
                }

                // 文字列の折り返し
                final float newLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
                if (newLineWidth < 0) {
                    baseY = baseY - lineHeight;
                    if (baseY < innerRect.getLowerLeftY()) {
                        break; // we are out of bounds
                    }
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                }
                contentStream.showText(word);
                currentLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
            }
        }

        // Closes the text object opened above, so the caller can draw other content on the stream
        // afterwards.
        contentStream.endText();
    }

    /**
     * Uses the same layout as the other overload, but first measures the text to paint a
     * translucent background band behind it. The first pass only counts lines and the second pass
     * draws. Neither pass checks the bottom edge, so text and band can extend below rectangle.
     */
    public static void drawTextInRectangle(PDPageContentStream contentStream, String str,
                                           PDRectangle rectangle, PDFont font, float fontSize,
                                           PDColor fontColor, PDColor backgroundColor, float alpha, boolean useOnlySpaceBreaker) throws IOException {
        PDRectangle innerRect = new PDRectangle(
                rectangle.getLowerLeftX() + 5.0F, // 左側パディング
                rectangle.getLowerLeftY() + 5.0F, // 下側パディング
                rectangle.getWidth() - 10.0F, // 右側パディング
                rectangle.getHeight() - 10.0F // 上側パディング
        );
        final String tmp = removeUnsupportedCharacters(str, font);

        final float lineHeight = (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0F) * fontSize;
        float currentLineWidth = innerRect.getWidth();

        //  Flow Content from upper left to lower right
        float baseX = innerRect.getLowerLeftX();
        float baseY = innerRect.getUpperRightY();

        // Starts at 1 because the first line exists before any break, and each '|' or width
        // overflow adds one.
        int lineCount = 1; // １行目から数える
        // This counting pass follows the same wrap rules as the drawing pass below, so the counted
        // lines match the drawn ones. The two passes must be changed together.
        if (useOnlySpaceBreaker) {
            String[] tmpWords = tmp.split(" ");
            for (String word : tmpWords) {

                // 実体文字列の折り返し
                if (word.equals("|")) {
                    currentLineWidth = innerRect.getWidth();
                    lineCount++;
                    continue;
                }

                // 文字列の折り返し
                final float newLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
                if (newLineWidth < 0) {
                    currentLineWidth = innerRect.getWidth();
                    lineCount++;
                }
                currentLineWidth = currentLineWidth - ((font.getStringWidth(word) / 1000.0F) * fontSize + (font.getStringWidth(" ") / 1000.0F) * fontSize);

            }
        } else {
            char[] trimmedChars = tmp.toCharArray();
            for (char c : trimmedChars) {
                String word = String.valueOf(c);

                // 実体文字列の折り返し
                if (word.equals("|")) {
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    lineCount++;
                    continue;
                }

                // 文字列の折り返し
                final float newLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
                if (newLineWidth < 0) {
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    lineCount++;
                }
                currentLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
            }
        }

        // 背景の高さ
        baseY = ((lineCount + 1) * lineHeight);

        // 背景を書き込み
        if (alpha > 0.0f) {
            // baseY now holds a height, not a coordinate: lineCount plus one line heights, so 3
            // lines at 12 pt give 48 pt. The band is measured down from the outer rectangle's top
            // across its full unpadded width. An alpha at or below 0 skips the band.
            contentStream.setNonStrokingColor(backgroundColor);
            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
            // This alpha applies to all later fills until it is reset, which is why the text pass
            // sets it back to 1.
            graphicsState.setNonStrokingAlphaConstant(alpha);
            contentStream.setGraphicsStateParameters(graphicsState);
            contentStream.setNonStrokingColor(backgroundColor);
            contentStream.addRect(
                    rectangle.getLowerLeftX(), // x-coordinate of the lower left corner
                    rectangle.getUpperRightY() - baseY, // y-coordinate of the lower left corner
                    rectangle.getWidth(), // width
                    baseY // height
            );
            contentStream.fill();
        }

        // reset
        currentLineWidth = innerRect.getWidth();

        // 前景の描画位置
        baseX = innerRect.getLowerLeftX();
        // Drawing restarts from the top with fresh values, because the counting pass changed baseX
        // and currentLineWidth.
        baseY = innerRect.getUpperRightY() - lineHeight;

        // 前景を書き込み
        PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
        // Without resetting alpha to opaque, the text would inherit the background's transparency.
        graphicsState.setNonStrokingAlphaConstant(1.0f);
        contentStream.setGraphicsStateParameters(graphicsState);
        contentStream.setNonStrokingColor(fontColor);
        contentStream.setFont(font, fontSize);
        contentStream.beginText();
        contentStream.newLineAtOffset(baseX, baseY);
        if (useOnlySpaceBreaker) {
            String[] tmpWords = tmp.split(" ");
            for (String word : tmpWords) {

                // 実体文字列の折り返し
                if (word.equals("|")) {
                    baseY = baseY - lineHeight;
                    // This is the same zero-x relative move as in the other overload; baseY is
                    // updated but never compared with the bottom edge.
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    continue;
                }

                // 文字列の折り返し
                final float newLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
                if (newLineWidth < 0) {
                    baseY = baseY - lineHeight;
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                }
                contentStream.showText(word + " ");
                currentLineWidth = currentLineWidth - ((font.getStringWidth(word) / 1000.0F) * fontSize + (font.getStringWidth(" ") / 1000.0F) * fontSize);
            }
        } else {
            char[] trimmedChars = tmp.toCharArray();
            for (char c : trimmedChars) {
                String word = String.valueOf(c);

                // 実体文字列の折り返し
                if (word.equals("|")) {
                    baseY = baseY - lineHeight;
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                    continue;
                }

                // 文字列の折り返し
                final float newLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
                if (newLineWidth < 0) {
                    baseY = baseY - lineHeight;
                    contentStream.newLineAtOffset(baseX - innerRect.getLowerLeftX(), -lineHeight);
                    baseX = innerRect.getLowerLeftX();
                    currentLineWidth = innerRect.getWidth();
                }
                contentStream.showText(word);
                currentLineWidth = currentLineWidth - (font.getStringWidth(word) / 1000.0F) * fontSize;
            }
        }
        contentStream.endText();
    }

    /*
     *   A3 サイズ
     */
    private static final double A3_PORTRAIT_W_INCH = 11.69F;
    private static final double A3_PORTRAIT_H_INCH = 16.54F;
    /**
     * Landscape constants are the portrait values swapped, so for every size the landscape width
     * exceeds its height, consistent with isPaperSizeLandscape.
     */
    private static final double A3_LANDSCAPE_W_INCH = 16.54F;
    private static final double A3_LANDSCAPE_H_INCH = 11.69F;

    /*
     *   A4 サイズ
     */
    private static final double A4_PORTRAIT_W_INCH = 8.27F;
    private static final double A4_PORTRAIT_H_INCH = 11.69F;
    private static final double A4_LANDSCAPE_W_INCH = 11.69F;
    private static final double A4_LANDSCAPE_H_INCH = 8.27F;

    /*
     *   B4 JIS サイズ
     */
    private static final double B4_JIS_LANDSCAPE_W_INCH = 14.33F;
    private static final double B4_JIS_LANDSCAPE_H_INCH = 10.12F;
    private static final double B4_JIS_PORTRAIT_W_INCH = 10.12F;
    private static final double B4_JIS_PORTRAIT_H_INCH = 14.33F;

    /*
     *   B5 JIS サイズ
     */
    private static final double B5_JIS_LANDSCAPE_W_INCH = 10.12F;
    private static final double B5_JIS_LANDSCAPE_H_INCH = 7.17F;
    private static final double B5_JIS_PORTRAIT_W_INCH = 7.17F;
    private static final double B5_JIS_PORTRAIT_H_INCH = 10.12F;

}
