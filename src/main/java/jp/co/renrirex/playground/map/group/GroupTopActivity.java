/*
 * Picks the first screen of the group section from the launching intent and holds the group
 * currently being viewed. A group ID under KEY_GROUP_ID opens that group's fragment, and otherwise
 * the user's group list is shown in the content container.
 */
package jp.co.renrirex.playground.map.group;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;

public class GroupTopActivity extends BaseActivity {

    /**
     * Extra key read in onCreate; its value must be a String group ID.
     */
    public static final String KEY_GROUP_ID = "key_group_id";

    /**
     * Set and read only through the accessors below; a new activity instance starts with null.
     */
    private Group mCurrentGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_top);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // fragment追加
        final Bundle bundle = getIntent().getExtras();
        Fragment newFragment = null;
        if (bundle != null) {
            String groupId = bundle.getString(KEY_GROUP_ID);
            if (groupId != null) {
                newFragment = GroupFragment.newInstance(groupId);
            }
        }
        // Covers both missing extras and extras without the key.
        if (newFragment == null) {
            newFragment = new MyGroupListFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_fragment, newFragment);
        transaction.commit();
    }

    public Group getCurrentGroup() {
        return mCurrentGroup;
    }

    public void setCurrentGroup(Group mCurrentGroup) {
        this.mCurrentGroup = mCurrentGroup;
    }
}
