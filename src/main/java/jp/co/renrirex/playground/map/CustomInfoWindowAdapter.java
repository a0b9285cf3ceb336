/*
 * Builds the inner view of a map marker's info window from the Spot stored as the marker's tag.
 * getInfoWindow returns null, so the map keeps its default window frame and asks getInfoContents
 * for the content inside it. getInfoContents inflates a layout and picks the title and subtitle
 * text by the spot's type. It then shows a local image, a placeholder or no image at all.
 */
package jp.co.renrirex.playground.map;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.ImageUtils;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * This is cast to Activity when inflating, so it must be an Activity or getInfoContents throws
     * a ClassCastException.
     */
    private Context mContext;

    public CustomInfoWindowAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Object obj = marker.getTag();
        // Markers with no tag get null, so the map falls back to its default contents; a tag that
        // is not a Spot also ends with a null view.
        if (obj == null) {
            return null;
        }
        View view = null;
        if (obj instanceof Spot) {
            Spot spot = (Spot) obj;

            view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.map_info_window, null);

            TextView titleView = view.findViewById(R.id.title);
            TextView subtitleView = view.findViewById(R.id.subtitle);
            ImageView imageView = view.findViewById(R.id.image_view);

            String title = "";
            String subtitle = "";
            if (spot.getType() == Spot.Type.CONTROL) {
                // Controls without points show their name and subname. Other controls show their
                // number as the title, so number 7 becomes the text "7", with the name below it;
                // types other than control, start and finish keep both texts empty.
                if (spot.isNoPoints()) {
                    title = spot.getName();
                    subtitle = spot.getSubname();
                } else {
                    title += spot.getNumber();
                    subtitle = spot.getName();
                }
            } else if (spot.getType() == Spot.Type.START || spot.getType() == Spot.Type.FINISH) {
                title = spot.getName();
                subtitle = spot.getAbout();
            }
            titleView.setText(title);
            subtitleView.setText(subtitle);

            // A stored file that exists takes priority over a remote image address. With only an
            // address the placeholder is shown, and with neither the image view is removed from
            // the layout.
            File imageFile = spot.getImageFile();
            if (imageFile != null && imageFile.exists()) {
                imageView.setImageBitmap(ImageUtils.decodeFile(imageFile.getAbsolutePath(), 600, 600));
                imageView.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(spot.getImageUrl())) {
                imageView.setImageResource(R.drawable.placeholder);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
