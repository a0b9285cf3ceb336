/*
 * Derives a team's race status, timing and scores from a Firestore team snapshot. The "members"
 * map is first filtered to joined entries by getTeamMembers, and those entries supply start and
 * end timestamps and play statuses. The "visits" map supplies timestamped spot visits carrying
 * visit and quiz points. The team start and finish dates feed the status, duration and penalty
 * calculations, and the finish date also cuts off which visits still score. Nothing is cached
 * between calls, the current-user helpers take the uid from FirebaseAuth, and status and duration
 * read the system clock, so an unfinished team's results change over time.
 */
package jp.co.renrirex.playground.util;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 参加者の活動時間関連のユーティリティメソッド群
 */
public class TeamActivityUtils {
    // 参加者群のうち最も早く開始した者を参加者群の開始時刻とする
    public static Date getTeamStartDate(DocumentSnapshot team) {
        if (team == null) return null;
        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return null;

        // Members without a startDate are skipped, so the result stays null when no joined member
        // has started; among several, the earliest wins, e.g. 10:00 and 09:30 give 09:30.
        Date startDate = null;
        for (Map<String, Object> member : members.values()) {
            Timestamp startDateTs = (Timestamp)member.get("startDate");
            if (startDateTs == null) continue;
            Date date = startDateTs.toDate();
            if (startDate == null || date.before(startDate)) {
                startDate = date;
            }
        }
        return startDate;
    }

    // 開始済みの参加者がすべて終了時刻を持つ場合、ゴールした参加者の最も遅い終了時刻をチームの終了時刻とする
    public static Date getTeamFinishDate(DocumentSnapshot team) {
        if (team == null) return null;
        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return null;

        Date finishDate = null;
        int numUnfinishedMembers = 0;
        for (Map<String, Object> member : members.values()) {
            Timestamp startDateTs = (Timestamp)member.get("startDate");  // 開始が前提
            // Members who never started neither block completion nor supply a finish time.
            if (startDateTs == null) continue;
            Timestamp endDateTs = (Timestamp)member.get("endDate");  // 終了しているかを判定
            if (endDateTs == null) {
                // 非終了時刻のメンバーが一人以上いる→競技は終了していない
                numUnfinishedMembers++;
                continue;
            }
            Date date = endDateTs.toDate();
            // Only members whose playStatus is finished supply the time; ended members with any
            // other status count as ended but add no date, e.g. A finished at 12:00 and B
            // cancelled at 12:30 gives 12:00, while all-cancelled gives null.
            if ("finished".equals(member.get("playStatus"))
                    && (finishDate == null || date.after(finishDate))) {
                finishDate = date;
            }
        }
        // E.g. A finished at 12:00 and B started with no endDate gives null, however late A
        // finished.
        if (numUnfinishedMembers > 0) {
            // 終了時刻を持たない参加者がいる場合は未完了扱い
            return null;
        }
        return finishDate;
    }

    // 以下の順で判定
    //  チームデータ(メンバー)が無い: null
    //  チームの開始時刻が存在しない: ready
    //  チームの終了時刻が存在する: finished
    //  開始済みの全メンバーがキャンセルで終了している: cancelled
    //  開始からの経過時間が許容時間を超えている: cancelled
    //  上記以外: running
    public static String getTeamPlayStatus(DocumentSnapshot team) {
        if (team == null) return null;
        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return null;

        Date startDate = getTeamStartDate(team);
        // Joined members who have not started yet still yield ready.
        if (startDate == null) return "ready";

        Date finishDate = getTeamFinishDate(team);
        // Finished is tested before cancelled, so one finished member with every other starter
        // ended makes the whole team finished.
        if (finishDate != null) return "finished";

        // 開始済みの参加者全員のplayStatusがcancelledの場合はキャンセル扱い
        int numMembers = 0;
        int numCancelledMembers = 0;
        for (Map<String, Object> member : members.values()) {
            if (member.get("startDate") != null) {
                numMembers++;
                // A cancelled playStatus without an endDate does not count, so such a member keeps
                // the team from being cancelled here.
                if (member.get("endDate") != null && "cancelled".equals(member.get("playStatus"))) {
                    numCancelledMembers++;
                }
            }
        }
        if (numMembers > 0 && numMembers == numCancelledMembers) {
            return "cancelled";
        }

        // チームのタイムリミットに1時間のマージンを加えた時間(最小8時間)を
        // 開始から超えていればキャンセル扱いとする
        Long timeLimitSecsObj = team.getLong("timeLimitSecs");
        // With timeLimitSecs missing, zero or negative, the elapsed-time check is skipped and a
        // started, unfinished team stays running indefinitely.
        if (timeLimitSecsObj != null && timeLimitSecsObj > 0) {
            int timeLimitSecs = timeLimitSecsObj.intValue();
            // E.g. a 3600 s limit gives max(7200, 28800) = 28800 s, while a 36000 s limit gives
            // 39600 s.
            int activityLimitSecs = Math.max(timeLimitSecs + 60 * 60, 8 * 60 * 60);
            Date now = new Date();
            // Elapsed seconds are truncated toward zero, and a start in the future gives a
            // negative value that never exceeds the limit.
            int nowTimeSecs = (int)((now.getTime() - startDate.getTime()) / 1000.0);
            // The limit must be strictly exceeded; an elapsed time exactly equal to it still reads
            // as running.
            if (activityLimitSecs < nowTimeSecs) {
                return "cancelled";
            }
        }

        return "running";
    }

    public static boolean isTeamRunning(DocumentSnapshot team) {
        // A null team, or a status of ready, finished or cancelled, gives false.
        return "running".equals(TeamActivityUtils.getTeamPlayStatus(team));
    }

    // 参加者群の最初の開始から終了までの時間(秒)を取得する
    // 終了していない場合は現在時刻までの時間とする
    public static int getTeamDurationSecs(DocumentSnapshot team) {
        Date startDate = getTeamStartDate(team);
        if (startDate == null) return 0;
        Date finishDate = getTeamFinishDate(team);
        if (finishDate != null) {
            // Rounded up to whole seconds, e.g. a 1.2 s span from start to finish returns 2.
            return (int)Math.ceil((finishDate.getTime() - startDate.getTime()) / 1000.0);
        }
        // A start at or after the current time returns 0 rather than a negative duration.
        if (!startDate.before(new Date())) {
            // 開始時刻が現在時刻以降の場合
            return 0;
        }
        Date now = new Date();
        // Unfinished teams are measured against the live clock, so repeated calls keep growing.
        return (int) Math.ceil((now.getTime() - startDate.getTime()) / 1000.0);
    }

    public static String getTeamName(DocumentSnapshot team) {
        if (team == null) return null;
        // Null when the field is absent.
        return (String)team.get("teamName");
    }

    public static String getTeamIdAndName(DocumentSnapshot team) {
        if (team == null) return null;
        String teamId = team.getString("teamId");
        // Without a teamId the result is null even if a name exists.
        if (teamId == null) return null;
        String teamName = getTeamName(team);

        if (teamName == null || teamName.isEmpty()) {
            return teamId;
        }
        // E.g. teamId "T01" and name "Blue" give "T01 Blue".
        return teamId + " " + teamName;
    }

    // memberStatusがjoinedのメンバーのみをメンバーID→メンバー情報のマップとして返す
    public static Map<String, Map<String, Object>> getTeamMembers(DocumentSnapshot team) {
        if (team == null) return null;
        Object membersObj = team.get("members");
        if (membersObj == null) return null;
        // A missing or non-map field gives null, whereas a map with no joined member gives an
        // empty map; callers treat both the same.
        if (!(membersObj instanceof Map)) return null;

        Map<String, Object> membersMap = (Map<String, Object>)membersObj;
        Map<String, Map<String, Object>> members = new HashMap<String, Map<String, Object>>();
        for (String memberId : membersMap.keySet()) {
            Object memberObj = membersMap.get(memberId);
            // Entries that are not maps are skipped silently.
            if (!(memberObj instanceof Map)) continue;
            Map<String, Object> member = (Map<String, Object>)memberObj;
            if ("joined".equals(member.get("memberStatus"))) {
                members.put(memberId, member);
            }
        }
        return members;
    }

    public static Map<String, Object> getTeamMemberForCurrentUser(DocumentSnapshot team) {
        if (team == null) return null;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = auth.getUid();
        // getUid is null when no user is signed in.
        if (uid == null) return null;
        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return null;
        // Null when the signed-in uid is not a key of a joined member.
        return members.get(uid);
    }

    // 開始済みで未終了またはゴール済みのメンバーのうち、
    // 開始時刻の先着perLimit人以内に現在のユーザーが入っているかを確認する
    public static boolean canCurrentUserContinuePlaying(DocumentSnapshot team, int perLimit) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = auth.getUid();
        if (uid == null) return false;

        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return false;

        // 有効なメンバーのみ選出
        Map<String, Map<String, Object>> enableMembers = new HashMap<String, Map<String, Object>>();
        for (String memberId : members.keySet()) {
            Map<String, Object> member = members.get(memberId);
            // Eligibility is the same rule as in getNumRunningOrFinishedMembers: started, and
            // either still playing with no endDate or finished; members who ended in any other
            // status free their slot.
            if (member.get("startDate") == null) continue;
            if (member.get("endDate") == null
                    || "finished".equals(member.get("playStatus"))) {
                enableMembers.put(memberId, member);
            }
        }

        // Below the limit the answer is true even for a uid that is not an eligible member; with
        // perLimit 0 or less the result is always false, since no branch or loop step can return
        // true.
        if (enableMembers.size() < perLimit) {
            // 有効なメンバーが制限数より少ない場合は全員続行
            return true;
        } else if (enableMembers.size() == perLimit) {
            // 有効なメンバーが制限数ちょうどの場合は有効なメンバーなら続行
            return enableMembers.containsKey(uid);
        }
        // 有効なメンバーが制限数より多い場合は先着順
        List<String> memberIds = new ArrayList<String>(enableMembers.keySet());
        // 開始時刻順に並び替え
        memberIds.sort((id1, id2) -> {
            // Ascending by start time; members with equal start times keep whatever order the
            // HashMap key set gave them.
            Timestamp i1 = (Timestamp)enableMembers.get(id1).get("startDate");
            Timestamp i2 = (Timestamp)enableMembers.get(id2).get("startDate");
            return i1.toDate().compareTo(i2.toDate());
        });
        // E.g. perLimit 2 with eligible starts A 9:00, B 9:05 and C 9:10: A and B continue, C does
        // not.
        for (int i = 0; i < perLimit; i++) {
            String memberId = memberIds.get(i);
            if (memberId.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    // スタート済みで、終了していないかゴールしたメンバーの数を出す
    public static int getNumRunningOrFinishedMembers(DocumentSnapshot team) {
        if (team == null) return 0;
        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return 0;

        int count = 0;
        for (Map<String, Object> member : members.values()) {
            if (member.get("startDate") == null) continue;
            if (member.get("endDate") == null
                    || "finished".equals(member.get("playStatus"))) {
                count++;
            }
        }
        return count;
    }

    // 終了（ゴール）してるカウントを出す
    public static int getNumFinishedMembers(DocumentSnapshot team) {
        if (team == null) return 0;
        Map<String, Map<String, Object>> members = getTeamMembers(team);
        if (members == null || members.isEmpty()) return 0;

        int count = 0;
        for (Map<String, Object> member : members.values()) {
            if (member.get("startDate") == null) continue;
            // Both an endDate and a finished status are required; finished without an endDate is
            // not counted.
            if (member.get("endDate") != null && "finished".equals(member.get("playStatus"))) {
                count++;
            }
        }
        return count;
    }

    // チーム全員のvisitヒストリーを取得する
    // タイムスタンプ順
    public static List<Map<String, Object>> getTeamVisits(DocumentSnapshot team) {
        if (team == null) return null;
        Object visitsObj = team.get("visits");
        if (visitsObj == null) return null;
        if (!(visitsObj instanceof Map)) return null;
        Map<String, Object> visitsMap = (Map<String, Object>)visitsObj;
        // Only the map values are kept, so the visit keys are dropped from the result.
        List<Map<String, Object>> visits = new ArrayList(visitsMap.values());

        // sort by asc
        visits.sort((visit1, visit2) -> {
            Timestamp ts1 = (Timestamp)visit1.get("timestamp");
            Timestamp ts2 = (Timestamp)visit2.get("timestamp");
            // A visit missing a timestamp compares equal to every other, so its position in the
            // result is not fixed by time.
            if (ts1 != null && ts2 != null) {
                return ts1.compareTo(ts2);
            }
            return 0;
        });
        return visits;
    }

    public static List<String> getTeamVisitedControlSpotIds(DocumentSnapshot team) {
        if (team == null) return null;
        List<Map<String, Object>> visits = getTeamVisits(team);
        // Null rather than an empty list when there are no visits.
        if (visits == null || visits.isEmpty()) return null;
        List<String> visitedSpotIds = new ArrayList<String>();

        for (Map<String, Object> visit : visits) {
            // Only control visits are listed, in time order; repeat visits to the same spot stay
            // as duplicates.
            if (!"control".equals(visit.get("type"))) continue;
            String spotId = (String)visit.get("spot");
            if (spotId != null) {
                visitedSpotIds.add(spotId);
            }
        }
        return visitedSpotIds;
    }

    // チーム獲得スコアを数える
    public static int getTeamScore(DocumentSnapshot team) {
        if (team == null) return 0;
        int score = 0;
        // Visit and quiz points are summed, the penalty is zero or negative, e.g. 30 + 20 − 5 plus
        // an adjustment of 10 gives 55.
        score += getTeamVisitScore(team);
        score += getTeamQuizScore(team);
        score += getTeamPenaltyScore(team);
        // 調整スコアを加算する
        Long adjustmentScore = team.getLong("adjustmentScore");
        score += (adjustmentScore != null) ? adjustmentScore.intValue() : 0;
        return score;
    }

    // チーム獲得のビジットスコアを数える
    // (controlタイプのvisitのみ、スポットごとに一度だけ加算)
    public static int getTeamVisitScore(DocumentSnapshot team) {
        if (team == null) return 0;
        Object visitsObj = team.get("visits");
        if (visitsObj == null) return 0;
        if (!(visitsObj instanceof Map)) return 0;
        // The raw map values are walked unsorted, so when one spot has several control visits,
        // which one's visitScore counts depends on map iteration order.
        Map<String, Map<String, Object>> visits = (Map<String, Map<String, Object>>)visitsObj;
        Date finishDate = getTeamFinishDate(team);

        Set<String> visitedSpots = new HashSet<>();
        int score = 0;
        for (Map<String, Object> history : visits.values()) {
            if (!"control".equals(history.get("type"))) continue;
            Timestamp timestamp = (Timestamp)history.get("timestamp");
            // No cutoff applies while the team is unfinished, and visits without a timestamp are
            // always eligible.
            if (finishDate != null && timestamp != null) {
                Date date = timestamp.toDate();
                // 「以前」の場合のみスコア獲得。ゴール時刻で切り捨て
                if (date.after(finishDate)) continue;
            }
            String spotId = (String)history.get("spot");
            // Each spot scores once, e.g. two control visits to S1 worth 10 each give 10.
            if (spotId == null || visitedSpots.contains(spotId)) continue;
            Long visitScore = (Long)history.get("visitScore");
            score += (visitScore != null) ? visitScore.intValue() : 0;
            visitedSpots.add(spotId);
        }
        return score;
    }

    // チーム獲得のクイズスコアを数える
    public static int getTeamQuizScore(DocumentSnapshot team) {
        if (team == null) return 0;

        List<Map<String, Object>> visits = getTeamVisits(team);
        if (visits == null || visits.isEmpty()) return 0;
        Date finishDate = getTeamFinishDate(team);

        Set<String> answeredSpots = new HashSet<>();
        int score = 0;
        // Unlike the visit score, visits of every type count, and the time-ordered list makes the
        // earliest visit to each spot decide.
        for (Map<String, Object> history : visits) {
            Timestamp timestamp = (Timestamp)(history.get("timestamp"));
            if (finishDate != null && timestamp != null) {
                Date date = timestamp.toDate();
                // 「以前」の場合のみ獲得。ゴール時刻で切り捨て
                if (date.after(finishDate)) continue;
            }
            String spot = (String)history.get("spot");
            if (spot == null || answeredSpots.contains(spot)) continue;
            Long quizScore = (Long)history.get("quizScore");
            score += (quizScore != null) ? quizScore.intValue() : 0;
            // The spot is marked even when quizScore is absent, so e.g. a first visit to S1
            // without a quiz followed by a later one worth 5 gives 0.
            answeredSpots.add(spot);
        }
        return score;
    }

    // 個人個人の獲得スコア(ビジットスコアとクイズスコア)を数える
    // スポットごとに最初のvisitの獲得者にのみ加算する
    public static int getTeamScoreByMemberId(DocumentSnapshot team, String memberId) {
        if (team == null) return 0;

        List<Map<String, Object>> visits = getTeamVisits(team);
        if (visits == null || visits.isEmpty()) return 0;

        Date finishDate = getTeamFinishDate(team);

        Set<String> answeredSpots = new HashSet<>();
        int score = 0;
        for (Map<String, Object> visit : visits) {
            Timestamp timestamp = (Timestamp)(visit.get("timestamp"));
            if (finishDate != null && timestamp != null) {
                Date date = timestamp.toDate();
                // 「以前」の場合のみ獲得。ゴール時刻で切り捨て
                if (date.after(finishDate)) continue;
            }
            String spot = (String)visit.get("spot");
            // Spot ownership goes to whoever visited first, e.g. if A visits S1 before B, B's
            // later S1 visit adds nothing for B.
            if (spot == null || answeredSpots.contains(spot)) continue;

            // memberId is compared with the visit's user field; visitScore counts here for visits
            // of any type, not only control visits.
            if (memberId.equals(visit.get("user"))) {
                Long visitScore = (Long)(visit.get("visitScore"));
                score += (visitScore != null) ? visitScore.intValue() : 0;
                Long quizScore = (Long)(visit.get("quizScore"));
                score += (quizScore != null) ? quizScore.intValue() : 0;
            }
            // Marking happens for every member's visit, not only the requested one, which is what
            // gives first-visitor ownership.
            answeredSpots.add(spot);
        }
        return score;
    }

    // チームだけのペナルティスコアを数える
    // 競技時間の制限を超えたら、超過時間の1分(切り上げ)ごとにペナルティをつける
    public static int getTeamPenaltyScore(DocumentSnapshot team) {
        if (team == null) return 0;
        // 競技時間は最大1日で打ち切る
        int durationSecs = Math.min(24 * 60 * 60, getTeamDurationSecs(team));

        Long fieldValue = team.getLong("timeLimitSecs");
        // A missing limit counts as 0, making any positive duration overtime; a missing
        // penaltyPerMin makes every penalty 0.
        int timeLimitSecs = (fieldValue != null) ? fieldValue.intValue() : 0;

        fieldValue = team.getLong("penaltyPerMin");
        int penaltyPerMin = (fieldValue != null) ? fieldValue.intValue() : 0;

        // A duration equal to the limit incurs no penalty.
        if (timeLimitSecs < durationSecs) {
            //  score = - ceil(overDurationSecs/60) * penalty
            int overDurationSecs = durationSecs - timeLimitSecs;
            // Integer ceiling, e.g. a 3600 s limit and 3661 s duration give 61 s over, (61 + 59) /
            // 60 = 2 minutes, and at 3 per minute a score of −6.
            int overDurationMins = ((overDurationSecs + 59) / 60);
            return 0 - (overDurationMins * penaltyPerMin);
        }
        return 0;
    }
}
