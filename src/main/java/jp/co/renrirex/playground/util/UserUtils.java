/*
 * Reads a user record held as a loosely typed map. It yields the set of types flagged true, or a
 * display label. The label is built from a per-event name, then the general name, then an
 * anonymous fallback string, with an optional per-event alias after it. The two-argument
 * getDisplayName does the name lookup, and the three-argument one only adds a leaderboard
 * entry-number prefix before delegating to it.
 */
package jp.co.renrirex.playground.util;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.R;

public class UserUtils {

    @SuppressWarnings("unchecked")
    public static Set<String> getTypes(Map<String, Object> user) {
        // Returns null when either the user or its "types" map is absent, but returns an empty set
        // when types exist and none is flagged true; a null flag counts as false.
        if (user != null) {
            Map<String, Boolean> typesMap = (Map<String, Boolean>) user.get("types");
            if (typesMap != null) {
                Set<String> types = new HashSet<>();
                for (Map.Entry<String, Boolean> entry : typesMap.entrySet()) {
                    Boolean flag = entry.getValue();
                    if (flag != null && flag) {
                        types.add(entry.getKey());
                    }
                }
                return types;
            }
        }
        return null;
    }

    public static boolean hasType(Map<String, Object> user, String typeName) {
        Set<String> types = UserUtils.getTypes(user);
        // The null check makes a missing types map read as false instead of throwing.
        return types != null && types.contains(typeName);
    }

    public static String getDisplayName(Map<String, Object> user, Map<String, Object> leaderboard, String eventId) {
        if (user == null) {
            return "(no data)";
        } else if (leaderboard == null) {
            return getDisplayName(user, eventId);
        }
        StringBuilder sb = new StringBuilder();
        Number entryNumber = (Number) leaderboard.get("entryNumber");
        // A zero, negative or missing entry number adds no prefix; an entryNumber of 3 with
        // display name Alice gives "[3] Alice".
        if (entryNumber != null && entryNumber.intValue() > 0) {
            sb.append("[").append(entryNumber.intValue()).append("] ");
        }
        sb.append(getDisplayName(user, eventId));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public static String getDisplayName(Map<String, Object> user, String eventId) {
        if (user == null) {
            return "(no data)";
        }
        StringBuilder sb = new StringBuilder();
        String displayName = null;
        if (!TextUtils.isEmpty(eventId)) {
            Map<String, String> displayNamesMap = (Map<String, String>) user.get("displayNamesByEvent");
            if (displayNamesMap != null) {
                displayName = displayNamesMap.get(eventId);
            }
        }
        // An empty per-event name also falls through, so {"e1": ""} under eventId "e1" still uses
        // the general displayName.
        if (TextUtils.isEmpty(displayName)) {
            displayName = (String) user.get("displayName");
        }
        sb.append(TextUtils.isEmpty(displayName) ? RenriRexApplication.getInstance().getString(R.string.anonymous_user) : displayName);
        // The alias is added only for a non-empty eventId; with alias Bob the result becomes
        // "Alice (Bob)".
        if (!TextUtils.isEmpty(eventId)) {
            Map<String, String> aliasNamesMap = (Map<String, String>) user.get("aliasNamesByEvent");
            if (aliasNamesMap != null) {
                String aliasName = aliasNamesMap.get(eventId);
                if (!TextUtils.isEmpty(aliasName)) {
                    sb.append(" (").append(aliasName).append(")");
                }
            }
        }
        return sb.toString();
    }

}
