/*
 * Callback through which a list row reports the tapped team result.
 */
package jp.co.renrirex.playground.map.result.team;

import jp.co.renrirex.playground.map.model.TeamResult;

public interface OnTeamResultSelectedListener {
    void onResultSelected(TeamResult teamResult);
}
