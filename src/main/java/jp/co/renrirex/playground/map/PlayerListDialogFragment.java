/*
 * Shows a ranked list of activity snapshots in a near-fullscreen dialog and redraws every row once
 * a second while the fragment is started. setActivities must be called before the view is created:
 * it copies and sorts the list by point or score rules, and onCreateView builds the
 * LiveResultAdapter only when that list exists. onStart starts a self-reposting Handler tick that
 * calls notifyDataSetChanged, and onStop clears it.
 */
package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.live.LiveResultAdapter;
import jp.co.renrirex.playground.util.ResultUtils;

public class PlayerListDialogFragment extends DialogFragment {

    /**
     * Bound to the looper of the thread that creates the fragment; it carries only the refresh
     * runnable, so clearing all its callbacks stops the timer.
     */
    private final Handler mHandler = new Handler();

    private boolean mIsPointType;
    private int mCourseDurationSecs;
    private Map<String, Map<String, Object>> mUsersCache;
    private List<DocumentSnapshot> mSortedActivities;

    private RecyclerView mRecyclerView;
    private LiveResultAdapter mAdapter;

    /**
     * Copies the list, so sorting leaves the caller's list in its order; the users cache map is
     * kept by reference.
     */
    public void setActivities(List<DocumentSnapshot> activities,
                              boolean isPointType,
                              int courseDurationSecs,
                              Map<String, Map<String, Object>> usersCache) {
        mIsPointType = isPointType;
        mCourseDurationSecs = courseDurationSecs;
        mUsersCache = usersCache;
        mSortedActivities = new ArrayList<>(activities);
        if (isPointType) {
            ResultUtils.sortActivitiesForPointCourse(mSortedActivities);
        } else {
            ResultUtils.sortActivitiesForScoreCourse(mSortedActivities);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes the window to 98% by 96% of the screen: 1080x2340 px gives 1058x2246.
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.98);
        int height = (int) (metrics.heightPixels * 0.96);
        params.width = width;
        params.height = height;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_activity_list,
                container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        // Without setActivities the inflated layout comes back with no adapter, and the ticks then
        // do nothing.
        if (mSortedActivities == null) {
            return rootView;
        }

        mAdapter = new LiveResultAdapter(getActivity(),
                mSortedActivities,
                mCourseDurationSecs,
                mUsersCache,
                null
        );
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration didecor = new DividerItemDecoration(getActivity(),
                ((LinearLayoutManager)mLayoutManager).getOrientation());
        mRecyclerView.addItemDecoration(didecor);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // Detaches the adapter from the RecyclerView before the view is destroyed.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
    }

    private void startTimer() {
        // The runnable posts itself again 1 s after each run, so ticks drift by the time each run
        // takes. Calling stopTimer in onStop keeps a later onStart from stacking a second loop.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eachSecond();
                mHandler.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    private void stopTimer() {
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void eachSecond() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

}
