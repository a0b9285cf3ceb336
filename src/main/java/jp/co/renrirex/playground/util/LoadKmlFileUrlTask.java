/*
 * Downloads a KML document from a URL on a background thread and parses it into a KmlLayer for the
 * given map. Then, on the main thread, it adds the layer to the map and hands it to a callback.
 * The whole response is buffered in memory before parsing, and any read or parse failure yields a
 * null layer.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class LoadKmlFileUrlTask extends AsyncTask<String, Void, KmlLayer> {

    /**
     * Called on the main thread after loading, with null when the download or parsing failed.
     */
    public interface AsyncResponse {
        void processFinish(KmlLayer kmlLayer);
    }

    private final String mUrl;
    private Context mContext;
    private GoogleMap mMap;

    private final AsyncResponse mDelegate;

    public LoadKmlFileUrlTask(Context context, GoogleMap googleMap, String url, AsyncResponse delegate) {
        mContext = context;
        mMap = googleMap;
        mUrl = url;
        mDelegate = delegate;
    }

    /**
     * The execute() arguments are ignored; the URL comes from the constructor.
     * FirebasePerfUrlConnection opens the stream so Performance Monitoring traces the request.
     */
    @Override
    protected KmlLayer doInBackground(String... params) {
        try {
            InputStream is = FirebasePerfUrlConnection.openStream(new URL(mUrl));
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int BUFFER_SIZE = 16384;
            byte[] buffer = new byte[BUFFER_SIZE];

            int len;
            try {
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            os.flush();

            KmlLayer layer = null;
            ByteArrayInputStream bais;
            try {
                bais = new ByteArrayInputStream(os.toByteArray());
                // Markers, polygons, polylines and ground overlays each get a new manager for this
                // map; the layer is built here but drawn only in onPostExecute.
                layer = new KmlLayer(mMap, bais, mContext, new MarkerManager(mMap), new PolygonManager(mMap), new PolylineManager(mMap), new GroundOverlayManager(mMap), null);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            return layer;
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(KmlLayer layer) {
        if (layer != null) {
            layer.addLayerToMap();
        }

        if (mDelegate != null) {
            mDelegate.processFinish(layer);
        }
    }
}
