/*
 * Reads an activity's display color, draws round map-marker bitmaps for players and organizers,
 * and deletes an activity together with its subcollections. Both marker helpers share one drawing
 * routine and size everything from the display density.
 */
package jp.co.renrirex.playground.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

public class ActivityUtils {
    /**
     * A missing document or an empty color field gives white; any other value goes to
     * Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
     */
    public static int getColor(DocumentSnapshot activity) {
        if (activity == null) {
            return Color.WHITE;
        }
        String color = activity.getString("color");
        if (TextUtils.isEmpty(color)) {
            return Color.WHITE;
        }
        return Color.parseColor(color);
    }
    public static Bitmap createPlayerBitmap(int color) {
        // Circle radius and border width scaled by display density
        final float density = DeviceUtils.getDisplayDensity();
        // Example at density 2.0: radius 16 px and border 4 px, which gives a 40 px square canvas.
        return createBitmap(color, (int) (8*density), (int) (density*2));
    }

    public static Bitmap createOrganizerBitmap(int color) {
        // Circle radius and border width scaled by display density
        final float density = DeviceUtils.getDisplayDensity();
        return createBitmap(
                color, (int) (5 * density), (int) (density * 3));
    }

    /**
     * Draws a white ring, then a filled circle of the given color at the centre. The ring is
     * stroked on radius + border/2, so its width runs from the radius out to the canvas edge: with
     * radius 16 and border 4 the centreline sits at 18 and covers 16 to 20 on a 40 px canvas.
     * Integer division drops the odd half, so a border of 3 gives an offset of 1.
     */
    private static Bitmap createBitmap(int color, int radius, int border) {
        int canvasSize = (radius + border) * 2;
        Bitmap bitmap = Bitmap.createBitmap((radius + border) * 2,
                (radius + border) * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(border);
        p.setAntiAlias(true);
        canvas.drawCircle(canvasSize/2, canvasSize/2, radius+border/2, p);

        // reset clears the stroke settings so the second circle is filled, not outlined.
        p.reset();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAntiAlias(true);
        canvas.drawCircle(canvasSize/2, canvasSize/2, radius, p);

        return bitmap;
    }

    private BitmapDescriptor getMarkerIcon(String color){
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Deletes the locationPoints subcollection, then visits, each in batches of 100, and only then
     * the activity document. The chain continues even when a subcollection delete reports failure,
     * and cb receives only the outcome of the final document delete.
     */
    public static void deleteActivity(DocumentReference actRef, BooleanCallback cb) {
        FirestoreUtils.deleteCollection(actRef.collection("locationPoints"),
                100, new BooleanCallback() {
                    @Override
                    public void done(boolean ok, Exception e) {
                        FirestoreUtils.deleteCollection(actRef.collection("visits"),
                                100, new BooleanCallback() {
                                    @Override
                                    public void done(boolean ok, Exception e) {
                                        actRef.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (cb != null) {
                                                    cb.done(task.isSuccessful(), task.getException());
                                                }
                                            }
                                        });
                                    }
                                });
                    }
                });
    }

}
