/*
 * Supplies Google Maps info window contents that show only a Spot's title and subtitle;
 * getInfoWindow returns null so the map keeps its default frame. The context must be an Activity,
 * because it is cast to one for its inflater.
 */
package jp.co.renrirex.playground.map;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.symbol.Spot;

public class TextInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context mContext;

    public TextInfoWindowAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A marker without a tag, or with a tag that is not a Spot, returns null, and the map then
        // uses its default contents.
        Object tagObject = marker.getTag();
        if (tagObject == null) {
            return null;
        }
        View view = null;
        if (tagObject instanceof Spot) {
            Spot spot = (Spot) tagObject;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // A new view is inflated on each call, because the map renders the returned view as a
            // static image.
            view = inflater.inflate(R.layout.map_text_info_window, null);
            TextView titleTextView = view.findViewById(R.id.title);
            TextView subtitleTextView = view.findViewById(R.id.subtitle);
            titleTextView.setText(spot.getTitle());
            subtitleTextView.setText(spot.getSubtitle());
        }
        return view;
    }
}
