/*
 * Runs once per process before any activity, and the order of its steps matters: the instance is
 * stored first, Firebase is set up before the helpers that follow, and the rest only registers
 * setup for later use.
 */
package jp.co.renrirex.playground;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.NotificationUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;

/**
 * The application: keeps the instance that the app's singletons reach through getInstance(), and
 * sets up at start what they need (Firebase, preferences, remote config, notification channels,
 * purchases, the PDF library's resources, the beacon layout that spots use: Eddystone-UID).
 */
public class RenriRexApplication extends Application {

    private static RenriRexApplication sInstance;

    public static RenriRexApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any setup so that code run from the steps below can already reach
        // getInstance().
        sInstance = this;

        FirebaseApp.initializeApp(this);
        RenriRexPreferences.initInstance(this);
        RemoteConfigUtils.initialize(this);
        // Notification channels must exist before a notification can be posted to them on newer
        // Android releases.
        NotificationUtils.createPlayStatusNotificationChanel(this);
        NotificationUtils.createPlayActionNotificationChanel(this);
        PDFBoxResourceLoader.init(this);
        Purchases.configure(new PurchasesConfiguration.Builder(this, BuildConfig.REVENUECAT_API_KEY).build());
        // Adds the parser to the application-wide BeaconManager, so every later scan through it
        // recognises that layout.
        BeaconManager.getInstanceForApplication(this).getBeaconParsers()
                .add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_UID_LAYOUT));
    }
}
