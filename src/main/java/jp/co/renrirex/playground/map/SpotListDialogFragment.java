/*
 * Shows a caller-supplied list of spots in a dialog that nearly fills the screen, one row per spot
 * with title, subtitle and image. Tapping a row opens a spot detail dialog for that spot, and the
 * close button dismisses the list. Spots must be set before the view is created.
 */
package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

public class SpotListDialogFragment extends DialogFragment {

    /**
     * Passed directly to ArrayAdapter, which uses it as its backing list rather than a copy.
     */
    List<Spot> mSpots;

    public void setSpots(List<Spot> spots) {
        mSpots = spots;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        Dialog dialog = getDialog();

        // Same sizing as the grid dialog: 98% of screen width and 96% of height, truncated.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = (int) (metrics.widthPixels * 0.98);
        int height = (int) (metrics.heightPixels * 0.96);

        params.width = width;
        params.height = height;

        dialog.getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spot_list, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.list);

        // Spots must be set before the view is created. A dialog that the system recreates has
        // none to show, so it closes.
        if (mSpots == null) {
            dismissAllowingStateLoss();
            return view;
        }

        final CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), mSpots);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Spot spot = adapter.getItem(i);
                showSpotDetailFragment(spot);
            }
        });

        // The close button is wired only when spots are present, since the early return above
        // skips this.
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    private void showSpotDetailFragment(Spot spot) {
        if (spot == null) {
            return;
        }

        SpotDetailDialogFragment fragment = new SpotDetailDialogFragment();
        fragment.setSpot(spot);
        // Unlike the grid dialog, only the spot is passed, with no event id, punch or user photo
        // setting.
        fragment.show(getActivity().getSupportFragmentManager(), "Spot");
    }

    private class CustomArrayAdapter extends ArrayAdapter<Spot> {
        public CustomArrayAdapter(Context context, List<Spot> data) {
            super(context, R.layout.item_cell_spot, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with a null parent drops the layout parameters on the row layout's
                // root, so the ListView applies its own. Reused rows are refilled below.
                convertView = getLayoutInflater().inflate(R.layout.item_cell_spot, null);
            }

            final Spot spot = getItem(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
            TextView titleView = (TextView) convertView.findViewById(R.id.title_text);
            TextView subtitleView = (TextView) convertView.findViewById(R.id.subtitle_text);

            // Title, subtitle and image are set on every call, so a reused row shows only the
            // current spot's data.
            titleView.setText(spot.getTitle());
            subtitleView.setText(spot.getSubtitle());

            String imageUrl = spot.getImageUrl();
            // The image is requested on every bind, with the placeholder resource passed along.
            FirebaseStorageUtils.loadImageCenterCrop(getActivity(), imageUrl, imageView, R.drawable.placeholder);

            return convertView;
        }
    }
}
