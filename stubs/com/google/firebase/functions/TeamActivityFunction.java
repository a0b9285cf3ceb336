// Part of the stand-in for Firebase Cloud Functions: the "createOrGetTeamActivity" callable, run
// on the Firestore stand-in. It looks in teamActivities (teamActivitiesTest when isTest) for the
// newest document of the same event, category and team that is still open, and joins the
// signed-in caller to it; when there is none it creates one. The answer is {"teamActivityId": id}.
// A team activity is open until every member who started has ended, or until max(time limit +
// 1 hour, 8 hours) has passed since the first start (the rule the app reads back in
// TeamActivityUtils). Member entries are members.<uid> = {memberStatus: "joined", playStatus:
// "ready", displayName, deviceId, joinedAt}; a caller who is already a joined member is left as
// is, so the app can see the device the member joined from.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class TeamActivityFunction {

    private TeamActivityFunction() {
    }

    static Task<Object> createOrGetTeamActivity(Object data) throws FirebaseFunctionsException {
        if (!(data instanceof Map)) {
            throw invalid("data must be an object");
        }
        Map<?, ?> params = (Map<?, ?>) data;
        // The caller's uid comes from the local FirebaseAuth instance, whereas a real callable
        // function reads it from the ID token sent with the request and verifies it on the server.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            throw new FirebaseFunctionsException("UNAUTHENTICATED",
                    FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        }
        Object userId = params.get("userId");
        if (userId != null && !uid.equals(userId)) {
            throw new FirebaseFunctionsException("userId is not the signed-in user",
                    FirebaseFunctionsException.Code.PERMISSION_DENIED, null);
        }
        final String eventId = requireString(params, "eventId");
        final String categoryId = requireString(params, "categoryId");
        final String teamId = requireString(params, "teamId");
        final boolean isTest = Boolean.TRUE.equals(params.get("isTest"));

        // These reads and writes run through the Firestore instance of the calling process,
        // whereas a real callable function would run them on the server.
        final CollectionReference teams = FirebaseFirestore.getInstance()
                .collection(isTest ? "teamActivitiesTest" : "teamActivities");

        final Map<String, Object> member = new HashMap<>();
        member.put("memberStatus", "joined");
        member.put("playStatus", "ready");
        member.put("displayName", params.get("displayName"));
        member.put("deviceId", params.get("deviceId"));
        member.put("joinedAt", FieldValue.serverTimestamp());

        return teams.whereEqualTo("eventId", eventId)
                .whereEqualTo("categoryId", categoryId)
                .whereEqualTo("teamId", teamId)
                .get()
                .continueWithTask(query -> {
                    QuerySnapshot found = query.getResult();
                    DocumentSnapshot open = null;
                    Date now = new Date();
                    for (DocumentSnapshot team : found.getDocuments()) {
                        if (isOpen(team, now)
                                && (open == null || dateOf(team.get("createdAt")) > dateOf(open.get("createdAt")))) {
                            open = team;
                        }
                    }
                    if (open != null) {
                        final String id = open.getId();
                        Object members = open.get("members");
                        Object mine = members instanceof Map ? ((Map<?, ?>) members).get(uid) : null;
                        if (mine instanceof Map && "joined".equals(((Map<?, ?>) mine).get("memberStatus"))) {
                            return Tasks.forResult(answer(id));
                        }
                        return open.getReference().update("members." + uid, member)
                                .continueWith(write -> {
                                    write.getResult();
                                    return answer(id);
                                });
                    }
                    Map<String, Object> doc = new LinkedHashMap<>();
                    doc.put("eventId", eventId);
                    doc.put("eventName", params.get("eventName"));
                    doc.put("categoryId", categoryId);
                    doc.put("categoryName", params.get("categoryName"));
                    doc.put("courseId", params.get("courseId"));
                    doc.put("courseType", params.get("courseType"));
                    doc.put("timeLimitSecs", params.get("timeLimitSecs"));
                    doc.put("penaltyPerMin", params.get("penaltyPerMin"));
                    doc.put("teamId", teamId);
                    doc.put("isTest", isTest);
                    doc.put("createdAt", FieldValue.serverTimestamp());
                    Map<String, Object> members = new HashMap<>();
                    members.put(uid, member);
                    doc.put("members", members);
                    final DocumentReference created = teams.document();
                    return created.set(doc).continueWith(write -> {
                        write.getResult();
                        return answer(created.getId());
                    });
                });
    }

    /** False once every joined member who started has ended, or the activity window has passed. */
    private static boolean isOpen(DocumentSnapshot team, Date now) {
        Object membersObj = team.get("members");
        if (!(membersObj instanceof Map)) {
            return true;
        }
        long firstStart = Long.MAX_VALUE;
        int started = 0;
        int ended = 0;
        for (Object memberObj : ((Map<?, ?>) membersObj).values()) {
            if (!(memberObj instanceof Map)) {
                continue;
            }
            Map<?, ?> member = (Map<?, ?>) memberObj;
            if (!"joined".equals(member.get("memberStatus")) || member.get("startDate") == null) {
                continue;
            }
            started++;
            firstStart = Math.min(firstStart, dateOf(member.get("startDate")));
            if (member.get("endDate") != null) {
                ended++;
            }
        }
        if (started == 0) {
            return true;
        }
        if (ended == started) {
            return false;
        }
        Object limit = team.get("timeLimitSecs");
        if (limit instanceof Number && ((Number) limit).longValue() > 0) {
            long windowSecs = Math.max(((Number) limit).longValue() + 60 * 60, 8 * 60 * 60);
            return (now.getTime() - firstStart) / 1000 <= windowSecs;
        }
        return true;
    }

    private static long dateOf(Object value) {
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toDate().getTime();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return 0L;
    }

    private static Object answer(String teamActivityId) {
        Map<String, Object> result = new HashMap<>();
        result.put("teamActivityId", teamActivityId);
        return result;
    }

    private static String requireString(Map<?, ?> params, String key) throws FirebaseFunctionsException {
        Object value = params.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw invalid(key + " is required");
        }
        return (String) value;
    }

    private static FirebaseFunctionsException invalid(String message) {
        return new FirebaseFunctionsException(message,
                FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
    }
}
