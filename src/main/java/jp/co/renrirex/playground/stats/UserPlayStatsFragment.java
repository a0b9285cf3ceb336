/*
 * Turns a click on a ranking row into opening that user's page: the protected listener reads the
 * row document's user id and hands it, with the host activity, to UiUtils.showUserActivity.
 */
package jp.co.renrirex.playground.stats;

import com.google.firebase.firestore.DocumentSnapshot;

import jp.co.renrirex.playground.util.UiUtils;

/**
 * Shared row click handling for the user ranking pages: a row opens the page of its user.
 */
public abstract class UserPlayStatsFragment extends BasePlayStatsFragment {

    protected BasePlayStatsAdapter.OnSelectedListener mOnSelectedListener = new BasePlayStatsAdapter.OnSelectedListener() {
        @Override
        public void onSelected(DocumentSnapshot document) {
            // A stats row refers to its user only by "userId". Without it the click is ignored.
            String userId = document.getString("userId");
            // getActivity() is null once the fragment is detached, so a click that arrives late
            // does nothing.
            if (userId == null || getActivity() == null) {
                return;
            }
            UiUtils.showUserActivity(getActivity(), userId);
        }
    };

}
