/*
 * Before the base application's onCreate runs, the Facebook SDK gets an executor whose execute
 * drops every task, and app events flush only when asked.
 */
package selsatec.audio;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.concurrent.Executor;

/**
 * Robolectric uses this in place of BibleApplication: the Facebook SDK's background work is held
 * so that no run or test reaches the network.
 */
public class TestBibleApplication extends BibleApplication {

    @Override
    public void onCreate() {
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        // Called last, so the base class starts with the dropping executor already in place.
        super.onCreate();
    }
}
