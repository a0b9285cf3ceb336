/*
 * Static helpers that read device state: dp-to-pixel conversion, the locale's country, battery
 * percentage, a build description, screen size, the largest EGL pbuffer width, and heap usage. The
 * methods share no state and can be called in any order. The screen and density methods read the
 * system Resources, so they describe the whole display, not one Context's configuration.
 * convertDpToPx instead uses the Context passed in.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class DeviceUtils {

    public static int convertDpToPx(Context context, float dp) {
        // Multiplies by the density scale and rounds, e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getCountryCode(Context context) {
        Configuration cfg = context.getResources().getConfiguration();
        // Takes the first entry of the locale list, the user's primary preference, and lower-cases
        // it to match codes such as "jp" and "kr" in EventUtils.
        String countryCode = cfg.getLocales().get(0).getCountry().toLowerCase();
        return countryCode;
    }

    public static int getBatteryLevel(Context context) {
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // Intent without subscribing, so nothing needs unregistering.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // With no Intent both values become 0 rather than -1, so the guard below passes and 0 / 0f
        // gives NaN, which the int cast turns into 0.
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;

        // -1 is returned when the broadcast lacks the level or the scale extra.
        int batteryPercentage = -1;
        if (level != -1 && scale != -1) {
            // Float division keeps the fraction before scaling, e.g. level 45 of scale 50 gives
            // 0.9 * 100 = 90, where integer division would give 0.
            batteryPercentage = (int) (level / (float) scale * 100);
        }

        return batteryPercentage;
    }

    public static String getDeviceInfo() {
        // Produces "Android <release> (<sdk int>), <manufacturer>, <model>".
        return "Android "
                + android.os.Build.VERSION.RELEASE// osver
                + " (" + android.os.Build.VERSION.SDK_INT + ")"
                + ", "
                + android.os.Build.MANUFACTURER// maker
                + ", "
                + android.os.Build.MODEL;// model
    }

    public static float getDisplayDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDpWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Pixels divided by density, e.g. 1080 px at density 2.625 is about 411.4 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenDpHeight() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    /**
     * Initializes the default EGL display, lists every config and takes the largest
     * EGL_MAX_PBUFFER_WIDTH among them, then terminates the display. The result is floored at
     * 2048, so a device with no configs or only zero widths gets 2048, while one reporting 8192
     * gets 8192.
     */
    public static int getMaxTextureSize() {
        // Safe minimum
        int maxTextureSize = 2048;

        // Get EGL instance
        EGL10 egl = (EGL10) EGLContext.getEGL();

        // Get to the default display
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // These hold our context and display versions
        int[] version = new int[2];

        // Initialize the display
        egl.eglInitialize(display, version);

        // How many configs are there?
        int[] configsCount = new int[1];
        // This first call passes a null array only to learn the count, which then sizes the array
        // for the second call.
        egl.eglGetConfigs(display, null, 0, configsCount);

        // Now actually get the configs
        EGLConfig[] configs = new EGLConfig[configsCount[0]];
        egl.eglGetConfigs(display, configs, configs.length, configsCount);

        // Store the largest size
        int largest = 0;

        // Check each config
        int[] value = new int[1];
        for (int i = 0; i < configsCount[0]; i++)
        {
            // Ask for the max width
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            int curr = value[0];

            // If it's bigger then save it
            if (largest < curr)
            {
                largest = curr;
            }
        }

        // Release the display
        egl.eglTerminate(display);

        // Finally use the max found in any config or the safe minimum
        return Math.max(largest, maxTextureSize);
    }

    public static void logMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long usage = runtime.totalMemory() - runtime.freeMemory();
        // Logs used and maximum heap in KiB, where used is the allocated heap minus the free part
        // of it.
        Log.d("Mem", (usage / 1024) + " / " + (runtime.maxMemory() / 1024));
    }
}
