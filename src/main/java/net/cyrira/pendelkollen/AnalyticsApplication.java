package net.cyrira.pendelkollen;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is simply an extension of {@link Application} that holds the
 * analytics tracker(s) of the app.
 */
public class AnalyticsApplication extends Application
{

	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * 
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker()
	{
		// Created lazily on the first call; synchronized so that concurrent callers all get the
		// same tracker instead of each building its own.
		if (mTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("UA-XXXXXXXX-X");
		}
		return mTracker;
	}
}
