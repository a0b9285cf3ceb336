package jp.co.renrirex.playground.export.pdfmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.map.symbol.ControlSpot;
import jp.co.renrirex.playground.map.symbol.FinishSpot;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.map.symbol.StartSpot;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.XmlUtils;

import net.glxn.qrgen.android.QRCode;

import org.w3c.dom.Element;

/**
 * 戦略マップ(PDF)を生成するクラス
 */
public class MapExporter {

    /**
     * Receives progress and completion from the worker thread, not the UI thread. onDone gets
     * either a file with a null exception or a null file with the exception that stopped creation.
     */
    public interface Callback {
        void onProgress(float progress);
        void onDone(File mapFile, Exception e);
    }

    /**
     * Supplies resources, assets and the cache directory where both the output PDF and the
     * extracted KMZ contents live.
     */
    Context mContext;
    Consts.PaperSizeType mPaperSize;
    /**
     * Geographic area that maps exactly onto the map rectangle; getPoint and getLatLng both use
     * it, even when the tiles are fetched for a wider area.
     */
    LatLngBounds mLatLngBounds;
    /**
     * Denominator of the map scale, for example 10000 for 1:10,000. It drives the tile zoom, the
     * legend labels and the conversion of metres to points.
     */
    double mReciprocalScale;
    RasterMapOverlay mRasterMapOverlay;
    Course mCourse;
    /**
     * Expected order for point courses is start first, finish last and controls between, because
     * drawPointCourseSpots casts by position.
     */
    List<Spot> mSpots;
    boolean mDrawNumberTexts;
    float mCourseAlpha;
    /**
     * Control circle radius in ground metres. Start, finish and leg offsets are derived from it in
     * proportion to 50 m.
     */
    float mCircleRadiusMeter;
    boolean mDrawCenterDots;
    /**
     * When true, the map content is rotated by the declination so that magnetic north points up
     * the page.
     */
    private boolean mMagneticNorthUp = false;
    private float mDeclinationDegrees = 0.0f;

    private final PDFont mDefaultFont = PDType1Font.HELVETICA;
    /**
     * Loaded on first use by getJapaneseFont and then reused for every later string that needs it.
     */
    private PDFont mJapaneseFont = null;

    /**
     * Only stores the inputs. The defaults set here are overwritten by the next createPdf call.
     */
    public MapExporter(Context context, Consts.PaperSizeType paperSize, LatLngBounds latLngBounds,
                       double reciprocalScale, RasterMapOverlay rasterMapOverlay, Course course, List<Spot> spots) {

        mContext = context;
        mPaperSize = paperSize;
        mLatLngBounds = latLngBounds;
        mReciprocalScale = reciprocalScale;
        mRasterMapOverlay = rasterMapOverlay;
        mCourse = course;
        mSpots = spots;
        mDrawNumberTexts = true;
        mCourseAlpha = 0.7f;
        mCircleRadiusMeter = 50.0f;
        mDrawCenterDots = false;
    }

    public void createPdf(final float magneticLineInterval, final float declinationDegrees,
                          final boolean magneticNorthUp,
                          final boolean drawNumberTexts,
                          final float courseAlpha,
                          final float circleRadiusMeter,
                          final boolean drawCenterDots,
                          final String url,
                          final String disclaimer,
                          final String footer,
                          final String watermark,
                          final boolean allowModification,
                          final Callback callback){

        // Stored in fields before the thread starts, because drawCourse, drawControlSpot and the
        // other helpers read them on the worker thread.
        mDeclinationDegrees = declinationDegrees;
        mMagneticNorthUp = magneticNorthUp;
        mDrawNumberTexts = drawNumberTexts;
        mCourseAlpha = courseAlpha;
        mCircleRadiusMeter = circleRadiusMeter;
        mDrawCenterDots = drawCenterDots;
        // PDF creation and tile downloads run off the calling thread; every callback method is
        // therefore invoked on this new thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = createFile(magneticLineInterval, url, disclaimer, footer, watermark, allowModification, callback);
                // A null file means createFile has already reported its exception through onDone.
                // This check keeps onDone from being called a second time.
                if (callback != null && file != null) {
                    callback.onDone(file, null);
                }
            }
        });
        thread.start();

    }

    // region private
    private File createFile(float magneticLineInterval, String url, String disclaimer, String footer, String watermark, boolean allowModification, Callback callback){
        // The declination is converted once here. Both the bounds expansion and the content
        // rotation below use this radian value.
        float declinationRadians = (float) Math.toRadians(mDeclinationDegrees);
        PDRectangle paperRect = new PDRectangle(0.0f, 0.0f, PdfUtils.getPaperWidthPt(mPaperSize), PdfUtils.getPaperHeightPt(mPaperSize));
        PDDocument doc = new PDDocument();
        PDPage pdPage = new PDPage(paperRect);
        doc.addPage(pdPage);

        // Any exception in the steps below goes to the catch block, which logs it and reports it
        // through the callback.
        try {
            PDPageContentStream contentStream = new PDPageContentStream(doc, pdPage);
            // This outer saved state holds the map clip. It stays active until the restore after
            // the north arrow, so course, tiles and magnetic lines cannot spill outside the map
            // rectangle.
            contentStream.saveGraphicsState();
            // clip
            PDRectangle mapRect = MapExportUtils.getMapRectPt(mPaperSize);
            contentStream.addRect(mapRect.getLowerLeftX(), mapRect.getLowerLeftY(), mapRect.getWidth(), mapRect.getHeight());
            contentStream.clip();
            contentStream.closePath();

            // With true north up, the fetch area equals mLatLngBounds. Otherwise it is widened so
            // that the rotated map still has tiles in every corner of the clip.
            LatLngBounds drawLatLngBounds = mLatLngBounds;
            // The map rectangle's corners are rotated by the negative declination around its
            // centre. The bounding box of those four points is converted back to lat/lng, which
            // gives the area the rotated content must cover. Example: rotating a 500×700 pt
            // rectangle by 7° gives a box about 581 pt wide and 756 pt high.
            if (mMagneticNorthUp && Math.abs(declinationRadians) > 1e-6f) {
                PointF centerPt = new PointF(mapRect.getLowerLeftX() + mapRect.getWidth() * 0.5f, mapRect.getLowerLeftY() + mapRect.getHeight() * 0.5f);
                PointF p1Pt = new PointF(mapRect.getLowerLeftX(), mapRect.getLowerLeftY());
                PointF p2Pt = new PointF(mapRect.getLowerLeftX() + mapRect.getWidth(), mapRect.getLowerLeftY());
                PointF p3Pt = new PointF(mapRect.getLowerLeftX(), mapRect.getLowerLeftY() + mapRect.getHeight());
                PointF p4Pt = new PointF(mapRect.getLowerLeftX() + mapRect.getWidth(), mapRect.getLowerLeftY() + mapRect.getHeight());
                float angleRad = -declinationRadians;
                PointF rotP1 = rotate(p1Pt, centerPt, angleRad);
                PointF rotP2 = rotate(p2Pt, centerPt, angleRad);
                PointF rotP3 = rotate(p3Pt, centerPt, angleRad);
                PointF rotP4 = rotate(p4Pt, centerPt, angleRad);
                float minXPt = Math.min(Math.min(rotP1.x, rotP2.x), Math.min(rotP3.x, rotP4.x));
                float maxXPt = Math.max(Math.max(rotP1.x, rotP2.x), Math.max(rotP3.x, rotP4.x));
                float minYPt = Math.min(Math.min(rotP1.y, rotP2.y), Math.min(rotP3.y, rotP4.y));
                float maxYPt = Math.max(Math.max(rotP1.y, rotP2.y), Math.max(rotP3.y, rotP4.y));
                LatLng minLl = getLatLng(new PointF(minXPt, minYPt));
                LatLng maxLl = getLatLng(new PointF(maxXPt, maxYPt));
                drawLatLngBounds = new LatLngBounds(minLl, maxLl);
            }

            // This inner saved state holds the rotation only, so the restore after drawCourse
            // removes the rotation and keeps the clip.
            contentStream.saveGraphicsState();
            // Draw like magnetic-north up (convert true-north up map to magnetic-north up)
            if (mMagneticNorthUp && Math.abs(declinationRadians) > 1e-6f) {
                // Translate, rotate, translate back is the usual way to rotate about the map
                // centre instead of the page origin.
                contentStream.transform(Matrix.getTranslateInstance(mapRect.getLowerLeftX() + mapRect.getWidth() * 0.5f, mapRect.getLowerLeftY() + mapRect.getHeight() * 0.5f));
                contentStream.transform(Matrix.getRotateInstance(declinationRadians, 0.0f, 0.0f));
                contentStream.transform(Matrix.getTranslateInstance(-(mapRect.getLowerLeftX() + mapRect.getWidth() * 0.5f), -(mapRect.getLowerLeftY() + mapRect.getHeight() * 0.5f)));
            }

            // Only one of drawTmsMap and drawKmzMap draws anything; each returns at once unless
            // the overlay has its type. The course is drawn last so it sits on top of the raster
            // map.
            drawTmsMap(doc, contentStream, callback, drawLatLngBounds);
            drawKmzMap(doc, contentStream);
            drawCourse(contentStream);
            contentStream.restoreGraphicsState();

            PDColor blackColor = new PDColor(new float[]{0.0f, 0.0f, 0.0f}, PDDeviceRGB.INSTANCE);
            PDColor grayColor = new PDColor(new float[]{0.5f, 0.5f, 0.5f}, PDDeviceRGB.INSTANCE);
            PDColor whiteColor = new PDColor(new float[]{1.0f, 1.0f, 1.0f}, PDDeviceRGB.INSTANCE);
            contentStream.setStrokingColor(blackColor);
            // Magnetic lines and the north arrow are drawn after the rotation has been removed but
            // while the clip is still active, so they stay upright and inside the frame.
            contentStream.setLineWidth(0.2f * 1.0f);

            // draw magnetic lines (declination lines)
            float meterPerInchInLegend = MapExportUtils.getMapDistanceMetersPerInch((float) mReciprocalScale);
            // An interval of 0.1 or less turns off both the lines and the declination label in the
            // legend.
            if (magneticLineInterval > 0.1) {
                // Once the map has been rotated to magnetic north, magnetic north is straight up
                // the page, so the lines are vertical. Otherwise they lean by the declination.
                float lineAngleDegrees = mMagneticNorthUp ? 0.0f : mDeclinationDegrees;
                contentStream.setStrokingColor(blackColor);
                contentStream.setLineWidth(0.2f * 1.0f);
                drawMagneticLines(contentStream, mapRect, magneticLineInterval, lineAngleDegrees, meterPerInchInLegend);
            }
            // draw north arrow
            Bitmap northArrowImageBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.north_arrow);
            PDImageXObject northArrowPdImage = LosslessFactory.createFromImage(doc, northArrowImageBitmap);
            // The arrow is 20×36 pt, placed 10 pt in from the right edge and 10 pt down from the
            // top edge of the map rectangle.
            contentStream.drawImage(northArrowPdImage, mapRect.getUpperRightX() - 30.0f, mapRect.getUpperRightY() - 46.0f, 20.0f, 36.0f);
            // Removes the map clip set at the start, so the legend and the items after it are not
            // limited to the map area. It also resets the stroke color and line width set since
            // then.
            contentStream.restoreGraphicsState();

            // draw legend
            contentStream.saveGraphicsState();
            // Legend box in the lower-left corner of the map, inset by 5 pt.
            PDRectangle legendRect = new PDRectangle(mapRect.getLowerLeftX() + 5.0f, mapRect.getLowerLeftY() + 5.0f, 199.90552f, 50.0f);
            contentStream.setNonStrokingColor(whiteColor);
            PDExtendedGraphicsState gstate = new PDExtendedGraphicsState();
            // Only the white fill is 80 % opaque, so the map shows faintly through the legend
            // background; the restore below drops this alpha before text is drawn.
            gstate.setNonStrokingAlphaConstant(0.8f);
            contentStream.setGraphicsStateParameters(gstate);
            contentStream.addRect(legendRect.getLowerLeftX(), legendRect.getLowerLeftY(), legendRect.getWidth(), legendRect.getHeight());
            contentStream.fill();
            contentStream.setStrokingColor(grayColor);
            contentStream.setLineWidth(0.5f);
            contentStream.addRect(legendRect.getLowerLeftX(), legendRect.getLowerLeftY(), legendRect.getWidth(), legendRect.getHeight());
            contentStream.stroke();
            contentStream.restoreGraphicsState();

            Bitmap renrirexLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.renrirex_logo);
            PDImageXObject renrirexLogoPdImage = LosslessFactory.createFromImage(doc, renrirexLogoBitmap);
            // The logo fills the left part of the legend with a 6 pt margin; the scale bar starts
            // at its right edge, 44 pt from the legend's left side.
            contentStream.drawImage(renrirexLogoPdImage, legendRect.getLowerLeftX() + 6.0f, legendRect.getLowerLeftY() + 6.0f, 38.0f, 38.0f);

            contentStream.setStrokingColor(blackColor);
            contentStream.setLineWidth(1.0f);
            float legendLeftTopX = legendRect.getLowerLeftX() + 38.0f + 6.0f;
            float legendLeftTopY = legendRect.getLowerLeftY() + 25.0f;
            // scale bar ticks are 1 cm (28.346457 pt) apart
            contentStream.moveTo(
                    legendLeftTopX + 14.173228f,
                    legendLeftTopY);
            // The bar runs from the first tick at 0.5 cm to the last tick at 4.5 cm (4.5 ×
            // 28.346457 = 127.55905 pt), so it spans exactly four 1 cm intervals.
            contentStream.lineTo(
                    legendLeftTopX + 127.55905f,
                    legendLeftTopY);
            contentStream.stroke();

            // Ground metres per 1 cm of map. Example: at 1:10,000 this is 100, so the labels read
            // 0, 100, 200, 300 and 400m.
            int displayScaleUnit = (int)(mReciprocalScale / 100.0);
            contentStream.setFont(mDefaultFont, 10.0f);
            contentStream.setNonStrokingColor(blackColor);
            // Five ticks, each 5 pt tall, sit 1 cm apart, with a 10 pt label centred 10 pt above
            // each one.
            for (int i = 0; i < 5; ++i) {
                contentStream.moveTo(
                        legendLeftTopX + (i + 0.5f) * 28.346457f,
                        legendLeftTopY - 0.5f);
                contentStream.lineTo(
                        legendLeftTopX + (i + 0.5f) * 28.346457f,
                        legendLeftTopY + 4.5f);
                contentStream.stroke();

                String scaleString;
                float scaleStringOffset;
                if (i < 4) {
                    scaleString = String.format(Locale.US, "%d", i * displayScaleUnit);
                    // Font widths are in thousandths of an em, so width / 1000 × 10 gives points
                    // at 10 pt, and halving it centres the label on the tick.
                    scaleStringOffset = mDefaultFont.getStringWidth(scaleString) / 1000.0f * 10.0f / 2.0f;
                }
                else {
                    scaleString = String.format(Locale.US, "%dm", i * displayScaleUnit);
                    // The last label carries the "m" suffix and is moved 4 pt to the right, so its
                    // number part stays roughly above the tick while the unit hangs past it.
                    scaleStringOffset = (mDefaultFont.getStringWidth(scaleString) / 1000.0f * 10.0f / 2.0f - 4.0f);
                }
                contentStream.beginText();
                contentStream.newLineAtOffset(
                        legendLeftTopX + (i + 0.5f) * 28.346457f - scaleStringOffset,
                        legendLeftTopY + 10.0f);
                contentStream.showText(scaleString);
                contentStream.endText();
            }
            // Centred horizontally in the legend, 8 pt above its bottom. Example: 10000 becomes
            // "Scale 1 : 10,000" with US grouping.
            String scaleString = "Scale 1 : " + NumberFormat.getNumberInstance(Locale.US).format((int)mReciprocalScale);
            float scaleStringWidth = mDefaultFont.getStringWidth(scaleString) / 1000.0f * 10.0f;
            contentStream.beginText();
            contentStream.newLineAtOffset(legendRect.getLowerLeftX() + (legendRect.getWidth() - scaleStringWidth) * 0.5f, legendRect.getLowerLeftY() + 8.0f);
            contentStream.showText(scaleString);
            contentStream.endText();

            if (magneticLineInterval > 0.1) {
                // The absolute value goes in the text and the sign picks the letter. Example:
                // −7.25 gives "MN 7.3° W", while 0 counts as east.
                String declinationText = String.format(Locale.US, "MN %.1f°", Math.abs(mDeclinationDegrees)) + (mDeclinationDegrees >= 0.0f ? " E" : " W");
                float declinationTextWidth = mDefaultFont.getStringWidth(declinationText) / 1000.0f * 6.0f;
                contentStream.setFont(mDefaultFont, 6.0f);
                contentStream.setNonStrokingColor(0.333f, 0.333f, 0.333f);
                contentStream.beginText();
                // Right-aligned in the legend's lower-right corner with a 2 pt margin, in 6 pt
                // dark gray.
                contentStream.newLineAtOffset(legendRect.getUpperRightX() - declinationTextWidth - 2.0f, legendRect.getLowerLeftY() + 2.0f);
                contentStream.showText(declinationText);
                contentStream.endText();
            }

            PDRectangle qrRect = new PDRectangle(mapRect.getUpperRightX() - 72.0f, mapRect.getLowerLeftY(), 72.0f, 72.0f);
            if (url.length() > 0) {
                contentStream.setNonStrokingColor(whiteColor);
                contentStream.addRect(qrRect.getLowerLeftX(), qrRect.getLowerLeftY(), qrRect.getWidth(), qrRect.getHeight());
                contentStream.fill();
                contentStream.setStrokingColor(grayColor);
                contentStream.setLineWidth(0.5f);
                contentStream.addRect(qrRect.getLowerLeftX(), qrRect.getLowerLeftY(), qrRect.getWidth(), qrRect.getHeight());
                contentStream.stroke();

                final int qrBitmapWidth = 300;
                final int qrBitmapHeight = 300;
                final int qrCodeColor = 0xff1a1a1a;
                final int qrBackgroundColor = 0xffffffff;
                final ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.M;
                // The code is rendered at 300×300 px and scaled down into the 72 pt box, giving
                // about 300 dpi; the white fill and gray border are drawn under and around it.
                Bitmap qrBitmap = QRCode.from(url).withSize(qrBitmapWidth, qrBitmapHeight).withColor(qrCodeColor, qrBackgroundColor).withErrorCorrection(errorCorrectionLevel).bitmap();
                PDImageXObject pdImage = LosslessFactory.createFromImage(doc, qrBitmap);
                contentStream.drawImage(pdImage, qrRect.getLowerLeftX(), qrRect.getLowerLeftY(), qrRect.getWidth(), qrRect.getHeight());
            }

            String copyright = mRasterMapOverlay != null ? mRasterMapOverlay.getCopyright() : null;
            if (!TextUtils.isEmpty(copyright)) {
                float maxCopyrightAreaWidth = qrRect.getLowerLeftX() - legendRect.getUpperRightX();
                // Helvetica is used when every character is WinAnsi. Any other character switches
                // to the embedded Japanese font.
                PDFont font = PdfUtils.containsNonWinAnsiChar(copyright) ? getJapaneseFont(doc) : mDefaultFont;
                float areaWidth = 0.0f;
                float fontSize = 18.0f;
                // Tries 18, 17, 16 … pt and stops at the first size whose width fits the gap. The
                // loop ends by 4 pt at the latest, so long text may still overflow.
                while (fontSize > 4.0f) {
                    areaWidth = font.getStringWidth(copyright) / 1000.0f * fontSize;
                    if (areaWidth <= maxCopyrightAreaWidth) {
                        break;
                    }
                    --fontSize;
                }
                // The background box is centred in the gap, 8 pt above the map bottom, and 4 pt
                // larger than the text in each direction; the text sits 2 pt in from its left and
                // 4 pt up from its bottom.
                PDRectangle areaRect = new PDRectangle(legendRect.getUpperRightX() + (maxCopyrightAreaWidth - areaWidth) * 0.5f, mapRect.getLowerLeftY() + 8.0f, areaWidth + 4.0f, fontSize + 4.0f);
                contentStream.saveGraphicsState();
                contentStream.setNonStrokingColor(whiteColor);
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                // 70 % opaque white keeps the text readable over the map while some map detail
                // still shows through.
                gs.setNonStrokingAlphaConstant(0.7f);
                contentStream.setGraphicsStateParameters(gs);
                contentStream.addRect(areaRect.getLowerLeftX(), areaRect.getLowerLeftY(), areaRect.getWidth(), areaRect.getHeight());
                contentStream.fill();
                contentStream.setNonStrokingColor(blackColor);
                contentStream.beginText();
                contentStream.setFont(font, fontSize);
                contentStream.newLineAtOffset(areaRect.getLowerLeftX() + 2.0f, areaRect.getLowerLeftY() + 4.0f);
                contentStream.showText(PdfUtils.removeUnsupportedCharacters(copyright, font));
                contentStream.endText();
                contentStream.restoreGraphicsState();
            }

            // Draw disclaimer
            if (!TextUtils.isEmpty(disclaimer)) {
                PDFont disclaimerFont;
                boolean isWinAnsi;
                // The boolean tells drawTextInRectangle which kind of font it was given, matching
                // the font chosen here.
                if (PdfUtils.containsNonWinAnsiChar(disclaimer)) {
                    disclaimerFont = getJapaneseFont(doc);
                    isWinAnsi = false;
                }
                else {
                    disclaimerFont = mDefaultFont;
                    isWinAnsi = true;
                }
                // A 100 pt tall box along the top of the map. It ends 45 pt short of the right
                // edge, leaving the column where the north arrow sits, 10–30 pt from the edge.
                PDRectangle disclaimerRect = new PDRectangle(mapRect.getLowerLeftX() + 5.0f, mapRect.getUpperRightY() - 105.0f, mapRect.getWidth() - 50.0f, 100.0f);
                contentStream.saveGraphicsState();
                PdfUtils.drawTextInRectangle(contentStream, disclaimer, disclaimerRect, disclaimerFont, 11.0f, blackColor, whiteColor, 0.7f, isWinAnsi);
                contentStream.restoreGraphicsState();
            }

            // draw frame
            contentStream.setStrokingColor(grayColor);
            contentStream.setLineWidth(0.5f);
            contentStream.addRect(mapRect.getLowerLeftX(), mapRect.getLowerLeftY(), mapRect.getWidth(), mapRect.getHeight());
            contentStream.stroke();

            // draw footer
            if (!TextUtils.isEmpty(footer)) {
                PDFont footerFont = PdfUtils.containsNonWinAnsiChar(footer) ? getJapaneseFont(doc) : mDefaultFont;
                contentStream.beginText();
                contentStream.setFont(footerFont, 7.0f);
                contentStream.setNonStrokingColor(0.333f, 0.333f, 0.333f);
                // Placed 9 pt below the map rectangle, outside the frame, in 7 pt gray.
                contentStream.newLineAtOffset(mapRect.getLowerLeftX(), mapRect.getLowerLeftY() - 9.0f);
                contentStream.showText(PdfUtils.removeUnsupportedCharacters(footer, footerFont));
                contentStream.endText();
            }

            // Draw watermark
            if (!TextUtils.isEmpty(watermark)) {
                // Starts at 200 pt and shrinks in 1 pt steps until the text is at most 60 % of the
                // map width. Example: a text 3000 font units wide fits at 200 pt only if the map
                // is at least 1000 pt wide.
                float watermarkFontSize = 200.0f;
                float watermarkWidth = 0.0f;
                while (watermarkFontSize > 4.0f) {
                    watermarkWidth = mDefaultFont.getStringWidth(watermark) / 1000.0f * watermarkFontSize;
                    if (watermarkWidth <= mapRect.getWidth() * 0.6f) {
                        break;
                    }
                    --watermarkFontSize;
                }
                contentStream.setNonStrokingColor(blackColor);
                PDExtendedGraphicsState watermarkGS = new PDExtendedGraphicsState();
                // The watermark is drawn at 20 % opacity. No restore follows because nothing else
                // is drawn after it.
                watermarkGS.setNonStrokingAlphaConstant(0.2f);
                contentStream.setGraphicsStateParameters(watermarkGS);
                contentStream.setFont(mDefaultFont, watermarkFontSize);

                contentStream.beginText();
                // First copy: left-aligned at 10 % of the width, vertically centred on the 75 %
                // height line.
                contentStream.newLineAtOffset(mapRect.getLowerLeftX() + mapRect.getWidth() * 0.1f,
                        mapRect.getLowerLeftY() + mapRect.getHeight() * 0.75f - watermarkFontSize * 0.5f);
                contentStream.showText(watermark);
                contentStream.endText();

                contentStream.beginText();
                // Second copy: right-aligned so it ends at 90 % of the width, centred on the 25 %
                // height line, which balances the first copy diagonally.
                contentStream.newLineAtOffset(mapRect.getLowerLeftX() + mapRect.getWidth() * 0.9f - watermarkWidth,
                        mapRect.getLowerLeftY() + mapRect.getHeight() * 0.25f - watermarkFontSize * 0.5f);
                contentStream.showText(watermark);
                contentStream.endText();
            }

            // The content stream must be closed before protect and save, or its operators would
            // not be written to the page.
            contentStream.close();


            // When modification is not allowed, the document is encrypted with permissions that
            // allow printing, including faithful printing, but not editing, assembling, content
            // extraction or form filling.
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

                StandardProtectionPolicy spp = new StandardProtectionPolicy("OWNER_PASSWORD_PLACEHOLDER", "", ap);
                doc.protect(spp);
            }

            // Always the same file name in the cache directory, so each export overwrites the
            // previous one.
            String destFilePath = mContext.getCacheDir().getAbsolutePath() + "/map.pdf";
            doc.save(destFilePath);
            doc.close();
            File file = new File(destFilePath);
            return file;
        }
        catch (Exception ex) {
            Log.e("MapExporter", "Exception thrown while creating PDF", ex);
            if (callback != null) {
                callback.onDone(null, ex);
            }
            return null;
        }
    }

    /**
     * Draws slippy-map tiles that cover drawLatLngBounds and reports up to 80 % progress as tiles
     * are processed. Tiles that fail to load are skipped, which leaves gaps instead of failing the
     * export.
     */
    private void drawTmsMap(PDDocument document, PDPageContentStream cs, Callback callback, LatLngBounds drawLatLngBounds) throws IOException {
        if (mRasterMapOverlay == null || !mRasterMapOverlay.isTmsType()) {
            return;
        }

        double scaleNum = mReciprocalScale;
        int zoom;
        // Each zoom step halves the ground size of a tile, so each threshold doubles the scale.
        // Example: 1:10,000 gives zoom 17 and 1:50,000 gives zoom 15, both capped by the overlay's
        // maximum zoom.
        if (scaleNum < 8000.0) {
            zoom = 18;
        } else if (scaleNum < 16000.0) {
            zoom = 17;
        } else if (scaleNum < 32000.0) {
            zoom = 16;
        } else if (scaleNum < 64000.0) {
            zoom = 15;
        } else {
            zoom = 14;
        }
        int maxZoom = mRasterMapOverlay.getZoomMax();
        if (zoom > maxZoom) {
            zoom = maxZoom;
        }

        double maxLat = drawLatLngBounds.northeast.latitude;
        double minLat = drawLatLngBounds.southwest.latitude;
        double maxLon = drawLatLngBounds.northeast.longitude;
        double minLon = drawLatLngBounds.southwest.longitude;

        // Tile Y grows southward, so the northern edge (maxLat) gives the smallest Y and the
        // southern edge gives the largest.
        int minTileX = lon2tileX(minLon,zoom);
        int maxTileX = lon2tileX(maxLon,zoom);
        int minTileY = lat2tileY(maxLat,zoom);
        int maxTileY = lat2tileY(minLat,zoom);

        // Total tile count, used as the denominator of the progress fraction. Example: a 4×3 tile
        // range gives 12.
        int loopCount = (maxTileX - minTileX+1) * (maxTileY - minTileY+1);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true).cacheOnDisk(true);
        DisplayImageOptions displayImageOptions = builder.build();

        // 一応インスタンス化をしておく
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).build();
            ImageLoader.getInstance().init(config);
        }

        int i = 0;
        for(int tileX=minTileX;tileX<=maxTileX;++tileX){
            for(int tileY=minTileY;tileY<=maxTileY;++tileY) {
                // The URL template's {z}, {x} and {y} placeholders are filled with the zoom and
                // tile indices.
                String imageUrl = mRasterMapOverlay.getTileUrl().replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(tileX)).replace("{y}", String.valueOf(tileY));
                // A blocking download on the worker thread. Memory and disk caching lets repeated
                // exports of the same area reuse the tiles.
                Bitmap tileBitmap = ImageLoader.getInstance().loadImageSync(imageUrl, displayImageOptions);
                if (tileBitmap != null) {
                    PDImageXObject pdImage = LosslessFactory.createFromImage(document, tileBitmap);
                    if (pdImage != null) {
                        double lat1 = tileY2lat(tileY, zoom);
                        double lat2 = tileY2lat(tileY + 1, zoom);
                        double lon1 = tileX2lon(tileX, zoom);
                        double lon2 = tileX2lon(tileX + 1, zoom);
                        // A tile spans from lat1 at its north edge to lat2 at its south edge. Its
                        // page rectangle comes from projecting the south-west and north-east
                        // corners with getPoint.
                        PointF leftBottom = getPoint(new LatLng(lat2, lon1));
                        PointF rightTop = getPoint(new LatLng(lat1, lon2));
                        cs.drawImage(pdImage, leftBottom.x, leftBottom.y, rightTop.x - leftBottom.x, rightTop.y - leftBottom.y);
                        Log.d("MapExporter", "tileX=" + tileX + ", tileY=" + tileY +
                                ", bottomLeft=" + leftBottom + ", topRight=" + rightTop);
                    }
                }

                ++i;
                // Progress is reported every fourth tile and scaled to 0.8. Example: after 8 of 12
                // tiles it reports about 0.53, and the final value is never above 0.8.
                if (callback != null && i % 4 == 0) {
                    callback.onProgress(0.8f * i / loopCount);
                }
            }
        }
    }

    /**
     * Draws the GroundOverlay images of a KMZ overlay extracted under the cache directory. Only
     * the first .kml file found in the overlay's folder is used.
     */
    private void drawKmzMap(PDDocument document, PDPageContentStream cs) throws Exception {
        if (mRasterMapOverlay == null || !mRasterMapOverlay.isKmzType()) {
            return;
        }

        String kmlFolderPath = mContext.getCacheDir().getAbsolutePath() + "/kmz_contents/" + mRasterMapOverlay.getId();
        File kmlFolder = new File(kmlFolderPath);
        File[] files = kmlFolder.listFiles();
        File kmlFile = null;
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(".kml")) {
                kmlFile = file;
                break;
            }
        }
        if (kmlFile == null) {
            return;
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        org.w3c.dom.Document kmlDocument = documentBuilder.parse(kmlFile);
        // Each GroundOverlay supplies a local image path (Icon/href) and a LatLonBox. Overlays
        // lacking either are skipped without error.
        List<Element> kmlOverlays = XmlUtils.getElementsByTagName(kmlDocument.getDocumentElement(), "GroundOverlay");

        for (int i = 0; i < kmlOverlays.size(); ++i) {
            System.out.println("i:" + i);
            Element kmlOverlayElem = kmlOverlays.get(i);

            Element iconElem = XmlUtils.getDirectFirstChildByTagName(kmlOverlayElem, "Icon");
            if (iconElem == null) {
                continue;
            }
            Element hrefElem = XmlUtils.getDirectFirstChildByTagName(iconElem, "href");
            if (hrefElem == null) {
                continue;
            }
            String imageSrc = hrefElem.getTextContent();
            if (imageSrc == null) {
                continue;
            }
            // Remote images are skipped; only files extracted into the folder are drawn.
            if (imageSrc.startsWith("http://") || imageSrc.startsWith("https://")) {
                continue;
            }
            String imageFilePath = kmlFolderPath + "/" + imageSrc;
            // href values that resolve outside the overlay folder, for example through "..", are
            // skipped.
            if (!isInsideFolder(kmlFolder, new File(imageFilePath))) {
                continue;
            }

            Element latlonBoxElem = XmlUtils.getDirectFirstChildByTagName(kmlOverlayElem, "LatLonBox");
            if (latlonBoxElem == null) {
                continue;
            }

            Element northElem = XmlUtils.getDirectFirstChildByTagName(latlonBoxElem, "north");
            Element southElem = XmlUtils.getDirectFirstChildByTagName(latlonBoxElem, "south");
            Element eastElem = XmlUtils.getDirectFirstChildByTagName(latlonBoxElem, "east");
            Element westElem = XmlUtils.getDirectFirstChildByTagName(latlonBoxElem, "west");
            Element rotationElem = XmlUtils.getDirectFirstChildByTagName(latlonBoxElem, "rotation");

            // The four edges are required once a LatLonBox exists. Rotation is optional and
            // defaults to 0°.
            double north = Double.parseDouble(northElem.getTextContent());
            double south = Double.parseDouble(southElem.getTextContent());
            double east = Double.parseDouble(eastElem.getTextContent());
            double west = Double.parseDouble(westElem.getTextContent());
            float rotationDegrees = rotationElem != null ? Float.parseFloat(rotationElem.getTextContent()) : 0.0f;

            try {
                Bitmap imageBitmap = BitmapFactory.decodeFile(imageFilePath);
                if (imageBitmap != null) {
                    // Images larger than 2600 px on either side are resized to fit 2600×2600 to
                    // limit memory while encoding them losslessly into the PDF.
                    if (imageBitmap.getWidth() > 2600 || imageBitmap.getHeight() > 2600) {
                        // resize
                        imageBitmap = ImageUtils.resize(imageBitmap, 2600, 2600);
                    }
                    if (imageBitmap != null) {
                        PDImageXObject imageXObject = LosslessFactory.createFromImage(document, imageBitmap);
                        if (imageXObject != null) {
                            // The unrotated overlay box is projected from its south-west and
                            // north-east corners.
                            PointF bottomLeft = getPoint(new LatLng(south, west));
                            PointF topRight = getPoint(new LatLng(north, east));
                            float width = topRight.x - bottomLeft.x;
                            float height = topRight.y - bottomLeft.y;
                            double rotationRadians = Math.toRadians(rotationDegrees);
                            cs.saveGraphicsState();
                            // The origin is moved to the box centre and rotated there, and the
                            // image is drawn centred on the origin, so the KML rotation turns the
                            // image about its own centre.
                            cs.transform(Matrix.getTranslateInstance(bottomLeft.x, bottomLeft.y));
                            cs.transform(Matrix.getTranslateInstance(width * 0.5f, height * 0.5f));
                            cs.transform(Matrix.getRotateInstance(rotationRadians, 0.0f, 0.0f));
                            cs.drawImage(imageXObject, -width * 0.5f, -height * 0.5f, width, height);
                            cs.restoreGraphicsState();
                        }
                    }
                }
            }
            catch (OutOfMemoryError ex) {
                throw new Exception("Out of memory");
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator keeps a sibling folder such as "12" from matching "1" by prefix.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath + File.separator);
    }

    /**
     * All course symbols share one purple stroke and fill at the course alpha. The saved state
     * keeps that color and transparency from leaking into later drawing.
     */
    private void drawCourse(PDPageContentStream cs) throws IOException {
        cs.saveGraphicsState();
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.setStrokingAlphaConstant(mCourseAlpha);
        gs.setNonStrokingAlphaConstant(mCourseAlpha);
        cs.setGraphicsStateParameters(gs);
        cs.setStrokingColor(0.5f, 0.0f, 0.5f); // purple
        cs.setNonStrokingColor(0.5f, 0.0f, 0.5f); // purple
        // Point courses get direction-aware symbols plus leg lines. Other courses get
        // fixed-orientation symbols and no legs.
        if (mCourse.isPointType()) {
            drawPointCourseSpots(cs);
            drawLegLines(cs);
        }
        else {
            drawScoreCourseSpots(cs);
        }
        cs.restoreGraphicsState();
    }

    /**
     * Walks the spots from last to first and draws the start triangle and finish circles on the
     * way. Controls are collected per spot id, so a control visited more than once is drawn once,
     * with its label placed from the neighbours of its last visit. Draw order of controls follows
     * HashMap iteration.
     */
    private void drawPointCourseSpots(PDPageContentStream cs) throws IOException {
        Map<String, ControlSpot> controlSpotsMap = new HashMap<>();
        for (int i = mSpots.size() - 1; i >= 0; --i) {
            Spot spot = mSpots.get(i);

            if (i == 0) {
                Spot nextSpot = mSpots.get(i + 1);
                // The start triangle's first vertex points toward the first leg.
                float heading = (float)SphericalUtil.computeHeading(spot.getLatLng(), nextSpot.getLatLng());
                drawStartSpot(cs, (StartSpot)spot, heading);
            }
            else if (i == mSpots.size() - 1) {
                drawFinishSpot(cs, (FinishSpot)spot);
            }
            else {
                ControlSpot controlSpot = controlSpotsMap.get(spot.getSpotId());
                if (controlSpot == null) {
                    Spot nextSpot = mSpots.get(i + 1);
                    Spot prevSpot = mSpots.get(i - 1);
                    double nextHeading = SphericalUtil.computeHeading(spot.getLatLng(), nextSpot.getLatLng());
                    double prevHeading = SphericalUtil.computeHeading(spot.getLatLng(), prevSpot.getLatLng());
                    double textHeading;
                    // The label heading bisects the directions to the two neighbours and is then
                    // turned to face away from them. Example: next 90°, prev 0° gives 45° + 180° =
                    // 225°. When the headings differ by 180° or more, the plain average already
                    // points away: next 170°, prev −170° gives 0°.
                    if (Math.abs(nextHeading - prevHeading) < 180.0) {
                        textHeading = (nextHeading + prevHeading) * 0.5 + 180.0;
                    }
                    else {
                        textHeading = (nextHeading + prevHeading) * 0.5;
                    }
                    controlSpot = (ControlSpot)spot;
                    controlSpot.setTextHeading(textHeading);
                    controlSpotsMap.put(spot.getSpotId(), controlSpot);
                }
            }
        }
        for (ControlSpot controlSpot : controlSpotsMap.values()) {
            drawControlSpot(cs, controlSpot, (float)controlSpot.getTextHeading());
        }
    }

    /**
     * Draws straight legs between consecutive spots, trimmed at both ends so they stop at the
     * symbols' edges instead of crossing them.
     */
    private void drawLegLines(PDPageContentStream cs) throws IOException {
        // Same width as the control circle stroke, 15 % of the circle radius in points.
        float lineWidth = 0.15f * MapExportUtils.getMapPtForDistanceMeters(mCircleRadiusMeter, (float)mReciprocalScale);
        Spot prevSpot = null;
        for (Spot spot : mSpots) {
            if (prevSpot != null) {
                float distance = prevSpot.getLocation().distanceTo(spot.getLocation());
                // Legs of at most 120 m times the course scale factor are not drawn, since such
                // short lines would lie mostly inside the symbols.
                if (distance <= mCourse.getScaleFactor() * 120.0f) {
                    prevSpot = spot;
                    continue;
                }
                new LegLine(
                        prevSpot.getSpotId(),
                        prevSpot.getType(),
                        prevSpot.getLatLng(),
                        spot.getSpotId(),
                        spot.getType(),
                        spot.getLatLng(),
                        prevSpot.isPauseLegStart());

                double heading = SphericalUtil.computeHeading(prevSpot.getLatLng(), spot.getLatLng());

                // Trim lengths scale with the circle radius. With a 50 m radius, a leg starts 70 m
                // from a start (the triangle's vertex radius in drawStartSpot), 56 m from a
                // finish, and 50 m from a control.
                float offsetFromStart = mCircleRadiusMeter;
                if (prevSpot.getType() == Spot.Type.START) {
                    offsetFromStart = mCircleRadiusMeter / 50.0f * 70.0f;
                }
                float offsetFromEnd = mCircleRadiusMeter;
                if (spot.getType() == Spot.Type.FINISH) {
                    offsetFromEnd = mCircleRadiusMeter / 50.0f * 56.0f;
                }
                PointF ptFrom = getPoint(SphericalUtil.computeOffset(prevSpot.getLatLng(), offsetFromStart, heading));
                // heading + 180 points from the end spot back toward the start, so this end is
                // trimmed along the same line.
                PointF ptTo = getPoint(SphericalUtil.computeOffset(spot.getLatLng(), offsetFromEnd, heading + 180));
                cs.setLineWidth(lineWidth);
                cs.moveTo(ptFrom.x, ptFrom.y);
                cs.lineTo(ptTo.x, ptTo.y);
                cs.stroke();
            }
            prevSpot = spot;
        }
    }

    /**
     * Score courses have no visiting order, so the start triangle points north and every control
     * label sits at 135°, to the lower right of its circle.
     */
    private void drawScoreCourseSpots(PDPageContentStream cs) throws IOException {
        for (Spot spot : mSpots) {
            if (spot.getType() == Spot.Type.START) {
                drawStartSpot(cs, (StartSpot)spot, 0.0f);
            }
            else if (spot.getType() == Spot.Type.CONTROL) {
                drawControlSpot(cs, (ControlSpot)spot, 135.0f);
            }
            else if (spot.getType() == Spot.Type.FINISH) {
                drawFinishSpot(cs, (FinishSpot)spot);
            }
        }
    }

    private void drawControlSpot(PDPageContentStream cs, ControlSpot controlSpot, float textDrawHeadingDegrees) throws IOException {
        // Controls with a secret map symbol are left out entirely: no circle, no dot and no label.
        if (controlSpot.isMapSymbolSecret()) {
            return;
        }
        PointF point = getPoint(controlSpot.getLatLng());
        float circleRadiusPt = MapExportUtils.getMapPtForDistanceMeters(mCircleRadiusMeter, (float)mReciprocalScale);
        float circleLineWidth = 0.15f * circleRadiusPt;
        drawCircle(cs, point, circleRadiusPt, circleLineWidth);
        if (mDrawCenterDots) {
            // With a radius of dotSize / 2 and a stroke width of dotSize, the stroke covers
            // everything from the centre out, so the result is a solid dot of radius dotSize.
            float dotPointSize = circleLineWidth * 0.8f;
            drawDot(cs, point, dotPointSize);
        }
        if (mDrawNumberTexts) {
            String text = controlSpot.getDisplayText();
            if (!TextUtils.isEmpty(text)) {
                // Label size and distance are tied to the circle. Example: a 10 pt radius gives 18
                // pt text centred 24 pt from the control centre.
                float textFontSize = circleRadiusPt * 1.8f;
                float textOffset = circleRadiusPt * 2.4f;
                double textHeadingRadians = (float) (textDrawHeadingDegrees * Math.PI / 180.0);
                // The heading is measured clockwise from north with y pointing up, so sin gives x
                // and cos gives y. Example: 135° puts the label down and to the right.
                PointF textCenterPoint = new PointF(point.x + (float) Math.sin(textHeadingRadians) * textOffset,
                        point.y + textOffset * (float) Math.cos(textHeadingRadians));
                try {
                    // Characters Helvetica cannot encode are dropped first, and the width is then
                    // measured on the cleaned text so that centring matches what is drawn.
                    text = PdfUtils.removeUnsupportedCharacters(text, mDefaultFont);
                    float textWidth = mDefaultFont.getStringWidth(text) / 1000.0f * textFontSize;

                    cs.saveGraphicsState();
                    // The whole map was rotated by the declination, so the label is rotated back
                    // by the same angle around its centre and reads horizontally on the page.
                    if (mMagneticNorthUp && Math.abs(mDeclinationDegrees) > 1e-6f) {
                        // 磁北方向に回転する場合
                        cs.transform(Matrix.getTranslateInstance(textCenterPoint.x, textCenterPoint.y));
                        cs.transform(Matrix.getRotateInstance(-Math.toRadians(mDeclinationDegrees), 0.0f, 0.0f));
                        cs.beginText();
                        cs.setFont(mDefaultFont, textFontSize);
                        // Coordinates here are relative to the translated label centre; half the
                        // width and half the font size centre the text on it.
                        cs.newLineAtOffset(-textWidth * 0.5f, -textFontSize * 0.5f);
                    }
                    else {
                        // 通常の場合
                        cs.beginText();
                        cs.setFont(mDefaultFont, textFontSize);
                        cs.newLineAtOffset(textCenterPoint.x - textWidth * 0.5f, textCenterPoint.y - textFontSize * 0.5f);
                    }
                    cs.showText(text);
                    cs.endText();
                    cs.restoreGraphicsState();
                } catch (Exception ex) {
                    Log.e("MapExporter", "Exception thrown while drawing text", ex);
                }
            }
        }
    }

    /**
     * The finish symbol is two concentric circles at 0.8 and 1.15 times the control radius, drawn
     * with the control stroke width.
     */
    private void drawFinishSpot(PDPageContentStream cs, FinishSpot finishSpot) throws IOException {
        PointF point = getPoint(finishSpot.getLatLng());
        float circleRadiusPt = MapExportUtils.getMapPtForDistanceMeters(mCircleRadiusMeter, (float)mReciprocalScale);
        float circleLineWidth = 0.15f * circleRadiusPt;
        drawCircle(cs, point, circleRadiusPt * 0.8f, circleLineWidth);
        drawCircle(cs, point, circleRadiusPt * 1.15f, circleLineWidth);
    }

    private void drawStartSpot(PDPageContentStream cs, StartSpot startSpot, float startHeadingDegrees) throws IOException {
        // The triangle's vertex radius is 70/50 of the circle radius, for example 70 m for a 50 m
        // circle. drawLegLines trims legs at the start by the same distance.
        float startRadiusMeter = (mCircleRadiusMeter / 50.0f) * 70.0f;
        // The vertices are placed 120° apart on the ground with computeOffset and then projected,
        // giving an equilateral triangle whose first vertex points along startHeadingDegrees.
        PointF pt1 = getPoint(SphericalUtil.computeOffset(startSpot.getLatLng(), startRadiusMeter, (double)startHeadingDegrees));
        PointF pt2 = getPoint(SphericalUtil.computeOffset(startSpot.getLatLng(), startRadiusMeter, (double)startHeadingDegrees + 120.0));
        PointF pt3 = getPoint(SphericalUtil.computeOffset(startSpot.getLatLng(), startRadiusMeter, (double)startHeadingDegrees + 240.0));
        cs.setLineWidth(0.15f * MapExportUtils.getMapPtForDistanceMeters(mCircleRadiusMeter, (float)mReciprocalScale));
        cs.moveTo(pt1.x, pt1.y);
        cs.lineTo(pt2.x, pt2.y);
        cs.lineTo(pt3.x, pt3.y);
        cs.closePath();
        cs.stroke();
    }

    private void drawCircle(PDPageContentStream cs, PointF center, float radius, float lineWidth) throws IOException {
        // 0.5522848 is the usual control-point factor that makes each of the four cubic Bézier
        // curves below close to a quarter circle.
        float controlPointOffset = 0.5522848f * radius;
        cs.setLineWidth(lineWidth);
        cs.moveTo(center.x + radius, center.y);
        cs.curveTo(center.x + radius, center.y + controlPointOffset, center.x + controlPointOffset, center.y + radius, center.x, center.y + radius);
        cs.curveTo(center.x - controlPointOffset, center.y + radius, center.x - radius, center.y + controlPointOffset, center.x - radius, center.y);
        cs.curveTo(center.x - radius, center.y - controlPointOffset, center.x - controlPointOffset, center.y - radius, center.x, center.y - radius);
        cs.curveTo(center.x + controlPointOffset, center.y - radius, center.x + radius, center.y - controlPointOffset, center.x + radius, center.y);
        cs.stroke();
    }

    private void drawDot(PDPageContentStream cs, PointF center, float dotSize) throws IOException {
        drawCircle(cs, center, dotSize / 2.0f, dotSize);
    }

    /**
     * Draws parallel magnetic-north lines across the whole rectangle. They are spaced so that the
     * perpendicular distance between them equals declinationInterval ground metres at the map
     * scale, and they lean by angleDegrees from vertical.
     */
    private void drawMagneticLines(PDPageContentStream cs, PDRectangle rectPt, float declinationInterval, float angleDegrees, float meterPerInchInLegend) throws IOException {
        float spacingPt;
        float angleRadians = (float) Math.toRadians(angleDegrees);
        float shortEdge = rectPt.getHeight();
        // Horizontal shift between the top and bottom ends of each tilted line. Example: a 700 pt
        // height at 7° gives about 86 pt.
        float offsetPt = shortEdge * (float) Math.tan(angleRadians);
        // Metres per inch of map turns the interval into inches, and 72 points per inch turns that
        // into points. Dividing by cos then widens the horizontal spacing so the perpendicular
        // spacing stays at the interval.
        spacingPt = declinationInterval / meterPerInchInLegend * 72.0f;
        float factor = (float) Math.cos(angleRadians);
        if (!(Math.abs(factor) < 1e-6f)) {
            spacingPt /= factor;
        }
        // Enough lines to cover the width plus the tilt shift. The 0.01 pt floor avoids dividing
        // by zero, and at least one line is always drawn.
        int lineCount = (int) ((rectPt.getWidth() + Math.abs(offsetPt)) / Math.max(spacingPt, 0.01f));
        if (lineCount < 1) {
            lineCount = 1;
        }
        // Centres the group on the rectangle. Example: with 5 lines, drawing starts two spacings
        // left of centre, so the middle line passes through the centre.
        float startX = rectPt.getLowerLeftX() + rectPt.getWidth() * 0.5f - (lineCount % 2 == 0 ? lineCount : lineCount - 1) * spacingPt * 0.5f;
        for (int i = 0; i < lineCount; ++i) {
            // Each line goes from x + shift/2 at the top to x − shift/2 at the bottom, so it
            // crosses the vertical centre of the rectangle at x.
            float midX = startX + offsetPt * 0.5f;
            float midX2 = startX - offsetPt * 0.5f;
            cs.moveTo(midX, rectPt.getUpperRightY());
            cs.lineTo(midX2, rectPt.getLowerLeftY());
            cs.stroke();
            startX += spacingPt;
        }
    }

    /**
     * Linear lat/lng to page mapping. Example: bounds spanning 0.1° of longitude over a 500 pt
     * wide rectangle give 5000 pt per degree, so a point 0.05° east of the west edge lands 250 pt
     * right of the rectangle's left side.
     */
    private PointF getPoint(LatLng latLng) {
        PDRectangle mapRectPt = MapExportUtils.getMapRectPt(mPaperSize);
        PointF leftTopPt = new PointF(mapRectPt.getLowerLeftX(), mapRectPt.getLowerLeftY());
        float xFactor = mapRectPt.getWidth() / (float)(mLatLngBounds.northeast.longitude - mLatLngBounds.southwest.longitude);
        float yFactor = mapRectPt.getHeight() / (float)(mLatLngBounds.northeast.latitude - mLatLngBounds.southwest.latitude);
        return getPoint(latLng, mLatLngBounds.southwest, xFactor, yFactor, leftTopPt);
    }

    /**
     * leftTopPt holds the lower-left corner of the map rectangle, because PDF y grows upward while
     * latitude also grows northward.
     */
    private static PointF getPoint(LatLng latLng, LatLng inLeftBottomLatLng, float xFactor, float yFactor, PointF leftTopPt) {
        return new PointF((float)((latLng.longitude - inLeftBottomLatLng.longitude) * xFactor + leftTopPt.x),
                (float)((latLng.latitude - inLeftBottomLatLng.latitude) * yFactor + leftTopPt.y));
    }

    /**
     * Standard 2D rotation about centerPt. In PDF's y-up space a positive angle turns
     * counterclockwise.
     */
    private static PointF rotate(PointF pt, PointF centerPt, float angleRadians) {
        float cosAngle = (float) Math.cos(angleRadians);
        float sinAngle = (float) Math.sin(angleRadians);
        float px = pt.x - centerPt.x;
        float py = pt.y - centerPt.y;
        return new PointF(centerPt.x + (px * cosAngle) - (py * sinAngle), centerPt.y + (px * sinAngle) + (py * cosAngle));
    }

    /**
     * Web Mercator tile column. Example: longitude 0 at zoom 1 gives (180 / 360) × 2 = 1.
     */
    private static int lon2tileX(double longitude, int zoom) {
        return (int)(Math.floor((longitude + 180.0) / 360.0 * (1 << zoom)));
    }

    /**
     * Web Mercator tile row, counted from the north. Example: latitude 0 at zoom 1 gives row 1.
     */
    private static int lat2tileY(double latitude, int zoom) {
        return (int)(Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(latitude)) + 1.0 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2.0 * (1 << zoom)));
    }

    /**
     * Inverse of lon2tileX: returns the west edge of column x, so x + 1 gives its east edge.
     */
    private static double tileX2lon(int x, int zoom) {
        return (double)x / (double)(1 << zoom) * 360.0 - 180;
    }

    /**
     * Inverse of lat2tileY using atan(sinh(n)): returns the north edge of row y, so y + 1 gives
     * its south edge.
     */
    private static double tileY2lat(int y, int zoom) {
        double n = Math.PI - (2.0 * Math.PI * (double)y) / (double)(1 << zoom);
        return 180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
    }

    /**
     * Inverse of getPoint. createFile uses it to turn the rotated corner box back into lat/lng
     * bounds.
     */
    private LatLng getLatLng(PointF pt) {
        PDRectangle mapRectPt = MapExportUtils.getMapRectPt(mPaperSize);
        PointF leftTopPt = new PointF(mapRectPt.getLowerLeftX(), mapRectPt.getLowerLeftY());
        float xFactor = mapRectPt.getWidth() / (float)(mLatLngBounds.northeast.longitude - mLatLngBounds.southwest.longitude);
        float yFactor = mapRectPt.getHeight() / (float)(mLatLngBounds.northeast.latitude - mLatLngBounds.southwest.latitude);

        double lng = (pt.x - leftTopPt.x) / xFactor + mLatLngBounds.southwest.longitude;
        double lat = (pt.y - leftTopPt.y) / yFactor + mLatLngBounds.southwest.latitude;
        return new LatLng(lat, lng);
    }

    private PDFont getJapaneseFont(PDDocument doc) throws IOException {
        if (mJapaneseFont == null) {
            mJapaneseFont = PDType0Font.load(doc, mContext.getAssets().open("fonts/ipagp.ttf"));
        }
        return mJapaneseFont;
    }

}
