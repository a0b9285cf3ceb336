/*
 * Draws a scaled on-screen mock-up of a spot-sheet PDF page. It shows a white sheet sized to the
 * chosen paper, a grid of spot cells inside the table area, a QR code with a logo in the table's
 * bottom-right corner, and the table border. Callers pass every layout setting through refresh,
 * which stores them in fields and requests a redraw. onDraw reads those fields and computes
 * mPreviewUnitPerPt before calling the per-cell helpers, which need it to turn point sizes into
 * view pixels. Nothing is drawn until refresh has supplied a paper size.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;

import net.glxn.qrgen.android.QRCode;

public class PdfSheetPreviewView extends View {

    /**
     * One Paint is shared by every drawing step, so each step sets the colour and style it needs
     * rather than relying on what the previous step left.
     */
    private final Paint    mPaint = new Paint();
    private final Path     mPath  = new Path();

    /**
     * View pixels per PDF point. onDraw recomputes it on every pass before drawing any cell, so
     * the cell helpers only see a valid value when called from onDraw.
     */
    private float mPreviewUnitPerPt;
    private Consts.PaperSizeType mPaperSize;
    private float mHeaderHeightPt;

    private int     mNumSpots;
    private int     mNumCols;
    private int     mNumRows;
    private boolean mIncludeStartSpot;
    private boolean mIncludeFinishSpot;
    private boolean mIsVerticalDirection;
    /**
     * Image width divided by image height; a negative value means the cells have no image column.
     */
    private float   mImageAspectRatio;

    /**
     * Font sizes in points; a description size below 0.1 is treated as having no description.
     */
    private float mNumberFontSize;
    private float mNameFontSize;
    private float mDescFontSize;

    public PdfSheetPreviewView(Context context) {
        super(context);
    }

    public PdfSheetPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PdfSheetPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * プレビューを更新します。
     */
    public void refresh(Consts.PaperSizeType paperSize, float headerHeightPt, int numSpots, int numCols, int numRows,
                        boolean includeStartSpot, boolean includeFinishSpot, boolean isVerticalDir, float imageAspectRatio,
                        float numberFontSize, float nameFontSize, float descFontSize) {

        mPaperSize = paperSize;
        mHeaderHeightPt = headerHeightPt;

        mNumSpots = numSpots;
        mNumCols = numCols;
        mNumRows = numRows;
        mIncludeStartSpot = includeStartSpot;
        mIncludeFinishSpot = includeFinishSpot;
        mIsVerticalDirection = isVerticalDir;
        mImageAspectRatio = imageAspectRatio;

        mNumberFontSize = numberFontSize;
        mNameFontSize = nameFontSize;
        mDescFontSize = descFontSize;

        // All fields are assigned before invalidating, so the next onDraw sees one consistent set
        // of settings.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 用紙サイズを設定していなければなにもしない
        if (mPaperSize == null) return;

        // 用紙サイズに応じたプレビュー領域
        final float paperWidthPt  = PdfUtils.getPaperWidthPt(mPaperSize);
        final float paperHeightPt = PdfUtils.getPaperHeightPt(mPaperSize);

        float previewWidth;
        float previewHeight;

        // The paper is fitted inside 95% of the view's width and height, keeping its aspect ratio.
        if (paperWidthPt > paperHeightPt) {
            // 横長プレビュー
            previewWidth = Math.min(getWidth() * 0.95F, getHeight() * 0.95F * paperWidthPt / paperHeightPt);
            // Example: a 1000 x 600 px view and a paper of 800 x 600 pt give previewWidth =
            // min(950, 570 * 800 / 600 = 760) = 760, previewHeight = 570 and 0.95 px per pt.
            previewHeight = paperHeightPt * previewWidth / paperWidthPt;
            mPreviewUnitPerPt = previewWidth / paperWidthPt;

        } else {
            // 縦長プレビュー
            previewHeight = Math.min(getHeight() * 0.95F, getWidth() * 0.95F * paperHeightPt / paperWidthPt);
            mPreviewUnitPerPt = previewHeight / paperHeightPt;
            previewWidth = paperWidthPt * previewHeight / paperHeightPt;
        }

        // Centres the scaled paper in the view.
        final RectF paperRect = new RectF(
                (getWidth() - previewWidth) / 2F,
                (getHeight() - previewHeight) / 2F,
                (getWidth() + previewWidth) / 2F,
                (getHeight() + previewHeight) / 2F
        );


        // 用紙
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(paperRect, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);


        // 表テーブル領域
        final PDRectangle rect = SpotSheetExportUtils.getTableRectPt(mPaperSize);
        // PDF coordinates grow upward from the lower-left corner while canvas coordinates grow
        // downward, so Y values are subtracted from the paper's bottom and the rectangle's upper Y
        // becomes the top edge.
        final RectF tableRect = new RectF(
                paperRect.left                    + rect.getLowerLeftX()  * mPreviewUnitPerPt,
                paperRect.bottom                  - rect.getUpperRightY() * mPreviewUnitPerPt,
                paperRect.left                    + rect.getUpperRightX() * mPreviewUnitPerPt,
                paperRect.bottom                  - rect.getLowerLeftY()  * mPreviewUnitPerPt
        );

        // 表テーブルヘッダ
        final float headerHeight = mHeaderHeightPt * mPreviewUnitPerPt;

        // スポット表テーブル
        float width  = tableRect.width();
        float height = tableRect.height();
        float cellWidth = width / mNumCols;
        // The header band at the top of the table is excluded before the remaining height is split
        // into rows.
        float cellHeight = (height - headerHeight) / mNumRows;

        float col = 0F;
        float row = 0F;
        for (int i = 0; i < mNumSpots; i++) {
            // When enabled, the first spot is the start spot and the last spot is the finish spot;
            // these cells get a pink number area instead of light blue.
            boolean isControlSpot =
                    (mIncludeStartSpot && i ==                0) ||
                    (mIncludeFinishSpot && i == mNumSpots - 1);
            boolean bottomLeftRight = isControlSpot == false;
            float cellLeft = tableRect.left          + col * cellWidth;
            float cellTop  = tableRect.top + headerHeight + row * cellHeight;
            RectF cell = new RectF(
                    cellLeft,
                    cellTop,
                    cellLeft + cellWidth,
                    cellTop  + cellHeight
            );

            if (PdfUtils.isPaperSizeLandscape(mPaperSize)) {
                drawLandscapeSpotCell(canvas, cell, bottomLeftRight);
            } else {
                drawPortraitSpotCell(canvas, cell, bottomLeftRight);
            }

            // Vertical direction fills each column top to bottom before moving right; otherwise
            // each row is filled left to right. The loop stops once the grid is full, so with 2
            // columns and 3 rows, spots after the sixth are not drawn.
            if (mIsVerticalDirection) {
                row += 1F;
                if (mNumRows <= row) {
                    col += 1F;
                    if (mNumCols <= col) break;
                    row = 0F;
                }
            } else {
                col += 1F;
                if (mNumCols <= col) {
                    row += 1F;
                    if (mNumRows <= row) break;
                    col = 0F;
                }
            }
        }

        // QRコード、NaviTabiロゴ
        float qrSize = Math.min(
                72F * mPreviewUnitPerPt,
                Math.min(cellWidth, cellHeight)
        );
        // The QR side is limited to one inch (72 pt) in view pixels, to the shorter cell side, and
        // to half the longer cell side. Example: unit 0.5 and a 100 x 40 cell give min(36, 40) =
        // 36, then min(36, 50) = 36.
        qrSize = Math.min(qrSize, Math.max(cellWidth, cellHeight) / 2F);
        final RectF qrCodeRect = new RectF(
                tableRect.right  - qrSize,
                tableRect.bottom - qrSize,
                tableRect.right,
                tableRect.bottom
        );
        // A 300 x 300 bitmap is generated on every draw and scaled into qrCodeRect. The null
        // source rectangle makes drawBitmap use the whole bitmap.
        Bitmap qr = QRCode
                .from("renrirex")
                .withSize(300, 300)
                .withColor(0xFF1A1A1A, 0xFFFFFFFF)
                .withErrorCorrection(ErrorCorrectionLevel.M)
                .bitmap();
        canvas.drawBitmap(qr, null, qrCodeRect, mPaint);
        // The logo is a square of side 3/5 of qrSize, placed just left of the QR code and inset by
        // qrSize/5 on each side.
        final RectF logoRect = new RectF(
                tableRect.right  - qrSize * 2 + qrSize / 5,
                tableRect.bottom - qrSize     + qrSize / 5,
                tableRect.right  - qrSize     - qrSize / 5,
                tableRect.bottom              - qrSize / 5
        );
        // The logo resource is decoded again on every draw.
        final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.renrirex_logo);
        canvas.drawBitmap(logo, null, logoRect, mPaint);


        // 表テーブルの枠
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawRect(tableRect, mPaint);
    }

    /**
     * Lays a cell out left to right: a number column twice the number font size wide, an optional
     * image column, then the name and description area with a name band at its top. The
     * bottomLeftCut flag only selects the number-area colour.
     */
    private void drawLandscapeSpotCell(Canvas canvas, RectF cell, boolean bottomLeftCut) {

        float left = cell.left;
        float top  = cell.top;
        float cellWidth  = cell.width();
        float cellHeight = cell.height();

        final float numberWidthPx = mNumberFontSize * mPreviewUnitPerPt * 2F;
        // Image width follows the aspect ratio but is clamped so the number and image columns fit
        // in the cell. Example: ratio 1.5, height 40, width 100 and a number column of 20 give
        // min(60, 80) = 60.
        final float imageWidthPx = mImageAspectRatio < 0 ? 0f : Math.min(mImageAspectRatio * cellHeight, cellWidth - numberWidthPx);
        // With no description, the name band spans the whole cell height, so its divider falls on
        // the bottom edge.
        final float nameHeightPt = mDescFontSize < 0.1 ? cellHeight : (mNameFontSize * mPreviewUnitPerPt) * 1.5F;

        if (bottomLeftCut) {
            mPaint.setColor(Color.rgb(0xdf, 0xf9, 0xff));
        } else {
            mPaint.setColor(Color.rgb(0xff, 0xcc, 0xcc));
        }
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(
                left,
                top,
                left + numberWidthPx,
                top  + cellHeight,
                mPaint
        );

        // スポット画像枠
        if (0 < imageWidthPx) {
            RectF rect = new RectF(
                    left + numberWidthPx,
                    top,
                    left + numberWidthPx + imageWidthPx,
                    top + cellHeight
            );

            mPaint.setColor(Color.rgb(230, 230, 230));
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, mPaint);

            mPaint.setColor(Color.DKGRAY);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1f);
            // This divider between the number and image columns is drawn only when an image column
            // exists. The next line marks the image's right edge, or the number column's edge when
            // there is no image.
            canvas.drawLine(left + numberWidthPx, top, left + numberWidthPx, top + cellHeight, mPaint);
        }

        // スポット画像枠とヘッダの境界線
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawLine(
                left + numberWidthPx + imageWidthPx,
                top,
                left + numberWidthPx + imageWidthPx,
                top  + cellHeight,
                mPaint
        );

        // スポット名・説明ヘッダと本文の境界線
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawLine(
                left + numberWidthPx + imageWidthPx,
                top + nameHeightPt,
                left + cellWidth,
                top + nameHeightPt,
                mPaint
        );

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawRect(cell, mPaint);
    }

    /**
     * Stacks the cell vertically: a top band holding the number box at its left and the name
     * beside it, and the image area below that band, aligned to the left edge.
     */
    private void drawPortraitSpotCell(Canvas canvas, RectF cell, boolean bottomLeftCut) {
        float left = cell.left;
        float top  = cell.top;
        float cellWidth  = cell.width();
        float cellHeight = cell.height();

        // スポット番号
        float numberHeightPx = mNumberFontSize * mPreviewUnitPerPt * 2F;

        // スポット名、説明
        float nameHeightPx;
        // The name band fills the whole cell only when there is neither an image nor a
        // description.
        if (mImageAspectRatio < 0 && mDescFontSize < 0.1) {
            nameHeightPx = cellHeight;
        } else {
            // Uses the larger of the number and name font sizes, so the band fits whichever text
            // is taller.
            nameHeightPx = Math.max(mNumberFontSize, mNameFontSize) * mPreviewUnitPerPt * 1.5F;
        }

        // スポット画像
        float imageHeightPx = cellHeight - nameHeightPx;
        // The image takes the height left below the name band, with its width set by the aspect
        // ratio and clamped to the cell width. Example: height 100 and band 20 leave 80, and ratio
        // 0.75 gives a width of 60.
        float imageWidthPx = mImageAspectRatio < 0 ? 0f : Math.min(imageHeightPx * mImageAspectRatio, cellWidth);

        if (bottomLeftCut) {
            mPaint.setColor(Color.rgb(0xdf, 0xf9, 0xff));
        } else {
            mPaint.setColor(Color.rgb(0xff, 0xcc, 0xcc));
        }
        mPaint.setStyle(Paint.Style.FILL);
        // The number box is twice the number font size wide and as tall as the name band.
        canvas.drawRect(
                left,
                top,
                left + numberHeightPx,
                top  + nameHeightPx,
                mPaint
        );

        // スポット番号枠
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawLine(
                left + numberHeightPx,
                top,
                left + numberHeightPx,
                top  + nameHeightPx,
                mPaint
        );

        // スポット名・説明枠
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawLine(
                left,
                top + nameHeightPx,
                left + cellWidth,
                top + nameHeightPx,
                mPaint
        );

        // スポット画像枠
        if (0 < imageWidthPx) {
            float rectTop = top + nameHeightPx;
            RectF rect = new RectF(
                    left,
                    rectTop,
                    left + imageWidthPx,
                    top + cellHeight
            );

            mPaint.setColor(Color.rgb(230, 230, 230));
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, mPaint);

            mPaint.setColor(Color.DKGRAY);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1f);
            canvas.drawLine(
                    left + imageWidthPx,
                    rectTop,
                    left + imageWidthPx,
                    top  + cellHeight,
                    mPaint
            );
        }

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        canvas.drawRect(cell, mPaint);
    }
}
