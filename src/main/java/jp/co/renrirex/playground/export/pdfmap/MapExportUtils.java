/*
 * Converts between paper size, print scale and ground distance for the exported PDF map, and
 * builds the list of raster tile sources from remote config. All sizes start from inches: the
 * printable map area is the paper less 0.5 inch of width and 0.65 inch of height, and it is then
 * scaled by 25.4 for mm, 72 for pt or dpi for px. Tile sources come from named entries of the
 * remote map tile JSON, and any entry that fails to load is left out.
 */
package jp.co.renrirex.playground.export.pdfmap;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.export.PdfUtils;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.util.RemoteConfigUtils;

import org.json.JSONObject;

public class MapExportUtils
{
    /**
     * Ground metres covered by the map height: at 1:10000 one paper inch is 254 m, so a map 10
     * inches high spans 2540 m.
     */
    public static float getMapLatitudeMeters(float reciprocalScale, Consts.PaperSizeType paperSizeType)
    {
        return getMapDistanceMetersPerInch(reciprocalScale) * getMapHeightInch(paperSizeType);
    }

    public static float getMapLongitudeMeters(float reciprocalScale, Consts.PaperSizeType paperSizeType)
    {
        return getMapDistanceMetersPerInch(reciprocalScale) * getMapWidthInch(paperSizeType);
    }

    /**
     * PDF space has its origin at the lower left, so the map starts 0.25 inch from the left and
     * 0.4 inch from the bottom; with the 0.65 inch height reduction this leaves 0.25 inch at the
     * top.
     */
    public static PDRectangle getMapRectPt(Consts.PaperSizeType paperSizeType) {
        return new PDRectangle(
                18, // 0.25inch = 18.0pt
                28.8f, // 0.4inch = 28.8pt
                getMapWidthPt(paperSizeType),
                getMapHeightPt(paperSizeType)
        );
    }

    public static float getMapWidthInch(Consts.PaperSizeType paperSizeType) {
        return PdfUtils.getPaperWidthInch(paperSizeType) - 0.5f;
    }

    public static float getMapHeightInch(Consts.PaperSizeType paperSizeType) {
        return PdfUtils.getPaperHeightInch(paperSizeType) - 0.5f - 0.15f;
    }

    public static float getMapWidthMm(Consts.PaperSizeType paperSizeType) {
        return getMapWidthInch(paperSizeType) * 25.4f;
    }

    public static float getMapHeightMm(Consts.PaperSizeType paperSizeType) {
        return getMapHeightInch(paperSizeType) * 25.4f;
    }

    public static float getMapWidthPt(Consts.PaperSizeType paperSizeType) {
        return getMapWidthInch(paperSizeType) * 72;
    }

    public static float getMapHeightPt(Consts.PaperSizeType paperSizeType) {
        return getMapHeightInch(paperSizeType) * 72;
    }

    /**
     * Returns a float that the caller must round: 7.77 inches at 300 dpi gives 2331 px.
     */
    public static float getMapWidthPx(Consts.PaperSizeType paperSizeType, int dpi) {
        return getMapWidthInch(paperSizeType) * dpi;
    }

    public static float getMapHeightPx(Consts.PaperSizeType paperSizeType, int dpi) {
        return getMapHeightInch(paperSizeType) * dpi;
    }

    /**
     * The order is country entry, then default, then oom_global; missing entries are skipped, so
     * the list may be empty.
     */
    public static List<RasterMapOverlay> getTileMapList(String countryCode)
    {
        List<RasterMapOverlay> tileMapList = new ArrayList<>();
        RasterMapOverlay countryTileMap = getCountryTileMap(countryCode);
        if (countryTileMap != null) {
            tileMapList.add(countryTileMap);
        }

        RasterMapOverlay defaultTileMap = getDefaultTileMap();
        if (defaultTileMap != null) {
            tileMapList.add(defaultTileMap);
        }

        RasterMapOverlay oomTileMap = getOomTileMap();
        if (oomTileMap != null) {
            tileMapList.add(oomTileMap);
        }

        return tileMapList;
    }

    /**
     * Any exception, such as a missing key making getJSONObject throw, is logged and turned into
     * null, which getTileMapList skips.
     */
    public static RasterMapOverlay getDefaultTileMap() {
        try {
            return getMapOverlay(RemoteConfigUtils.getMapTileInfo().getJSONObject("default"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RasterMapOverlay getOomTileMap() {
        try {
            return getMapOverlay(RemoteConfigUtils.getMapTileInfo().getJSONObject("oom_global"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RasterMapOverlay getCountryTileMap(String countryCode) {
        try {
            return getMapOverlay(RemoteConfigUtils.getMapTileInfo().getJSONObject(countryCode));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RasterMapOverlay getMapOverlay(JSONObject json)
    {
        if (json == null) {
            return null;
        }

        RasterMapOverlay overlay = new RasterMapOverlay();
        overlay.setType("tms");
        overlay.setName(json.optString("name", ""));
        overlay.setCopyright(json.optString("copyright"));
        overlay.setTileUrl(json.optString("url"));
        overlay.setZoomMin(json.optInt("z_min"));
        overlay.setZoomMax(json.optInt("z_max"));
        return overlay;
    }

    public static float getMapDistanceMetersPerInch(float reciprocalScale) {
        // 1:10000 gives 254 m per paper inch.
        return reciprocalScale * 0.0254f; // 1 inch on paper = 0.0254 m
    }

    public static float getMapPtForDistanceMeters(double distanceMeters, float reciprocalScale) {
        // Metres become paper millimetres (×1000 / scale), then points (×72 / 25.4): 100 m at
        // 1:10000 is 10 mm, about 28.35 pt.
        return (float)(distanceMeters * 1000 / reciprocalScale) * 72.0f/25.4f;
    }
}
