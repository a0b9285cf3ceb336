package jp.co.renrirex.playground.map.organizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.UserUtils;

/**
 * Rows of the user choice dialog of ManagerListActivity: one user document per row, shown with
 * its name, email and photo.
 */
class UserSelectAdapter extends ArrayAdapter<DocumentSnapshot> {

    UserSelectAdapter(Context context, List<DocumentSnapshot> users) {
        super(context, R.layout.item_cell_manager, users);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_cell_manager, parent, false);
        }
        DocumentSnapshot user = getItem(position);
        ImageView imageView = view.findViewById(R.id.user_image_view);
        TextView nameText = view.findViewById(R.id.name_text);
        TextView emailText = view.findViewById(R.id.email_text);
        if (user != null) {
            nameText.setText(UserUtils.getDisplayName(user.getData(), null));
            emailText.setText(user.getString("email"));
            FirebaseStorageUtils.loadImageCircleCrop(getContext(), user.getString("imageUrl"),
                    imageView, R.drawable.profile_default);
        }
        return view;
    }
}
