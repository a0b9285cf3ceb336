/*
 * Binds UserStatsActivity's tab layout and list to the views with ids tabs and list. The views are
 * looked up under the given root view or, by default, the window's decor view. Construction fails
 * if either view is missing or has the wrong type. unbind clears both fields and throws if called
 * a second time.
 */
package jp.co.renrirex.playground.user;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import jp.co.renrirex.playground.R;

public class UserStatsActivity_ViewBinding implements Unbinder {
    private UserStatsActivity target;

    public UserStatsActivity_ViewBinding(UserStatsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public UserStatsActivity_ViewBinding(UserStatsActivity target, View source) {
        this.target = target;

        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        UserStatsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTabLayout = null;
        target.mRecyclerView = null;
    }
}
