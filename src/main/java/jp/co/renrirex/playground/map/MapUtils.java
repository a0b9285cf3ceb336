package jp.co.renrirex.playground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.map.tileprovider.CustomTileProvider;
import jp.co.renrirex.playground.map.tileprovider.OverZoomTileProvider;
import jp.co.renrirex.playground.map.tileprovider.RetinaTileProvider;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.LoadKmlFileUrlTask;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.XmlUtils;
import jp.co.renrirex.playground.util.ZipUtils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapUtils {

    /**
     * Window for speed smoothing: each speed is averaged over indices i-3 up to i+2 (size/2 = 3
     * before, exclusive upper end), clipped to the list.
     */
    private final static int idealSmoothReachSize = 6;

    /**
     * Only static members, so instances are not allowed.
     */
    private MapUtils() {
    }

    /**
     * Null input gives null, so optional Firestore fields can be passed straight through.
     */
    public static LatLng toLatLng(GeoPoint geoPoint) {
        LatLng latLng;
        if (geoPoint == null) {
            latLng = null;
        } else {
            latLng = new LatLng(
                    geoPoint.getLatitude(),
                    geoPoint.getLongitude()
            );
        }
        return latLng;
    }

    /**
     * Same null pass-through; the result carries only latitude and longitude, with no time, speed
     * or accuracy, and "location" is just its provider label.
     */
    public static Location toLocation(GeoPoint geoPoint) {
        Location location;
        if (geoPoint == null) {
            location = null;
        } else {
            location = new Location("location");
            location.setLatitude(geoPoint.getLatitude());
            location.setLongitude(geoPoint.getLongitude());
        }
        return location;
    }

    /**
     * Resolves an overlay's KMZ to filesDir/kmz_files/<id>.kmz. An existing file is returned at
     * once without comparing it to the remote copy, so a new archive under the same id is not
     * fetched again. The Task succeeds with null when the directory cannot be made, and fails with
     * the storage exception when the download fails.
     */
    public static Task<File> getKmzFileTask(final Context context, final RasterMapOverlay overlay) {
        final TaskCompletionSource<File> task = new TaskCompletionSource<>();

        final String url = overlay.getFileUrl();
        final String fileName = overlay.getId() + ".kmz";
        final String path = context.getFilesDir().getAbsolutePath() + "/kmz_files";
        File dir = new File(path);
        boolean dirExists = dir.exists();
        // dirExists is taken from mkdirs, so the check below covers both an existing directory and
        // a newly made one.
        if (!dirExists) {
            dirExists = dir.mkdirs();
        }
        if (!dirExists) {
            // A completed null result, not a failure, so the callers' onSuccessTask continuations
            // run and receive a null file.
            return Tasks.forResult(null);
        }

        final File kmzFile = new File(path + "/" + fileName);
        if (kmzFile.exists()) {
            return Tasks.forResult(kmzFile);
        } else {
            StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            // The completion source is settled only from these two listeners, so the returned Task
            // stays pending until the download ends.
            storageReference.getFile(kmzFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    task.setResult(kmzFile);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    task.setException(e);
                }
            });
        }
        return task.getTask();
    }

    public static Task<File> getStorageFileTask(final Context context, final String url) {
        final TaskCompletionSource<File> task = new TaskCompletionSource<>();

        final String fileName = FilenameUtils.getName(url);
        final String path = context.getFilesDir().getAbsolutePath() + "/download_files";
        File dir = new File(path);
        boolean dirExists = dir.exists();
        if (!dirExists) {
            dirExists = dir.mkdirs();
        }
        if (!dirExists) {
            return Tasks.forResult(null);
        }

        final File file = new File(path + "/" + fileName);
        if (file.exists()) {
            return Tasks.forResult(file);
        } else {
            StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            storageReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    task.setResult(file);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    task.setException(e);
                }
            });
        }
        return task.getTask();
    }

    /**
     * Load raster map data (TileURL or KMZ file URL) associated to the event.
     */
    public static Task<RasterMapOverlay> getLoadRasterMapOverlayTask(final Context context,
                                                                     final GoogleMap googleMap,
                                                                     final Event event,
                                                                     final Course course) {
        // One-element array, so the nested anonymous continuations can set and read the overlay
        // decoded from the document.
        final RasterMapOverlay[] overlays = {null};
        final String mapId = event.getMap();
        Task<DocumentSnapshot> task;
        // Without a map id the chain still runs, with a null snapshot, and ends in the fallback
        // branch below.
        if (!TextUtils.isEmpty(mapId)) {
            task = FirestoreUtils.getRootCollection("maps").document(mapId).get();
        } else {
            task = Tasks.forResult(null);
        }
        return task.onSuccessTask(new SuccessContinuation<DocumentSnapshot, RasterMapOverlay>() {
            @Override
            public Task<RasterMapOverlay> then(@Nullable DocumentSnapshot document) throws Exception {
                // Stays a completed null task for TMS overlays (their tiles are added right here)
                // and for any other type, so the next step loads a KMZ only when one was fetched.
                Task<File> fileTask = Tasks.forResult(null);
                if (document != null && document.exists()) {
                    overlays[0] = RasterMapOverlay.toObject(document);
                    if (overlays[0].isTmsType()) {
                        MapUtils.addTileOverlay(context, googleMap, overlays[0], -1f);
                    } else if (overlays[0].isKmzType()) {
                        fileTask = getKmzFileTask(context, overlays[0]);
                    }
                }
                return fileTask.onSuccessTask(new SuccessContinuation<File, RasterMapOverlay>() {
                    @Override
                    public Task<RasterMapOverlay> then(@Nullable File file) throws Exception {
                        // No overlay document: a map value of "none" switches to the bundled
                        // labels style. Any other value, including empty or a missing document,
                        // falls back to the course or event tile templates.
                        if (overlays[0] == null) {
                            if ("none".equals(event.getMap())) {
                                MapStyleOptions options =
                                        MapStyleOptions.loadRawResourceStyle(context, R.raw.mapstyle_show_labels);
                                googleMap.setMapStyle(options);
                            } else {
                                MapUtils.setupTileOverlays(context, googleMap, course, event);
                            }
                        } else {
                            if (file != null) {
                                // KMZ parse and overlay errors are swallowed, so the returned Task
                                // still succeeds with the overlay even when nothing was drawn.
                                try {
                                    MapUtils.loadKmzTile(context, googleMap, overlays[0].getId(), file);
                                } catch (Exception ignored) {
                                    // NOP
                                }
                            }
                        }
                        // Null when no overlay document was found.
                        return Tasks.forResult(overlays[0]);
                    }
                });
            }
        });
    }

    /**
     * Load vector map data (KML file) associated to the course, or else to the event.
     */
    public static Task<Void> getLoadVectorMapOverlayTask(final Context context,
                                                         final GoogleMap googleMap,
                                                         final Event event,
                                                         final Course course) {
        // The course's vector URL wins; the event's is used only when the course gives null or
        // empty.
        String url = null;
        if (course != null) {
            url = course.getVectorFileUrl();
        }
        if (event != null && TextUtils.isEmpty(url)) {
            url = event.getVectorFileUrl();
        }
        Task<Uri> downloadUrlTask = null;
        if (url != null && url.startsWith("gs://")) {
            downloadUrlTask = FirebaseStorage.getInstance().getReferenceFromUrl(url).getDownloadUrl();
        } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            downloadUrlTask = Tasks.forResult(Uri.parse(url));
        }
        if (downloadUrlTask == null) {
            return Tasks.forResult(null);
        } else {
            return downloadUrlTask.onSuccessTask(new SuccessContinuation<Uri, Void>() {
                @Override
                public Task<Void> then(@Nullable Uri uri) throws Exception {
                    if (uri != null) {
                        LoadKmlFileUrlTask loadKmlFileUrlTask = new LoadKmlFileUrlTask(context, googleMap, uri.toString(), null);
                        // The returned Task completes right after execute() is called and does not
                        // wait for the KML load itself.
                        loadKmlFileUrlTask.execute();
                    }
                    return Tasks.forResult(null);
                }
            });
        }
    }

    /**
     * Overload that leaves the camera where it is.
     */
    public static void loadKmzTile(Context context, GoogleMap googleMap, String mapId, File file) throws Exception {
        loadKmzTile(context, googleMap, mapId, file, false);
    }

    /**
     * Unzips into cacheDir/kmz_contents/<mapId> and takes the first .kml among that directory's
     * top-level entries, so a KML in a subfolder is not found. It then adds one ground overlay per
     * <GroundOverlay> whose Icon href is a relative image path. It throws when there is no KML,
     * when an overlay has no LatLonBox, when no image was placed, or on OutOfMemoryError.
     */
    public static void loadKmzTile(Context context, GoogleMap googleMap, String mapId, File file, boolean setToEvent) throws Exception {
        String path = context.getCacheDir().getAbsolutePath() + "/kmz_contents/" + mapId;
        File dir = new File(path);
        ZipUtils.unzip(file, dir);
        File kmlFile = null;
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.getName().endsWith(".kml")) {
                kmlFile = f;
                break;
            }
        }
        if (kmlFile == null) throw new Exception("KML file not found");

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // KML needs no DTD; refusing one keeps external entities from being resolved
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(kmlFile);
        Element root = document.getDocumentElement();
        List<Element> groundOverlays = XmlUtils.getElementsByTagName(root, "GroundOverlay");
        // Bounds start inverted (max at -MAX_VALUE, min at MAX_VALUE), so the first box read
        // replaces all four.
        double maxLat = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        int bitmapCount = 0;
        for (int i=0; i<groundOverlays.size(); i++) {
            System.out.println("i:" + i);
            Element ground = groundOverlays.get(i);
            Element icon = XmlUtils.getDirectFirstChildByTagName(ground, "Icon");
            if (icon == null) continue;
            Element href = XmlUtils.getDirectFirstChildByTagName(icon, "href");
            if (href == null) continue;
            String image = href.getTextContent();
            // Empty text and remote http/https icons are skipped. Other hrefs are resolved against
            // the unzip directory: "files/map.png" becomes <path>/files/map.png.
            if (image == null || image.startsWith("http://") || image.startsWith("https://")) continue;
            image = path + "/" + image;

            Element latLonBox = XmlUtils.getDirectFirstChildByTagName(ground, "LatLonBox");
            // Aborts the whole load, even though overlays from earlier iterations are already on
            // the map.
            if (latLonBox == null) throw new Exception("Format not supported. Please specify the bounding box for the ground overlay with <LatLonBox> element.");
            // A value Double.parseDouble rejects throws NumberFormatException and ends the load.
            double north = Double.parseDouble(XmlUtils.getDirectFirstChildByTagName(latLonBox, "north").getTextContent());
            double south = Double.parseDouble(XmlUtils.getDirectFirstChildByTagName(latLonBox, "south").getTextContent());
            double east = Double.parseDouble(XmlUtils.getDirectFirstChildByTagName(latLonBox, "east").getTextContent());
            double west = Double.parseDouble(XmlUtils.getDirectFirstChildByTagName(latLonBox, "west").getTextContent());
            // Rotation is optional and defaults to 0. KML rotation is counter-clockwise degrees
            // while a ground overlay bearing is clockwise, hence the -rotation passed to bearing.
            float rotation = 0f;
            Element elem = XmlUtils.getDirectFirstChildByTagName(latLonBox, "rotation");
            if (elem != null) rotation = Float.parseFloat(elem.getTextContent());

            // Bounds grow for every box with a LatLonBox, even when its image later fails to
            // decode, so the camera fit can include empty boxes.
            minLat = Math.min(south, minLat);
            maxLat = Math.max(north, maxLat);
            minLng = Math.min(west, minLng);
            maxLng = Math.max(east, maxLng);

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(image);
                if (bitmap != null) {
                    // Bitmaps wider or taller than 2600 px go through ImageUtils.resize with a
                    // 2600x2600 limit; smaller ones are used as decoded.
                    if (bitmap.getWidth() > 2600 || bitmap.getHeight() > 2600) {
                        bitmap = ImageUtils.resize(bitmap, 2600, 2600);
                    }

                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                    if (bitmapDescriptor != null) {
                        // LatLngBounds takes the southwest corner then the northeast one. A
                        // centered anchor keeps the image on the box's center when the bearing
                        // turns it.
                        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                .image(bitmapDescriptor)
                                .anchor(0.5f, 0.5f)
                                .positionFromBounds(latLngBounds)
                                .bearing(-rotation);
                        GroundOverlay groundOverlay = googleMap.addGroundOverlay(groundOverlayOptions);
                        // zIndex -1 puts ground overlays under shapes at the default 0, level with
                        // the tile overlays added at -1.
                        groundOverlay.setZIndex(-1);
                        bitmapCount++;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Turns the Error into a checked Exception, so callers catching Exception also see
                // memory failures.
                throw new Exception("Out of memory");
            }
        }
        // Counts only images actually added, so an archive whose images were all remote or
        // undecodable ends here.
        if (bitmapCount == 0) throw new Exception("Image files not found");

        if (setToEvent) {
            LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
            // Padding is in pixels. newLatLngBounds with padding throws if the map view has not
            // been laid out yet, so call this with setToEvent only after layout.
            int padding = 40;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Picks a tile template in this order: the course, then the event, then the remote-config
     * entry for the event's country or else "default". Zoom defaults to 12..18, and each source
     * that is picked replaces both ends. A null map or context returns without adding anything.
     */
    public static void setupTileOverlays(Context context, GoogleMap googleMap, Course course, Event event) {
        if (googleMap == null || context == null) {
            return;
        }

        String urlTemplate = null;
        int zoomMin = 12;
        int zoomMax = 18;
        if (course != null && !TextUtils.isEmpty(course.getTileUrlTemplate())) {
            urlTemplate = course.getTileUrlTemplate();
            zoomMin = course.getTileZoomLevelMin();
            zoomMax = course.getTileZoomLevelMax();
        } else if (event != null && !TextUtils.isEmpty(event.getTileUrlTemplate())) {
            urlTemplate = event.getTileUrlTemplate();
            zoomMin = event.getTileZoomLevelMin();
            zoomMax = event.getTileZoomLevelMax();
        }
        if (TextUtils.isEmpty(urlTemplate)) {
            // Any failure here prints the stack trace and leaves urlTemplate empty, so no overlay
            // is added. This covers a missing "default" key, a missing field, or a null event.
            try {
                JSONObject tileInfo = RemoteConfigUtils.getMapTileInfo();
                String country = event.getCountry();
                JSONObject selected;
                if (tileInfo.has(country)) {
                    selected = tileInfo.getJSONObject(country);
                } else {
                    selected = tileInfo.getJSONObject("default");
                }
                urlTemplate = selected.getString("url");
                zoomMax = selected.getInt("z_max");
                zoomMin = selected.getInt("z_min");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(urlTemplate)) {
            CustomTileProvider tileProvider = new CustomTileProvider(context, urlTemplate, zoomMin, zoomMax);
            RetinaTileProvider retinaTileProvider = new RetinaTileProvider(tileProvider);
            // Same provider stack as the String overload of addTileOverlay, at z-index -1.
            addTileOverlay(googleMap, new OverZoomTileProvider(retinaTileProvider, 512, zoomMax - 1), -1);
        }
    }

    /**
     * Uses the overlay's own tile URL and zoom range.
     */
    public static void addTileOverlay(Context context,
                                      GoogleMap googleMap,
                                      RasterMapOverlay overlay,
                                      float zIndex) {
        addTileOverlay(
                context,
                googleMap,
                overlay.getTileUrl(),
                overlay.getZoomMin(),
                overlay.getZoomMax(),
                zIndex
        );
    }

    /**
     * CustomTileProvider gets the URL and zoom range, RetinaTileProvider wraps it, and
     * OverZoomTileProvider wraps that with 512 and zoomMax - 1 (zoomMax 18 passes 17).
     */
    public static void addTileOverlay(Context context,
                                      GoogleMap googleMap,
                                      String tileUrl,
                                      int zoomMin,
                                      int zoomMax,
                                      float zIndex) {
        CustomTileProvider tileProvider = new CustomTileProvider(
                context, tileUrl, zoomMin, zoomMax);
        RetinaTileProvider retinaTileProvider = new RetinaTileProvider(tileProvider);
        addTileOverlay(googleMap,
                new OverZoomTileProvider(retinaTileProvider, 512, zoomMax - 1),
                zIndex);
    }

    public static void addTileOverlay(GoogleMap googleMap, TileProvider tileProvider, float zIndex) {
        final TileOverlayOptions opt = new TileOverlayOptions();
        opt.tileProvider(tileProvider);
        // Fade-in off, so tiles show up without the default fade animation.
        opt.fadeIn(false);
        opt.zIndex(zIndex);
        googleMap.addTileOverlay(opt);
    }

    /**
     * Draws one two-point polyline per consecutive pair of locations, colored by the rank of its
     * smoothed speed. It returns (smoothed speed, color) pairs in segment order, or null for fewer
     * than two locations; the list itself must not be null.
     */
    public static List<Map.Entry<Float, Integer>> drawMultiColorPolyline(Context context,
                                                        GoogleMap googleMap,
                                                        List<Location> locations) {
        if (locations.size() < 2) {
            return null;
        }
        List<Map.Entry<Float, Integer>> colorMappings = new ArrayList<>();

        List<Float> speeds = new ArrayList<>();
        for (int i=1; i<locations.size(); i++) {
            Location p0 = locations.get(i-1);
            Location p1 = locations.get(i);
            // Prefers the later fix's reported speed; otherwise it uses distance over elapsed
            // seconds: 50 m over 10000 ms gives 5 m/s. Equal timestamps give a float Infinity or
            // NaN.
            float speed = p1.hasSpeed() ? p1.getSpeed() : p1.distanceTo(p0) / ((p1.getTime() - p0.getTime()) / 1000f);
            speeds.add(speed);
        }
        List<Float> smoothedSpeeds = new ArrayList<>();
        // Centered moving average over the window above. With 10 speeds, i = 1 gives min -2
        // clipped to 0 and max 4, averaging indices 0..3. At i = 9, max 12 is clipped to 10,
        // averaging 6..9. Since max is always above i, the divisor is at least 1.
        for (int i=0; i<speeds.size(); i++) {
            int size = idealSmoothReachSize;
            int min = i-size/2;
            if (min < 0) min = 0;
            int max = i+size/2;
            if (max > speeds.size()) max = speeds.size();
            List<Float> subset = speeds.subList(min, max);
            float avg = 0f;
            for (float x : subset) avg += x;
            avg /= max - min;
            smoothedSpeeds.add(avg);
        }

        List<Float> sortedSpeeds = new ArrayList<>(smoothedSpeeds);
        Collections.sort(sortedSpeeds);
        // Half the segment count as a float: 7 segments give 3.5, so ranks 0..3 form the slower
        // half and 4..6 the faster.
        float mid = sortedSpeeds.size() / 2f;
        for (int i=1; i<locations.size(); i++) {
            Location p0 = locations.get(i-1);
            Location p1 = locations.get(i);
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.add(new LatLng(p0.getLatitude(), p0.getLongitude()));
            polylineOptions.add(new LatLng(p1.getLatitude(), p1.getLongitude()));

            float speed = smoothedSpeeds.get(i-1);
            // indexOf returns the first match, so equal smoothed speeds share the lowest rank and
            // the same color.
            int order = sortedSpeeds.indexOf(speed);
            float red = 0.0f;
            float green = 0.0f;
            float blue = 0.0f;
            // slower half fades towards yellow, faster half on towards green
            if (order < mid) {
                float x = order / mid;
                red += 1f;
                // x runs from 0 toward 1. The slow half goes from (1, 0.078, 0.173) up to (1,
                // 0.843, 0) at mid. The fast half continues from there toward (0, 0.573, 0.306)
                // for the fastest rank, so the two ramps meet without a jump.
                green += 0.078431375f + 0.7647059f * x;
                blue += 0.17254902f - 0.17254902f * x;
            } else {
                float x = (order - mid) / mid;
                red += 1f - x;
                green += 0.84313726f - 0.27058822f * x;
                blue += 0.30588236f * x;
            }
            // Channels in 0..1 are scaled to 0..255 and truncated.
            int color = Color.rgb((int) (red * 0xff), (int) (green * 0xff), (int) (blue * 0xff));
            polylineOptions.color(color);
            // 3 dp turned into pixels using the display density.
            polylineOptions.width(DeviceUtils.getDisplayDensity() * 3f);
            polylineOptions.clickable(false);
            polylineOptions.endCap(new RoundCap());
            googleMap.addPolyline(polylineOptions);
            // Records the smoothed speed, not the raw one.
            colorMappings.add(new AbstractMap.SimpleEntry<>(speed, color));
        }
        return colorMappings;
    }

    /**
     * Straight-line distance in meters from Location.distanceTo; either point null gives 0, the
     * same as two identical points.
     */
    public static double getDistance(GeoPoint p1, GeoPoint p2) {
        if (p1 == null || p2 == null) return 0;
        Location loc1 = toLocation(p1);
        Location loc2 = toLocation(p2);
        return loc1.distanceTo(loc2);
    }
}
