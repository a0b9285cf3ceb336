/*
 * Supplies the contents of Google Maps info windows for markers tagged with a Spot, showing its
 * title, subtitle and an image when one is available. getInfoWindow returns null, so the map keeps
 * its default frame and asks getInfoContents for the inside. The context must be an Activity,
 * since it is cast to one to get an inflater.
 */
package jp.co.renrirex.playground.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.ImageUtils;

public class TextAndImageInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context mContext;

    public TextAndImageInfoWindowAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // An untagged marker, or one tagged with a non-Spot object, returns null, so the map falls
        // back to its default contents.
        Object tagObject = marker.getTag();
        if (tagObject == null) {
            return null;
        }
        View view = null;
        if (tagObject instanceof Spot) {
            Spot spot = (Spot) tagObject;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(R.layout.map_text_image_info_window, null);
            TextView titleTextView = view.findViewById(R.id.title);
            TextView subtitleTextView = view.findViewById(R.id.subtitle);
            titleTextView.setText(spot.getTitle());
            subtitleTextView.setText(spot.getSubtitle());
            ImageView imageView = view.findViewById(R.id.image_view);
            File imageFile = spot.getImageFile();
            // A local file that exists is decoded through ImageUtils with 600x600 limits;
            // otherwise a non-empty URL shows only a placeholder, because no download happens
            // here, and with neither the image is hidden.
            if (imageFile != null && imageFile.exists()) {
                Bitmap bitmap = ImageUtils.decodeFile(imageFile.getAbsolutePath(), 600, 600);
                imageView.setImageBitmap(bitmap);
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
