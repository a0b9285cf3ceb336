/*
 * A caller builds the exporter with paper, grid, direction, course and spots, then calls
 * createPdf(), which stores the sizes in fields and runs createFile() on a new thread.
 * createFile() draws every cell through drawSpotCell() and its helpers into one content stream,
 * adds the last-cell extras, frame, footer and watermark, optionally restricts permissions and
 * saves to the cache. Progress climbs to 0.9 over the spots and reaches 1.0 after saving, posted
 * to the main thread. Sizes and the Japanese font sit in fields that every step reads, so one
 * exporter should run one export at a time.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.Strings;

import net.glxn.qrgen.android.QRCode;

/**
 * スポットシート(PDF)を生成するクラス
 *
 * One page of the chosen paper holds the table of SpotSheetExportUtils: a blank header band of the
 * given height, then numCols × numRows cells, filled with the spots in order, down each column
 * (vertical) or along each row. A cell shows the spot's number (the start triangle or the finish
 * rings), name, description and image, laid out as PdfSheetPreviewView previews it. The last cell
 * holds the disclaimer, the logo and a QR code of the URL; the credit line goes under the table and
 * the watermark over it. The work runs on a thread of its own; the callback is called on the main
 * thread.
 */
public class SpotSheetExporter {

    public interface Callback {
        void onProgress(float progress);
        void onDone(File file, Exception e);
    }

    private static final String TAG = "SpotSheetExporter";

    /**
     * Colours are RGB components from 0 to 1; a byte value b becomes b / 255, so 230 / 255 gives
     * about 0.90.
     */
    private static final PDColor BLACK = new PDColor(new float[]{0.0f, 0.0f, 0.0f}, PDDeviceRGB.INSTANCE);
    private static final PDColor DARK_GRAY = new PDColor(new float[]{0.25f, 0.25f, 0.25f}, PDDeviceRGB.INSTANCE);
    private static final PDColor IMAGE_GRAY = new PDColor(new float[]{230 / 255f, 230 / 255f, 230 / 255f}, PDDeviceRGB.INSTANCE);
    private static final PDColor CONTROL_FILL = new PDColor(new float[]{0xdf / 255f, 0xf9 / 255f, 0xff / 255f}, PDDeviceRGB.INSTANCE);
    private static final PDColor START_FINISH_FILL = new PDColor(new float[]{1.0f, 0xcc / 255f, 0xcc / 255f}, PDDeviceRGB.INSTANCE);
    private static final PDColor PURPLE = new PDColor(new float[]{0.5f, 0.0f, 0.5f}, PDDeviceRGB.INSTANCE);

    private final Context mContext;
    private final Consts.PaperSizeType mPaperSize;
    private final int mNumCols;
    private final int mNumRows;
    private final boolean mIsVerticalDirection;
    private final Course mCourse;
    private final List<Spot> mSpots;
    /**
     * Posts callbacks to the main thread, since createFile() runs on a worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Standard Type 1 fonts, which PDFBox encodes with WinAnsi only; text with other characters
     * switches to the Japanese font.
     */
    private final PDFont mDefaultFont = PDType1Font.HELVETICA;
    private final PDFont mBoldFont = PDType1Font.HELVETICA_BOLD;
    /**
     * Loaded on first need by getJapaneseFont() and then reused.
     */
    private PDFont mJapaneseFont = null;

    /**
     * Width to height of the image; below 0 the image is hidden.
     */
    private float mImageAspectRatio;
    /**
     * Dots per inch for spot images: a box of 72 pt at 150 dpi gets 150 pixels.
     */
    private float mImageOutputDpi;
    /**
     * Point sizes for the number and name; the number size also sets the number column to twice
     * its value, capped at the cell width.
     */
    private float mNumberFontSize;
    private float mNameFontSize;
    /**
     * Below 0.1 the description is hidden.
     */
    private float mDescFontSize;

    public SpotSheetExporter(Context context, Consts.PaperSizeType paperSize, int numCols, int numRows,
                             boolean isVerticalDirection, Course course, List<Spot> spots) {
        mContext = context;
        mPaperSize = paperSize;
        mNumCols = numCols;
        mNumRows = numRows;
        mIsVerticalDirection = isVerticalDirection;
        mCourse = course;
        mSpots = spots;
    }

    /**
     * Writes the sheet to the cache folder as baseName.pdf ("spot_sheet.pdf" for an empty name).
     * Sizes are in points. A null or empty url, disclaimer, footer or watermark is left out.
     */
    public void createPdf(final String baseName, final float headerSpaceHeight, final float imageAspectRatio,
                          final float imageOutputDpi, final float numberFontSize, final float nameFontSize,
                          final float descFontSize, final String url, final String disclaimer, final String footer,
                          final String watermark, final boolean allowModification, final Callback callback) {
        // Kept in fields before the thread starts, so the worker sees them; a second call on the
        // same exporter overwrites them.
        mImageAspectRatio = imageAspectRatio;
        mImageOutputDpi = imageOutputDpi;
        mNumberFontSize = numberFontSize;
        mNameFontSize = nameFontSize;
        mDescFontSize = descFontSize;

        new Thread(() -> {
            File file = null;
            Exception error = null;
            try {
                file = createFile(baseName, headerSpaceHeight, url, disclaimer, footer, watermark, allowModification, callback);
            } catch (Exception e) {
                Log.e(TAG, "Exception thrown while creating PDF", e);
                error = e;
            } catch (OutOfMemoryError e) {
                error = new Exception("Out of memory");
            }
            final File result = file;
            final Exception failure = error;
            // onDone gets a file or an exception, never both: file stays null when createFile()
            // throws.
            if (callback != null) {
                mMainHandler.post(() -> callback.onDone(result, failure));
            }
        }).start();
    }

    // region private
    private File createFile(String baseName, float headerSpaceHeight, String url, String disclaimer, String footer,
                            String watermark, boolean allowModification, Callback callback) throws IOException {
        // PDF space has its origin at the lower left, so every rectangle here counts y upward from
        // the bottom edge.
        PDRectangle paperRect = new PDRectangle(0.0f, 0.0f, PdfUtils.getPaperWidthPt(mPaperSize), PdfUtils.getPaperHeightPt(mPaperSize));
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage(paperRect);
            doc.addPage(page);
            if (mCourse != null && mCourse.getName() != null) {
                doc.getDocumentInformation().setTitle(mCourse.getName());
            }

            PDRectangle tableRect = SpotSheetExportUtils.getTableRectPt(mPaperSize);
            // Example: a 500 × 700 pt table from y 0 with a 40 pt header, 2 columns and 6 rows
            // gives cells of 250 × 110 pt, the first row starting at cellsTop = 660.
            float cellWidth = tableRect.getWidth() / mNumCols;
            float cellHeight = (tableRect.getHeight() - headerSpaceHeight) / mNumRows;
            float cellsTop = tableRect.getUpperRightY() - headerSpaceHeight;
            boolean landscape = PdfUtils.isPaperSizeLandscape(mPaperSize);

            // One content stream serves the whole page; later drawings such as the frame and
            // watermark land on top of earlier ones.
            PDPageContentStream cs = new PDPageContentStream(doc, page);

            // Spot cells, in the preview's order; spots beyond the grid are left out.
            int col = 0;
            int row = 0;
            // With the vertical direction and 3 rows, spots 0, 1 and 2 fill column 0 from the top
            // and spot 3 starts the top of column 1; horizontally the same spots fill rows
            // instead.
            for (int i = 0; i < mSpots.size(); i++) {
                // Cell y: with cellsTop 660 and cellHeight 110, row 2 spans 330 to 440.
                PDRectangle cell = new PDRectangle(tableRect.getLowerLeftX() + col * cellWidth,
                        cellsTop - (row + 1) * cellHeight, cellWidth, cellHeight);
                drawSpotCell(doc, cs, mSpots.get(i), cell, landscape);
                // Spots take the first 90% of the progress and saving brings it to 1.0; with 4
                // spots the steps are 0.225, 0.45, 0.675 and 0.9.
                postProgress(callback, 0.9f * (i + 1) / mSpots.size());

                if (mIsVerticalDirection) {
                    if (++row >= mNumRows) {
                        row = 0;
                        if (++col >= mNumCols) break;
                    }
                } else {
                    if (++col >= mNumCols) {
                        col = 0;
                        if (++row >= mNumRows) break;
                    }
                }
            }

            // The last cell: QR code at the bottom right, logo left of it, disclaimer in the rest.
            PDRectangle lastCell = new PDRectangle(tableRect.getUpperRightX() - cellWidth, tableRect.getLowerLeftY(), cellWidth, cellHeight);
            // qrSize is at most 72 pt and no larger than the cell's short side or half its long
            // side: a 250 × 110 cell gives 72, a 60 × 100 cell gives min(60, 50) = 50.
            float qrSize = Math.min(72.0f, Math.min(cellWidth, cellHeight));
            qrSize = Math.min(qrSize, Math.max(cellWidth, cellHeight) / 2.0f);
            if (!TextUtils.isEmpty(url)) {
                // Rendered at 300 px with error-correction level M, then embedded losslessly and
                // scaled to qrSize at the table's bottom-right corner.
                Bitmap qrBitmap = QRCode.from(url).withSize(300, 300).withColor(0xff1a1a1a, 0xffffffff)
                        .withErrorCorrection(ErrorCorrectionLevel.M).bitmap();
                PDImageXObject qrImage = LosslessFactory.createFromImage(doc, qrBitmap);
                cs.drawImage(qrImage, tableRect.getUpperRightX() - qrSize, tableRect.getLowerLeftY(), qrSize, qrSize);
            }
            Bitmap logoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.renrirex_logo);
            if (logoBitmap != null) {
                PDImageXObject logoImage = LosslessFactory.createFromImage(doc, logoBitmap);
                // The logo sits in the square of side qrSize left of the QR code, inset by qrSize
                // / 5 on each side, so it is 3/5 of that side.
                cs.drawImage(logoImage, tableRect.getUpperRightX() - qrSize * 2 + qrSize / 5,
                        tableRect.getLowerLeftY() + qrSize / 5, qrSize * 3 / 5, qrSize * 3 / 5);
            }
            if (!TextUtils.isEmpty(disclaimer)) {
                // Above the QR code or left of the logo, whichever is larger.
                PDRectangle above = new PDRectangle(lastCell.getLowerLeftX(), lastCell.getLowerLeftY() + qrSize,
                        lastCell.getWidth(), lastCell.getHeight() - qrSize);
                PDRectangle left = new PDRectangle(lastCell.getLowerLeftX(), lastCell.getLowerLeftY(),
                        lastCell.getWidth() - qrSize * 2, lastCell.getHeight());
                // The larger area wins: in a 250 × 110 cell with qrSize 72, above is 250 × 38 =
                // 9500 and left is 106 × 110 = 11660, so the text goes left.
                PDRectangle area = above.getWidth() * above.getHeight() >= left.getWidth() * left.getHeight() ? above : left;
                if (area.getWidth() > 20.0f && area.getHeight() > 12.0f) {
                    boolean isWinAnsi = !PdfUtils.containsNonWinAnsiChar(disclaimer);
                    PdfUtils.drawTextInRectangle(cs, disclaimer, area, isWinAnsi ? mDefaultFont : getJapaneseFont(doc),
                            7.0f, BLACK, isWinAnsi);
                }
            }

            // Table frame, with the header band's lower edge.
            cs.setStrokingColor(BLACK);
            cs.setLineWidth(1.0f);
            cs.addRect(tableRect.getLowerLeftX(), tableRect.getLowerLeftY(), tableRect.getWidth(), tableRect.getHeight());
            cs.stroke();
            // The header band's lower edge is drawn only when a header exists; the small tolerance
            // ignores float noise near zero.
            if (headerSpaceHeight > 0.01f) {
                line(cs, tableRect.getLowerLeftX(), cellsTop, tableRect.getUpperRightX(), cellsTop);
            }

            // Credit line under the table.
            if (!TextUtils.isEmpty(footer)) {
                PDFont footerFont = PdfUtils.containsNonWinAnsiChar(footer) ? getJapaneseFont(doc) : mDefaultFont;
                cs.beginText();
                cs.setFont(footerFont, 7.0f);
                cs.setNonStrokingColor(0.333f, 0.333f, 0.333f);
                // Baseline 9 pt below the table's bottom edge, at 7 pt in mid gray.
                cs.newLineAtOffset(tableRect.getLowerLeftX(), tableRect.getLowerLeftY() - 9.0f);
                // Filtered with the chosen font first, since showText rejects glyphs the font
                // cannot encode.
                cs.showText(PdfUtils.removeUnsupportedCharacters(footer, footerFont));
                cs.endText();
            }

            // Watermark, twice across the table.
            if (!TextUtils.isEmpty(watermark)) {
                float fontSize = 200.0f;
                float width = 0.0f;
                // Shrinks one point at a time from 200 until the text is at most 60% of the table
                // width, stopping at 4; font widths are in thousandths of an em, hence the / 1000
                // × size.
                while (fontSize > 4.0f) {
                    width = mDefaultFont.getStringWidth(watermark) / 1000.0f * fontSize;
                    if (width <= tableRect.getWidth() * 0.6f) {
                        break;
                    }
                    --fontSize;
                }
                cs.saveGraphicsState();
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                // The 20% fill alpha is set inside a saved graphics state and restored afterwards,
                // so the stream's state is as before the watermark.
                gs.setNonStrokingAlphaConstant(0.2f);
                cs.setGraphicsStateParameters(gs);
                cs.setNonStrokingColor(BLACK);
                cs.setFont(mDefaultFont, fontSize);
                cs.beginText();
                // The first copy starts at 10% of the width, centred on 3/4 of the height; the
                // second ends at 90% of the width, centred on 1/4, so the two run across opposite
                // halves.
                cs.newLineAtOffset(tableRect.getLowerLeftX() + tableRect.getWidth() * 0.1f,
                        tableRect.getLowerLeftY() + tableRect.getHeight() * 0.75f - fontSize * 0.5f);
                cs.showText(watermark);
                cs.endText();
                cs.beginText();
                cs.newLineAtOffset(tableRect.getLowerLeftX() + tableRect.getWidth() * 0.9f - width,
                        tableRect.getLowerLeftY() + tableRect.getHeight() * 0.25f - fontSize * 0.5f);
                cs.showText(watermark);
                cs.endText();
                cs.restoreGraphicsState();
            }
            // Closed once every drawing is done; nothing may be drawn on the page after this.
            cs.close();

            // Without modification rights the document is encrypted on save with only printing
            // allowed, full quality included.
            if (!allowModification) {
                AccessPermission ap = new AccessPermission();
                ap.setCanAssembleDocument(false);
                ap.setCanExtractContent(false);
                ap.setCanExtractForAccessibility(false);
                ap.setCanFillInForm(false);
                ap.setCanModify(false);
                ap.setCanModifyAnnotations(false);
                ap.setCanPrint(true);
                ap.setCanPrintFaithful(true);
                doc.protect(new StandardProtectionPolicy(PdfUtils.OWNER_PASSWORD, "", ap));
            }

            // A fixed name per baseName, so a new export replaces the earlier file of the same
            // name.
            File file = new File(mContext.getCacheDir(), (TextUtils.isEmpty(baseName) ? "spot_sheet" : baseName) + ".pdf");
            doc.save(file);
            postProgress(callback, 1.0f);
            return file;
        } finally {
            // Closed on every path, also after a failure, so the document's resources are
            // released.
            doc.close();
        }
    }

    private void drawSpotCell(PDDocument doc, PDPageContentStream cs, Spot spot, PDRectangle cell, boolean landscape) throws IOException {
        final float x = cell.getLowerLeftX();
        final float y = cell.getLowerLeftY();
        final float w = cell.getWidth();
        final float h = cell.getHeight();
        final float top = cell.getUpperRightY();

        PDRectangle numberRect;
        PDRectangle nameRect;
        PDRectangle imageRect;
        PDRectangle descRect;
        // The number column is twice the number font size, capped at the cell width: 14 pt gives
        // 28 pt.
        float numberWidth = Math.min(mNumberFontSize * 2.0f, w);
        if (landscape) {
            // Number column, image, then name over description.
            float imageWidth = mImageAspectRatio < 0 ? 0.0f : Math.max(0.0f, Math.min(mImageAspectRatio * h, w - numberWidth));
            // With the description hidden the name takes the whole height; otherwise one and a
            // half name lines, e.g. 15 pt for 10 pt type.
            float nameHeight = mDescFontSize < 0.1f ? h : Math.min(h, mNameFontSize * 1.5f);
            float textX = x + numberWidth + imageWidth;
            float textWidth = w - numberWidth - imageWidth;
            numberRect = new PDRectangle(x, y, numberWidth, h);
            imageRect = new PDRectangle(x + numberWidth, y, imageWidth, h);
            nameRect = new PDRectangle(textX, top - nameHeight, textWidth, nameHeight);
            descRect = new PDRectangle(textX, y, textWidth, h - nameHeight);
        } else {
            // Number and name on top, image and description below.
            float nameHeight = (mImageAspectRatio < 0 && mDescFontSize < 0.1f) ? h
                    : Math.min(h, Math.max(mNumberFontSize, mNameFontSize) * 1.5f);
            float imageHeight = h - nameHeight;
            // The image fills the band below at its aspect, e.g. 0.75 × 89 = 66.75 pt wide in a
            // 110 pt cell, capped at the cell width; the description takes the remaining width.
            float imageWidth = mImageAspectRatio < 0 ? 0.0f : Math.min(imageHeight * mImageAspectRatio, w);
            numberRect = new PDRectangle(x, top - nameHeight, numberWidth, nameHeight);
            nameRect = new PDRectangle(x + numberWidth, top - nameHeight, w - numberWidth, nameHeight);
            imageRect = new PDRectangle(x, y, imageWidth, imageHeight);
            descRect = new PDRectangle(x + imageWidth, y, w - imageWidth, imageHeight);
        }

        // Number
        boolean isStartOrFinish = spot.getType() == Spot.Type.START || spot.getType() == Spot.Type.FINISH;
        // Start and finish get START_FINISH_FILL behind their symbol; other spots get CONTROL_FILL
        // behind their map text.
        fill(cs, isStartOrFinish ? START_FINISH_FILL : CONTROL_FILL, numberRect);
        if (spot.getType() == Spot.Type.START) {
            drawStartSymbol(cs, numberRect);
        } else if (spot.getType() == Spot.Type.FINISH) {
            drawFinishSymbol(cs, numberRect);
        } else {
            drawFittedText(doc, cs, spot.getMapText(), numberRect, mBoldFont, mNumberFontSize, true);
        }

        // Image
        if (imageRect.getWidth() > 0.5f && imageRect.getHeight() > 0.5f) {
            fill(cs, IMAGE_GRAY, imageRect);
            drawSpotImage(doc, cs, spot.getImageUrl(), imageRect);
        }

        // Name and description
        drawFittedText(doc, cs, spot.getName(), nameRect, mDefaultFont, mNameFontSize, false);
        String about = Strings.formatLineBreakToPipe(spot.getAbout());
        // The description needs a size of at least 0.1 pt, some text and a box over 20 × 10 pt;
        // otherwise its area stays blank.
        if (mDescFontSize >= 0.1f && !TextUtils.isEmpty(about) && descRect.getWidth() > 20.0f && descRect.getHeight() > 10.0f) {
            boolean isWinAnsi = !PdfUtils.containsNonWinAnsiChar(about);
            PdfUtils.drawTextInRectangle(cs, about, descRect, isWinAnsi ? mDefaultFont : getJapaneseFont(doc),
                    mDescFontSize, BLACK, isWinAnsi);
        }

        // Inner lines and outline
        cs.setStrokingColor(DARK_GRAY);
        cs.setLineWidth(0.5f);
        // Dividers are thin and dark gray and drawn after the fills so they stay visible; the
        // outline comes last, at full width in black.
        line(cs, numberRect.getUpperRightX(), numberRect.getLowerLeftY(), numberRect.getUpperRightX(), numberRect.getUpperRightY());
        if (imageRect.getWidth() > 0.5f) {
            line(cs, imageRect.getUpperRightX(), imageRect.getLowerLeftY(), imageRect.getUpperRightX(), imageRect.getUpperRightY());
        }
        // A name row shorter than the cell has a line under it: across the text column in
        // landscape, across the whole cell in portrait.
        if (nameRect.getHeight() < h) {
            float lineLeft = landscape ? nameRect.getLowerLeftX() : x;
            line(cs, lineLeft, nameRect.getLowerLeftY(), x + w, nameRect.getLowerLeftY());
        }
        cs.setStrokingColor(BLACK);
        cs.setLineWidth(1.0f);
        cs.addRect(x, y, w, h);
        cs.stroke();
    }

    /**
     * One line of text in rect: the font size shrinks (down to 4 pt) until the text fits the width,
     * and the line is centred vertically.
     */
    private void drawFittedText(PDDocument doc, PDPageContentStream cs, String text, PDRectangle rect, PDFont latinFont,
                                float fontSize, boolean centered) throws IOException {
        if (TextUtils.isEmpty(text) || rect.getWidth() < 12.0f || rect.getHeight() < 4.0f) {
            return;
        }
        // Line breaks become spaces, since showText draws a single line.
        String oneLine = text.replace('\n', ' ').replace('\r', ' ');
        // The font is chosen from the text: any non-WinAnsi character switches to the Japanese
        // font.
        PDFont font = PdfUtils.containsNonWinAnsiChar(oneLine) ? getJapaneseFont(doc) : latinFont;
        String shown = PdfUtils.removeUnsupportedCharacters(oneLine, font);
        float maxWidth = rect.getWidth() - 6.0f;
        // Example: 14 pt in a 30 pt high, 100 pt wide box stays 14 (under 24); a string 120 pt
        // wide at that size then scales to 14 × 94 / 120 ≈ 10.97 pt, never below 4.
        float size = Math.min(fontSize, rect.getHeight() * 0.8f);
        float width = font.getStringWidth(shown) / 1000.0f * size;
        if (width > maxWidth) {
            size = Math.max(4.0f, size * maxWidth / width);
            width = font.getStringWidth(shown) / 1000.0f * size;
        }
        // Centred text uses the measured width; left-aligned text keeps a 3 pt margin, half the 6
        // pt slack taken off maxWidth.
        float textX = centered ? rect.getLowerLeftX() + (rect.getWidth() - width) / 2.0f : rect.getLowerLeftX() + 3.0f;
        // Capitals are about 0.7 em high.
        float textY = rect.getLowerLeftY() + (rect.getHeight() - size * 0.7f) / 2.0f;
        cs.setNonStrokingColor(BLACK);
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(textX, textY);
        cs.showText(shown);
        cs.endText();
    }

    /**
     * The spot's image, cropped at its centre to the box's shape and scaled down to the output
     * resolution. A missing or unreadable image leaves the box empty.
     */
    private void drawSpotImage(PDDocument doc, PDPageContentStream cs, String url, PDRectangle box) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // getBitmap runs on the export's worker thread; a null or empty bitmap leaves the gray box
        // blank.
        Bitmap source = FirebaseStorageUtils.getBitmap(mContext, url);
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return;
        }
        float boxAspect = box.getWidth() / box.getHeight();
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        // Example: a 400 × 300 source for a 60 × 90 box (aspect 0.667) is relatively wider, so
        // cropWidth = 200 and the crop starts at x = 100, y = 0.
        if ((float) cropWidth / cropHeight > boxAspect) {
            cropWidth = Math.max(1, Math.round(cropHeight * boxAspect));
        } else {
            cropHeight = Math.max(1, Math.round(cropWidth / boxAspect));
        }
        Bitmap bitmap = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        int outWidth = Math.max(1, Math.round(box.getWidth() / 72.0f * mImageOutputDpi));
        int outHeight = Math.max(1, Math.round(box.getHeight() / 72.0f * mImageOutputDpi));
        // Only scales down: at 150 dpi the 60 pt box wants 125 px, below 200, so the crop becomes
        // 125 × 188; at 300 dpi it wants 250 px and the crop is kept.
        if (outWidth < cropWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
        }
        PDImageXObject image = LosslessFactory.createFromImage(doc, bitmap);
        cs.drawImage(image, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
    }

    /**
     * The map's start symbol: a triangle pointing up.
     */
    private void drawStartSymbol(PDPageContentStream cs, PDRectangle rect) throws IOException {
        // For a 28 × 110 box the radius is 9.8 pt and the stroke 1.47 pt; the first vertex at 90°
        // is straight above the centre, the others 120° apart.
        float radius = Math.min(rect.getWidth(), rect.getHeight()) * 0.35f;
        float cx = rect.getLowerLeftX() + rect.getWidth() / 2.0f;
        float cy = rect.getLowerLeftY() + rect.getHeight() / 2.0f;
        cs.setStrokingColor(PURPLE);
        cs.setLineWidth(radius * 0.15f);
        for (int i = 0; i < 3; i++) {
            double angle = Math.toRadians(90.0 + 120.0 * i);
            float px = cx + (float) Math.cos(angle) * radius;
            float py = cy + (float) Math.sin(angle) * radius;
            if (i == 0) {
                cs.moveTo(px, py);
            } else {
                cs.lineTo(px, py);
            }
        }
        cs.closePath();
        cs.stroke();
    }

    /**
     * The map's finish symbol: two rings.
     */
    private void drawFinishSymbol(PDPageContentStream cs, PDRectangle rect) throws IOException {
        // Both rings share the centre; in a 28 pt wide box their radii are 9.8 and 6.86 pt.
        float radius = Math.min(rect.getWidth(), rect.getHeight()) * 0.35f;
        float cx = rect.getLowerLeftX() + rect.getWidth() / 2.0f;
        float cy = rect.getLowerLeftY() + rect.getHeight() / 2.0f;
        cs.setStrokingColor(PURPLE);
        cs.setLineWidth(radius * 0.12f);
        drawCircle(cs, cx, cy, radius);
        drawCircle(cs, cx, cy, radius * 0.7f);
    }

    private void drawCircle(PDPageContentStream cs, float cx, float cy, float radius) throws IOException {
        // k places each cubic's control points so the four curves approximate quarter circles,
        // starting and ending at the rightmost point.
        float k = 0.5522848f * radius;
        cs.moveTo(cx + radius, cy);
        cs.curveTo(cx + radius, cy + k, cx + k, cy + radius, cx, cy + radius);
        cs.curveTo(cx - k, cy + radius, cx - radius, cy + k, cx - radius, cy);
        cs.curveTo(cx - radius, cy - k, cx - k, cy - radius, cx, cy - radius);
        cs.curveTo(cx + k, cy - radius, cx + radius, cy - k, cx + radius, cy);
        cs.stroke();
    }

    /**
     * Changes the stream's fill colour; drawFittedText sets black again before its text.
     */
    private static void fill(PDPageContentStream cs, PDColor color, PDRectangle rect) throws IOException {
        cs.setNonStrokingColor(color);
        cs.addRect(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight());
        cs.fill();
    }

    private static void line(PDPageContentStream cs, float x1, float y1, float x2, float y2) throws IOException {
        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();
    }

    private void postProgress(Callback callback, float progress) {
        if (callback != null) {
            // Posted rather than called, so onProgress always runs on the main thread, in order
            // after earlier posts.
            mMainHandler.post(() -> callback.onProgress(progress));
        }
    }

    private PDFont getJapaneseFont(PDDocument doc) throws IOException {
        if (mJapaneseFont == null) {
            // Loaded from the bundled TrueType asset on first use and embedded into the given
            // document; later calls return the stored font.
            mJapaneseFont = PDType0Font.load(doc, mContext.getAssets().open("fonts/ipagp.ttf"));
        }
        return mJapaneseFont;
    }
    // endregion
}
