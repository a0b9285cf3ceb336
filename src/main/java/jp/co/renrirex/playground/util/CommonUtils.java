/*
 * Static helpers that have no link to each other: ordering map keys by their values, reading the
 * device language, app-variant switches, opening the store page for rating, and logging
 * BuildConfig fields.
 */
package jp.co.renrirex.playground.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.BuildConfig;

public class CommonUtils {

    /**
     * Returns a new list of the map's keys, ordered by ascending value with ties broken by the
     * keys' string forms; null or empty input gives an empty list. Example: {b=1, a=1, c=0} gives
     * [c, a, b].
     */
    public static <K, V extends Comparable<? super V>> List<K> getKeysSortedByValueThenByKey(
            Map<K, V> map) {

        if (map == null || map.size() == 0) {
            return new ArrayList<>();
        }

        final int size = map.size();

        final List<Map.Entry<K, V>> entries = new ArrayList<>(size);
        // The entries are copied into a list because a map's entry set cannot be sorted in place.
        entries.addAll(map.entrySet());

        Collections.sort(entries, new ValueThenKeyComparator<K, V>());

        final List<K> keys = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            keys.add(entries.get(i).getKey());
        }
        return keys;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isJapaneseLanguage() {
        // Compared case-insensitively against the ISO 639 code that Locale.getLanguage returns.
        return "ja".equalsIgnoreCase(getLanguageCode());
    }

    public static boolean isItadakiApp() {
        // The two literals differ, so this returns false and isInAppPurchaseEnabled returns true.
        return "playground".equals("itadaki");
    }

    public static boolean isInAppPurchaseEnabled() {
        return !isItadakiApp();
    }

    /**
     * Tries to open the market URI directly in the Play Store app. If no activity that resolves it
     * belongs to that package, it opens the web listing in whatever handles https links.
     */
    public static void openAppRating(Context context){
        // Get your app's package name.
        final String appPackageName = context.getPackageName();
            String link = "market://details?id=" + appPackageName;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
            for (ResolveInfo info : infos) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activity = info.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    // Intent with component of google play
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setComponent(name);

                    context.startActivity(i);
                    return;
                }
            }
            String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Orders entries by value and uses the keys' string forms only to break ties, so keys of any
     * type work. Integer keys compare as text, though: 10 sorts before 9 because "10" < "9".
     */
    private static final class ValueThenKeyComparator<K, V extends Comparable<? super V>>
            implements Comparator<Map.Entry<K, V>> {
        @Override
        public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
            int cmp1 = a.getValue().compareTo(b.getValue());
            if (cmp1 != 0) {
                return cmp1;
            } else {
                return a.getKey().toString().compareTo(b.getKey().toString());
            }
        }
    }

    public static void logBuildConfig() {
        // BuildConfig fields are static, so each one is read with a null receiver; setAccessible
        // covers any field that is not public.
        Field[] fields = BuildConfig.class.getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                Log.d("BuildConfig", field.getName() + " = " + field.get(null));
            }
            catch (IllegalAccessException ex) {
                Log.w("BuildConfig", "failed to read field " + field.getName(), ex);
            }
        }
    }
}
