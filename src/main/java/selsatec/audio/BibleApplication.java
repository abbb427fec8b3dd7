/*
 * Initialises the analytics and social SDKs once per process in onCreate. Process-wide state is
 * held in static fields, which start over whenever the process is restarted. permissionStep is
 * kept on the application object and is not persisted.
 */
package selsatec.audio;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.facebook.FacebookSdk;

/**
 * The application: shared state of the screens and the analytics set-up.
 */
public class BibleApplication extends Application {

    private static Context appContext;
    /** Reader screens created in this process; the shortcut and the exit ad wait for the second. */
    public static int sessionCount;
    public static boolean admobEnabled = true, facebookEnabled = true;
    /** The last location fix, handed to ad requests. */
    public static Location currentLocation;
    private int permissionStep;

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext stays null until onCreate runs, so getAppContext returns null before that.
        appContext = getApplicationContext();
        AnalyticsTracker.INSTANCE.initFirebase(this);
        FacebookSdk.sdkInitialize(this);
        AnalyticsTracker.INSTANCE.initFacebook(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    public int getPermissionStep() {
        return permissionStep;
    }

    public void setPermissionStep(int step) {
        permissionStep = step;
    }
}
