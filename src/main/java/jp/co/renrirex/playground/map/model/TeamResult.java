/*
 * Snapshots one team activity into final fields at construction, so a later change to the document
 * needs a new instance. Every derived value comes from TeamActivityUtils; this class only stores
 * the results for display.
 */
package jp.co.renrirex.playground.map.model;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.Map;

import jp.co.renrirex.playground.util.TeamActivityUtils;

/**
 * Totals of one team activity document, computed once from its members and visits by
 * TeamActivityUtils: the team's status ("ready", "running", "finished", "cancelled"), the start of
 * its first member, its time in seconds and its score (visit and quiz points, less the time
 * penalty, plus any adjustment).
 */
public class TeamResult {

    public final String id;
    public final DocumentReference documentReference;
    public final Map<String, Object> documentData;
    public final String teamName;
    public final String status;
    public final Date startDate;
    public final int duration;
    public final int score;
    /**
     * Joined members by user id.
     */
    public final Map<String, Map<String, Object>> members;

    /**
     * The document must not be null, since its id is read first.
     */
    public TeamResult(DocumentSnapshot doc) {
        id = doc.getId();
        documentReference = doc.getReference();
        // Firestore's getData returns null for a document that does not exist, so documentData may
        // be null.
        documentData = doc.getData();
        teamName = TeamActivityUtils.getTeamName(doc);
        status = TeamActivityUtils.getTeamPlayStatus(doc);
        startDate = TeamActivityUtils.getTeamStartDate(doc);
        duration = TeamActivityUtils.getTeamDurationSecs(doc);
        score = TeamActivityUtils.getTeamScore(doc);
        members = TeamActivityUtils.getTeamMembers(doc);
    }
}
