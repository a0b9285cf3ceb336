/*
 * Derives the spot-table area of a page from the paper size. The table is the paper reduced by 0.5
 * inch in width and 0.65 inch in height. That size is given in inches, millimetres (25.4 per
 * inch), PDF points (72 per inch) or pixels at a caller-supplied dpi.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.export.PdfUtils;

/**
 * スポット表出力関連のユーティリティ群
 */
public class SpotSheetExportUtils {

    /**
     * スポット表の表本体表示領域
     *
     * @param paperSize 用紙サイズ
     */
    public static PDRectangle getTableRectPt(Consts.PaperSizeType paperSize) {
        // Offsets of 18 pt (0.25 in) from the left and 28.8 pt (0.4 in) from the bottom leave 0.25
        // in on the right and 0.25 in at the top after the size reductions.
        return new PDRectangle(
                18.0F,
                28.8F,
                getTableWidthPt(paperSize),
                getTableHeightPt(paperSize)
        );
    }

    // スポット表の横幅サイズ指定
    public static float getTableWidthInch(Consts.PaperSizeType paperSize) {
        return  PdfUtils.getPaperWidthInch(paperSize) - 0.5F;
    }

    // スポット表の縦幅サイズ指定
    public static float getTableHeightInch(Consts.PaperSizeType paperSize) {
        return PdfUtils.getPaperHeightInch(paperSize) - 0.5F - 0.15F;
    }

    // スポット表の横幅サイズ指定
    public static float getTableWidthMm(Consts.PaperSizeType paperSize) {
        return getTableWidthInch(paperSize) * 25.4F;
    }

    // スポット表の縦幅サイズ指定
    public static float getMapHeightMm(Consts.PaperSizeType paperSize) {
        // Returns the table height in millimetres.
        return getTableHeightInch(paperSize) * 25.4F;
    }

    public static float getTableWidthPt(Consts.PaperSizeType paperSize) {
        return getTableWidthInch(paperSize) * 72F;
    }

    public static float getTableHeightPt(Consts.PaperSizeType paperSize) {
        return getTableHeightInch(paperSize) * 72F;
    }

    public static float getTableWidthPx(Consts.PaperSizeType paperSize, int dpi) {
        return getTableWidthInch(paperSize) * dpi;
    }

    public static float getTableHeightPx(Consts.PaperSizeType paperSize, int dpi) {
        return getTableHeightInch(paperSize) * dpi;
    }
}
