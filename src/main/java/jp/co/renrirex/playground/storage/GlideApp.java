/*
 * Hands out the GlideRequests used to load images into an activity. Glide.with is asked first.
 * Only when its manager is not a GlideRequests does the class build one itself, keep it per
 * activity in a shared map, and tie it to an ActivityLifecycle that relays AndroidX start, stop
 * and destroy events to Glide's listeners. On destroy the relay notifies every listener, forgets
 * them all and drops the activity from the map, so the relay and with() lock the same map.
 */
package jp.co.renrirex.playground.storage;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Entry point of the app's Glide API: {@code GlideApp.with(activity)} gives a GlideRequests, whose
 * requests are GlideRequest.
 * <p>
 * When Glide itself hands out GlideRequests (an annotation-generated Glide module is present),
 * that one is used. Otherwise one GlideRequests is kept per activity, started, stopped and
 * destroyed with the activity's lifecycle, as Glide does for its own request managers.
 */
public final class GlideApp {

    /**
     * Weak keys let a finished activity be collected even when no destroy event removes its entry;
     * every read and write holds this map's own lock.
     */
    private static final WeakHashMap<Activity, GlideRequests> sRequestsByActivity = new WeakHashMap<>();

    private GlideApp() {
    }

    /**
     * The request manager for loads shown in the activity; they are paused while it is stopped and
     * cleared when it is destroyed.
     */
    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        // When the generated module supplies GlideRequests, that object is returned as it is and
        // the map is never touched.
        RequestManager manager = Glide.with(activity);
        if (manager instanceof GlideRequests) {
            return (GlideRequests) manager;
        }
        synchronized (sRequestsByActivity) {
            GlideRequests requests = sRequestsByActivity.get(activity);
            // The first call for an activity creates its requests; later calls get the same object
            // until the activity is destroyed.
            if (requests == null) {
                ActivityLifecycle lifecycle = new ActivityLifecycle(activity);
                requests = new GlideRequests(Glide.get(activity), lifecycle, EMPTY_TREE, activity);
                sRequestsByActivity.put(activity, requests);
            }
            return requests;
        }
    }

    /**
     * Shared by every requests object built here; it reports no descendant request managers.
     */
    private static final RequestManagerTreeNode EMPTY_TREE = new RequestManagerTreeNode() {
        @NonNull
        @Override
        public Set<RequestManager> getDescendants() {
            return Collections.emptySet();
        }
    };

    /**
     * Glide's lifecycle view of one activity: the AndroidX lifecycle when the activity has one,
     * else always started (the way Glide treats loads tied to the application).
     */
    private static final class ActivityLifecycle implements com.bumptech.glide.manager.Lifecycle {
        /**
         * Copy-on-write, so listeners can be added or removed while one of the event loops below
         * is running, and a listener added twice is held once.
         */
        private final Set<LifecycleListener> mListeners = new CopyOnWriteArraySet<>();
        private final Activity mActivity;
        private final Lifecycle mAndroidxLifecycle;

        ActivityLifecycle(Activity activity) {
            mActivity = activity;
            // An activity that is not a LifecycleOwner gets no observer: its listeners are started
            // when added and are never stopped or destroyed by this class.
            mAndroidxLifecycle = activity instanceof LifecycleOwner
                    ? ((LifecycleOwner) activity).getLifecycle() : null;
            if (mAndroidxLifecycle != null) {
                mAndroidxLifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
                    if (event == Lifecycle.Event.ON_START) {
                        for (LifecycleListener listener : mListeners) {
                            listener.onStart();
                        }
                    } else if (event == Lifecycle.Event.ON_STOP) {
                        for (LifecycleListener listener : mListeners) {
                            listener.onStop();
                        }
                    } else if (event == Lifecycle.Event.ON_DESTROY) {
                        for (LifecycleListener listener : mListeners) {
                            listener.onDestroy();
                        }
                        // After destroy the listeners are forgotten and the map entry is removed,
                        // so a later GlideApp.with for this activity builds a new object.
                        mListeners.clear();
                        synchronized (sRequestsByActivity) {
                            sRequestsByActivity.remove(mActivity);
                        }
                    }
                });
            }
        }

        @Override
        public void addListener(@NonNull LifecycleListener listener) {
            mListeners.add(listener);
            // A new listener is told the current state at once.
            if (mAndroidxLifecycle == null) {
                listener.onStart();
                return;
            }
            Lifecycle.State state = mAndroidxLifecycle.getCurrentState();
            // A listener added after the activity is destroyed is destroyed at once; STARTED and
            // RESUMED count as started, while INITIALIZED and CREATED count as stopped.
            if (state == Lifecycle.State.DESTROYED) {
                listener.onDestroy();
            } else if (state.isAtLeast(Lifecycle.State.STARTED)) {
                listener.onStart();
            } else {
                listener.onStop();
            }
        }

        @Override
        public void removeListener(@NonNull LifecycleListener listener) {
            mListeners.remove(listener);
        }
    }
}
