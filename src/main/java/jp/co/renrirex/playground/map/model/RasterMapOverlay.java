/*
 * Holds one overlay's settings as a mutable bean that Firestore fills through its setters,
 * matching document field names to property names. toObject builds it from a snapshot and adds the
 * document id, which is not a stored field. isTmsType and isKmzType tell callers which of the two
 * URL fields applies.
 */
package jp.co.renrirex.playground.map.model;

import com.google.firebase.firestore.DocumentSnapshot;

/**
 * Map document of the "maps" collection, drawn over the base map: either a tile map ("tms", tiles
 * fetched from tileUrl with {z}/{x}/{y} between zoomMin and zoomMax) or a KMZ file ("kmz", fetched
 * from fileUrl). Also built from remote-config tile settings by MapExportUtils.
 */
public class RasterMapOverlay {

    public static final String TYPE_TMS = "tms";
    public static final String TYPE_KMZ = "kmz";

    private String id; // from document snapshot
    /**
     * Compared by exact string in isTmsType and isKmzType; null or any other value makes both
     * return false.
     */
    private String type;
    private String name;
    private String copyright;
    private String tileUrl;
    /**
     * Left at 0 when the document has no such field, since int fields default to 0.
     */
    private int zoomMin;
    private int zoomMax;
    private String fileUrl;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public RasterMapOverlay() { }

    /**
     * Returns null for a null snapshot or one with no data. The id comes from the snapshot.
     */
    public static RasterMapOverlay toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        // Firestore's toObject yields null for a snapshot whose document does not exist, so the
        // result is checked before the id is set.
        final RasterMapOverlay overlay = ds.toObject(RasterMapOverlay.class);
        if (overlay == null) {
            return null;
        }
        overlay.setId(ds.getId());
        return overlay;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTmsType() {
        return TYPE_TMS.equals(type);
    }

    public boolean isKmzType() {
        return TYPE_KMZ.equals(type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getTileUrl() {
        return tileUrl;
    }

    public void setTileUrl(String tileUrl) {
        this.tileUrl = tileUrl;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(int zoomMin) {
        this.zoomMin = zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(int zoomMax) {
        this.zoomMax = zoomMax;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
