package jp.co.renrirex.playground.stats;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.List;

import jp.co.renrirex.playground.util.FirestoreUtils;

public class EventUserCountStatsFragment extends EventPlayStatsFragment {
    @Override
    protected BasePlayStatsAdapter createAdapter(List<DocumentSnapshot> dataset) {
        return new EventUserCountStatsAdapter(getActivity(), dataset, mOnSelectedListener);
    }

    @Override
    protected Query getQuery() {
        // Without a country, year, month and limit no query is built, and refresh() leaves the
        // list hidden. Results are sorted by user count, highest first, and capped at the limit.
        if (mCountry == null || mYear == 0 || mMonth == 0 || mListLimit == 0) {
            return null;
        }
        return FirestoreUtils.getRootCollection("statsEventPlay")
                .whereEqualTo("year", mYear)
                .whereEqualTo("month", mMonth)
                .whereEqualTo("country", mCountry)
                .orderBy("userCount", Query.Direction.DESCENDING)
                .limit(mListLimit);
    }

}
