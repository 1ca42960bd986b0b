/*
 * A walkthrough rather than a check. It asks the package manager for this package's launcher
 * activity, builds it, and prints its title and every row of its list. Each row is then tapped in
 * turn: the started intent's class name is loaded by reflection, that activity is built, and its
 * action-bar title and WebView URL are printed. It asserts nothing, so it fails only when a step
 * throws.
 */
package us.belberen.tunisiamaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric as a user would: starts the launcher activity that the manifest
 * names, prints the home's entries, then opens each map from the home and prints its title and
 * page. Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is taken; if the package has no launcher entry, get(0) throws and the
		// run stops.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		// Class.forName loads the manifest's class name, and asSubclass throws ClassCastException
		// if that class is not an Activity.
		Activity home = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// android.R.id.list is the id a ListActivity's list carries. A home without it gives null
		// here, and the loop below then throws.
		ListView list = home.findViewById(android.R.id.list);
		System.out.println("Home: " + home.getTitle());
		for (int i = 0; i < list.getCount(); i++)
		{
			// Rows are printed one-based, so row 0 shows as 1.
			System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
		}
		for (int i = 0; i < list.getCount(); i++)
		{
			// Each click records one started intent, and getNextStartedActivity takes it off, so
			// taps and reads stay paired.
			shadowOf(list).performItemClick(i);
			Intent opened = shadowOf(home).getNextStartedActivity();
			// The map is built from the intent the home produced, so it gets the same component
			// and extras a real start would.
			Activity map = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
			WebView webView = map.findViewById(R.id.webViewMap);
			System.out.println("Opened " + map.getActionBar().getTitle() + ": " + shadowOf(webView).getLastLoadedUrl());
		}
	}
}
