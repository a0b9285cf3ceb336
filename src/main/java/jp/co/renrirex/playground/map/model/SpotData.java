/*
 * Holds one spot document as a bean that Firestore fills through its setters, matching field names
 * to properties. toObject adds what the stored fields lack: the document id, and the document
 * reference kept by the LocalizedDocument base. The base class learns from getAllTranslationFields
 * which fields may carry translations.
 */
package jp.co.renrirex.playground.map.model;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;

import java.util.Map;

/**
 * Spot document of an event's "spots" collection: where a spot is and what it shows. How a course
 * uses the spot (number, label, options) is kept by the course, not here. The id and document
 * reference are set by toObject.
 */
public class SpotData extends LocalizedDocument {

    private String id;
    private String name;
    private String about;
    private String subname;
    private GeoPoint location;
    private String imageUrl;
    private String markerImage;
    /**
     * Kept as the raw map read from the document, with no typing or checks in this class.
     */
    private Map<String, Object> beacon;

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static SpotData toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        // Null when the snapshot's document does not exist, so the id and reference are set only
        // on a real document.
        final SpotData spotData = ds.toObject(SpotData.class);
        if (spotData == null) {
            return null;
        }
        spotData.setId(ds.getId());
        spotData.setDocumentReference(ds.getReference());
        return spotData;
    }

    @Override
    protected String[] getAllTranslationFields() {
        // Only name and about are listed, so subname and the other fields are not treated as
        // translatable.
        return new String[] {"name", "about"};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getSubname() {
        return subname;
    }

    public void setSubname(String subname) {
        this.subname = subname;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMarkerImage() {
        return markerImage;
    }

    public void setMarkerImage(String markerImage) {
        this.markerImage = markerImage;
    }

    /**
     * Beacon settings: enabled, namespaceId, instanceIds, matchType, range, useGps (see Spot).
     */
    public Map<String, Object> getBeacon() {
        return beacon;
    }

    public void setBeacon(Map<String, Object> beacon) {
        this.beacon = beacon;
    }
}
