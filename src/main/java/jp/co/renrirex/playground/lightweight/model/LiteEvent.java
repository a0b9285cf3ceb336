/*
 * Carries one liteEvents document in memory. toObject fills it from a snapshot and copies in the
 * document id. The list screen instead maps documents through FirestoreRecyclerOptions by class,
 * and that path uses the no-argument constructor and the bean accessors. The fields are plain
 * values with matching getters and setters.
 */
package jp.co.renrirex.playground.lightweight.model;

import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;

/**
 * A lightweight-mode event, a document of the "liteEvents" collection, with its spots in the
 * "spots" subcollection. location and radius (meters) say where it is played; ymdStart and ymdEnd
 * (YYYYMMDD) when.
 */
public class LiteEvent {

    @DocumentId
    private String id; // from document snapshot
    private String name;
    private String country;
    private String subdivision;
    /**
     * Stored as an int. YYYYMMDD digits compare year first, then month, then day, so a later day
     * always gives a larger number and numeric ordering matches date ordering.
     */
    private int ymdStart;
    private int ymdEnd;
    /**
     * A Firestore GeoPoint, holding latitude and longitude in degrees.
     */
    private GeoPoint location;
    /**
     * Read as a double, so fractional meters are kept.
     */
    private double radius;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public LiteEvent() { }

    /**
     * Returns null when the snapshot is null or holds no data. The id comes from the snapshot.
     */
    public static LiteEvent toObject(DocumentSnapshot snapshot) {
        // A null snapshot gives null instead of throwing.
        if (snapshot == null) {
            return null;
        }
        // Null here means the document does not exist, and that case is handled below.
        final LiteEvent e = snapshot.toObject(LiteEvent.class);
        if (e == null) {
            return null;
        }
        // Copies the snapshot id explicitly, so the id is present whatever the annotation did.
        e.setId(snapshot.getId());
        return e;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSubdivision() {
        return subdivision;
    }

    public void setSubdivision(String subdivision) {
        this.subdivision = subdivision;
    }

    public int getYmdStart() {
        return ymdStart;
    }

    public void setYmdStart(int ymdStart) {
        this.ymdStart = ymdStart;
    }

    public int getYmdEnd() {
        return ymdEnd;
    }

    public void setYmdEnd(int ymdEnd) {
        this.ymdEnd = ymdEnd;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
