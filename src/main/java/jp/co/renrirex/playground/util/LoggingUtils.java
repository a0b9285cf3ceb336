/*
 * Sends Firebase Analytics events when the user selects an event or a category, and when playing a
 * category starts, finishes or is cancelled. Each public log method returns without logging when
 * its argument is null. Otherwise it fills a Bundle with the item's id, its name and a
 * content-type string, and logs that Bundle as the standard SELECT_CONTENT event. All of them go
 * through one shared FirebaseAnalytics instance, which getAnalytics creates on first use from the
 * application object.
 */
package jp.co.renrirex.playground.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Event;

public class LoggingUtils {

    /**
     * Created on the first getAnalytics call and reused by every later log call.
     */
    private static FirebaseAnalytics sAnalytics;

    /**
     * Synchronized so that concurrent first calls create and store only one instance. The instance
     * is built from RenriRexApplication.getInstance() rather than from a caller's context, so
     * callers never need to pass a Context.
     */
    public static synchronized FirebaseAnalytics getAnalytics() {
        if (sAnalytics == null) {
            sAnalytics = FirebaseAnalytics.getInstance(RenriRexApplication.getInstance());
        }
        return sAnalytics;
    }

    private LoggingUtils() {}

    public static void logSelectEvent(Event event) {
        if (event == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event.getName());
        // This literal is the only thing that tells an event selection apart from a category
        // selection, which uses "category", because both share the SELECT_CONTENT stream.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "event");

        getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logSelectCategory(Category category) {
        if (category == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");

        getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logStartPlayingCategory(Category category) {
        if (category == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category.getName());
        // Start, finish and cancel of play all use the SELECT_CONTENT event name, so reports must
        // tell them apart by CONTENT_TYPE: start_play here, finish_play and cancel_play below.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "start_play");

        getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logFinishPlayingCategory(Category category) {
        if (category == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "finish_play");

        getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logCancelPlayingCategory(Category category) {
        if (category == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "cancel_play");

        getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
