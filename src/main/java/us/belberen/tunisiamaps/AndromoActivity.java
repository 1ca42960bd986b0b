/*
 * Abstract base for the app's screens. onCreate runs the platform setup, asks the subclass to set
 * its content view, and then turns on Up in the platform action bar when isParentReachable says
 * so. Subclasses supply the title, the parent class names and the flags, and setToolbarTitle
 * writes to the same action bar.
 */
package us.belberen.tunisiamaps;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: sets the content view, shows Up on the platform's action bar when
 * the home lists the screen, and sets the action bar's title.
 */
public abstract class AndromoActivity extends Activity
{
	protected abstract boolean isParentReachable();

	/** The class names that the home (activity 000) lists. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		// Runs after the subclass's setContentView, so the view is in place before the action bar
		// is configured.
		getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
	}

	protected void setToolbarTitle(int titleId)
	{
		getActionBar().setTitle(titleId);
	}

	/** Called when the ad slot may be filled later than onCreate. */
	public void onDelayedAdLoad()
	{
	}

	/** Tells whether Up leads back to the home: the home must list the activity. */
	public static class ParentReachabilityChecker
	{
		public boolean isReachable(AndromoActivity activity, String theme)
		{
			// This is true exactly when the activity's class name appears anywhere in its own
			// getParentClassNamesArray, including at position 0.
			return ActivityIndexResolver.resolve(activity) >= 0;
		}
	}
}
