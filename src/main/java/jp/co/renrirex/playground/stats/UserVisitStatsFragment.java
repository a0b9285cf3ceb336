/*
 * Ranking screen for user visits. It plugs its adapter and a Firestore query into the shared
 * UserPlayStatsFragment flow, and the query filters by year, month and country.
 */
package jp.co.renrirex.playground.stats;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.List;

import jp.co.renrirex.playground.util.FirestoreUtils;

public class UserVisitStatsFragment extends UserPlayStatsFragment
{
    @Override
    protected BasePlayStatsAdapter createAdapter(List<DocumentSnapshot> statsList) {
        return new UserVisitStatsAdapter(getActivity(), statsList, mOnSelectedListener);
    }

    @Override
    protected Query getQuery()
    {
        // Zero counts as unset, so mMonth == 0 or mListLimit == 0 produces no query, just like a
        // null country.
        if (mCountry == null || mYear == 0 || mMonth == 0 || mListLimit == 0) {
            // 固有パラメータ未設定時はクエリを作成しない
            return null;
        }

        // Matches documents on year, month and country, sorts them by visitCount from high to low,
        // and keeps at most mListLimit of them. The adapter's tie check relies on this descending
        // order.
        return FirestoreUtils.getRootCollection("statsUserPlay")
                .whereEqualTo("year", mYear)
                .whereEqualTo("month", mMonth)
                .whereEqualTo("country", mCountry)
                .orderBy("visitCount", Query.Direction.DESCENDING)
                .limit(mListLimit);
    }
}
