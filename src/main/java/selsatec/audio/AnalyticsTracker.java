package selsatec.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Enum singleton forwarding events to Firebase and Facebook. Each backend is skipped until its
 * init method has run.
 */
public enum AnalyticsTracker {

	INSTANCE;

	private FirebaseAnalytics firebaseAnalytics;
	private static AppEventsLogger facebookLogger;

	public void initFirebase(Context context) {
		this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	public void initFacebook(Context context) {
		this.facebookLogger = AppEventsLogger.newLogger(context);
	}

	public void logEvent(Context context, String title, String action, String label) {

		// logEvent and logScreenView send nothing while tracking is disabled.
		if(AppHelper.INSTANCE.isTrackingEnabled(context)) {
			if (firebaseAnalytics != null) {
				Bundle bundle = new Bundle();
				bundle.putString("Action", action);
				bundle.putString("Label", label);
				// Firebase gets the title with spaces replaced by underscores. Facebook below gets
				// it unchanged, with action as the parameter key and label as its value.
				firebaseAnalytics.logEvent(title.replaceAll(" ", "_"), bundle);
			}

			if (facebookLogger != null) {
				Bundle bundle = new Bundle();
				bundle.putString(action, label);
				facebookLogger.logEvent(title, bundle);
			}
		}
	}

	public void logScreenView(final Activity activity, final String label) {
		if (firebaseAnalytics != null && AppHelper.INSTANCE.isTrackingEnabled(activity)) {
			// firebase-analytics 17.4 reports screens through setCurrentScreen, which ignores an
			// activity that is not resumed yet; screens call this from onCreate, so it is posted.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					firebaseAnalytics.setCurrentScreen(activity, label, activity.getLocalClassName());
				}
			});
		}
	}
}
