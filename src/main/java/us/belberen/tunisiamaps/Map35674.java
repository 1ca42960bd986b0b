/*
 * Shows a bundled HTML map page in a WebView and feeds it the device location through a JavaScript
 * bridge named andromomap. When a page finishes loading, the activity checks location permission
 * and either starts updates or asks for permission, sometimes after a rationale dialog; the page
 * can start the same steps through refreshCurrentLocation. Updates come from the best enabled
 * provider, and fixes arrive in onLocationChanged, which keeps the better one in currentLocation
 * and tells the page to redraw its marker by loading javascript: URLs. firstLocationPending
 * switches between a quiet coarse first fix after page load and later fine fixes that update the
 * marker. Updates stop after each handled fix and on pause.
 */
package us.belberen.tunisiamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Activity showing a map in a WebView.
 */
public class Map35674 extends AndromoActivity implements LocationListener
{
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable passes
	 * it the string "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker activityHelper = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it through ActivityIndexResolver.
	 */
	int activityIndex = -1;
	WebView webView = null;
	/**
	 * volatile because the bridge methods read it on the WebView's JavaScript thread while the UI
	 * thread writes it in startLocationUpdates and onLocationChanged.
	 */
	private volatile Location currentLocation = null;
	private LocationManager locationManager = null;
	/**
	 * Never changed in this class, so every check on it passes; it still guards each location
	 * path.
	 */
	boolean locationEnabled = true;
	/**
	 * True while the next fix should be stored quietly at coarse accuracy; onPageFinished sets it,
	 * and refreshCurrentLocation and the first handled fix clear it.
	 */
	boolean firstLocationPending = true;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can start the
	 * spinner if the menu is built while a page is still loading.
	 */
	boolean pageLoading = false;

	/**
	 * Null until onCreateOptionsMenu runs; the refresh animation code checks it before each use.
	 */
	MenuItem refreshMenuItem;

	public class JavaScriptInterface
	{
		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public double getLatitude()
		{
			// 0.0 also stands for "no location", so the page has to check isLocationAvailable,
			// because 0,0 is itself a valid coordinate.
			// Read once: the UI thread may replace or clear it between the check and the use.
			Location location = currentLocation;
			return locationEnabled && location != null ? location.getLatitude() : 0.0d;
		}

		/**
		 * Same rule as getLatitude: reads the field once and returns 0.0 when no fix is held.
		 */
		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public double getLongitude()
		{
			Location location = currentLocation;
			return locationEnabled && location != null ? location.getLongitude() : 0.0d;
		}

		/**
		 * Clearing firstLocationPending before startLocationUpdates makes it ask for a
		 * fine-accuracy provider, and makes the next fix update the page's marker instead of being
		 * stored quietly.
		 */
		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public void refreshCurrentLocation()
		{
			// The page calls this on the WebView's bridge thread, so the dialog, the permission
			// request and the location listener are set up on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (locationEnabled) {
						firstLocationPending = false;
						// Both permissions must be granted to skip the prompt; missing either one
						// leads to the rationale dialog or the system request.
						if (ContextCompat.checkSelfPermission(Map35674.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
								ContextCompat.checkSelfPermission(Map35674.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							// permission not granted - current activity must ask for permission
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map35674.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
									ActivityCompat.shouldShowRequestPermissionRationale(Map35674.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
								// show an explanation to the user
								String alertMessage = getString(R.string.location_permission_request);
								// One listener serves both buttons by switching on the button
								// type: OK asks again with request code 1, and Cancel calls the
								// page's hideMyLocation.
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int buttonType) {
										switch (buttonType) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map35674.this, locationPermissions, 1);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												// Dialog callbacks run on the UI thread, where
												// runOnUiThread executes the Runnable at once.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														webView.loadUrl("javascript:hideMyLocation()");
													}
												});
												break;
										}
									}
								};
								// Dismissing the dialog with back or an outside tap counts as
								// declining and makes the same hideMyLocation call as Cancel.
								DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												webView.loadUrl("javascript:hideMyLocation()");
											}
										});
									}
								};
								new AlertDialog.Builder(Map35674.this)
										.setMessage(alertMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
										.setOnCancelListener(onCancelListener)
										.create().show();
							} else {
								// don't have permission yet, ask for it now and return
								ActivityCompat.requestPermissions(Map35674.this, locationPermissions, 1);
							}
						} else {
							// permission already granted
							startLocationUpdates();
						}
					}
				}
			});
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public void stopLocationRequest()
		{
			// Only removes this activity's listener; currentLocation keeps its last value, so
			// isLocationAvailable can still return true afterwards.
			if (locationEnabled) {
				stopLocationUpdates();
			}
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public boolean isLocationAvailable()
		{
			// True once any fix has been stored, including a last-known one from
			// startLocationUpdates that may be old.
			return locationEnabled && currentLocation != null;
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public boolean isNavigationAppAvailable(double latitude, double longitude)
		{
			// Stays false unless some activity resolves the implicit ACTION_VIEW intent; for
			// example, latitude 36.8 and longitude 10.18 build "google.navigation:q=36.8,10.18".
			boolean isNavigationAppAvailable = false;
			if (locationEnabled) {
				Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" +
						latitude + "," + longitude));
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
				// Any single match is enough.
				if (activities.size() > 0) {
					isNavigationAppAvailable = true;
				}
			}
			return isNavigationAppAvailable;
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public void navigateToLocation(double latitude, double longitude)
		{
			if (locationEnabled) {
				// Builds the same URI as isNavigationAppAvailable. When no app resolves it,
				// startActivity throws ActivityNotFoundException, and checking
				// isNavigationAppAvailable first lets the page avoid that.
				Uri locationUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
				Intent locationIntent = new Intent(Intent.ACTION_VIEW, locationUri);
				startActivity(locationIntent);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker.
		return activityHelper.isReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray()
    {
		// The parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label for analytics; the title below uses the localized activity title
		// instead.
		return "Map";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Map35674_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout holding both webViewMap, looked up in onCreate, and contentAdLayout,
		// used for ads.
		this.setContentView(R.layout.map_main);
	}

	/**
	 * Called the first time the activity is created.
	 * Use this function to do normal activity creation.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// initialize members
		if (activityIndex == -1) {
			// Resolved only while still -1, so at most once per instance.
			activityIndex = ActivityIndexResolver.resolve(this);
		}

		//set title in the actionBar
		setToolbarTitle(R.string.Map35674_activity_title);

		// display map
		webView = findViewById(R.id.webViewMap);
		// Without the WebView, the map, the bridge and the location flow are not set up; only the
		// ad banner loads.
		if (webView != null) {
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			final JavaScriptInterface javaScriptInterface = new JavaScriptInterface();
	        // Registered before loadUrl, so the page's scripts can find andromomap when they first
	        // run.
	        webView.addJavascriptInterface(javaScriptInterface, "andromomap");
	        // to load assets, use File:///android_asset/<name of file>
	        webView.setWebViewClient(new WebViewClient()
	        {
				@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
	        		// Mirrored into pageLoading because the menu item may not exist yet;
	        		// onCreateOptionsMenu picks it up later.
	        		pageLoading = true;
	        		startRefreshAnimation();
	        	}

	        	@Override
	        	public void onPageFinished(WebView view, String url)
				{
					// Every finished load, a refresh included, resets to the coarse first-fix mode
					// before updates start.
					firstLocationPending = true;
	        		pageLoading = false;
					if (locationEnabled) {
						if (ContextCompat.checkSelfPermission(Map35674.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
								ContextCompat.checkSelfPermission(Map35674.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							// permission already granted
							startLocationUpdates();
						} else {
							// permission not granted - current activity must ask for permission
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map35674.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
									ActivityCompat.shouldShowRequestPermissionRationale(Map35674.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
								// show an explanation to the user
								String alertMessage = getString(R.string.location_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int buttonType) {
										switch (buttonType) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map35674.this, locationPermissions, 1);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														webView.loadUrl("javascript:hideMyLocation()");
													}
												});
												break;
										}
									}
								};
								DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												webView.loadUrl("javascript:hideMyLocation()");
											}
										});
									}
								};
								new AlertDialog.Builder(Map35674.this)
										.setMessage(alertMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
										.setOnCancelListener(onCancelListener)
										.create().show();
							} else {
								// don't have permission yet, ask for it now and return
								ActivityCompat.requestPermissions(Map35674.this, locationPermissions, 1);
							}
						}
					}
					// Collapsing the action view stops the refresh animation started in
					// onPageStarted.
					if (refreshMenuItem != null) {
						MenuItemCompat.collapseActionView(refreshMenuItem);
					}
	        	}
	        });
	        // Loads the map page from the app's assets; each finished load runs the permission and
	        // location steps above.
	        webView.loadUrl("file:///android_asset/Map35674/map.html");
		}

		// The banner loads whether or not the WebView exists; onDelayedAdLoad loads it again into
		// the same layout.
		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// close any open info windows
		if (webView != null) {
			// the easiest and safest method to call Javascript in webView from Java is using
			// javascript:<javascript command>
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The page must define closeActiveInfoWindow; a javascript: URL runs it in the
					// current page instead of navigating away.
					webView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});
		}
	}

	protected final void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the loading animation.
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart()
	{
		// The activity is about to become visible.
		super.onStart();
	}

	@Override
	public void onStop()
	{
		// The activity is no longer visible (it is now "stopped")
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.map_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Covers a load that started before the menu existed, when onPageStarted had no item to
		// expand.
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.refresh:
				// Reloading reruns onPageStarted and onPageFinished, so a manual refresh also
				// restarts location updates.
				webView.reload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		// Another activity is taking focus (this activity is about to be "paused")
		super.onPause();
		// Calls WebView.onPause by name through reflection; a missing method or a failure is
		// ignored.
		invokeWebViewMethod("onPause");
		// onResume does not restart location updates, so they resume only on the next page load or
		// refreshCurrentLocation.
		stopLocationUpdates();
	}

	@Override
	public void onDestroy()
	{
		// The activity is about to be destroyed
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// The activity has become visible (it is now "resumed")
		super.onResume();
		invokeWebViewMethod("onResume");
	}

	public void onBackPressed() {
		// perform normal navigation via backstack
		super.onBackPressed();
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView. It does
	 * nothing when webView is null, and lookup, access and invocation errors are swallowed, so
	 * lifecycle callbacks never throw from here.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
	        try {
	         	final Method method = WebView.class.getMethod(methodName);
	         	if (method != null) {
	    			method.invoke(webView);
	    		}
	        }
	        catch (final NoSuchMethodException |IllegalAccessException ignored) {
	        }
	        catch (final InvocationTargetException ignored) {
	        }
		}
	}

	private void stopLocationUpdates()
	{
		// locationManager stays null until startLocationUpdates has run, so a call before that
		// does nothing.
		if (locationEnabled && locationManager != null) {
				locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty
		switch (requestCode) {
			case 1:
				// Starts false, so the empty grantResults of a cancelled request counts as denied.
				boolean allGranted = false;
				if (grantResults.length > 0) {
					allGranted = true;
					// Every entry must be PERMISSION_GRANTED, and the first denial ends the loop;
					// for example, {GRANTED, DENIED} gives false.
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allGranted = false;
							break;
						}
					}
				}
				if (allGranted) {
					// location access was approved
					startLocationUpdates();
				} else {
					// permission denied, disable the functionality that depends on this permission
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:hideMyLocation()");
						}
					});
				}
				break;
			default:
				// Other request codes go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final void startLocationUpdates()
	{
		if (locationEnabled) {
			// Fetched again on each call; stopLocationUpdates later uses this field to remove the
			// listener.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				Criteria criteria = new Criteria();
				// Coarse for the quiet first fix after page load, fine once the page has asked for
				// a refresh.
				if (firstLocationPending) {
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				} else {
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				}
				// Only enabled providers are considered. With none, provider is null, nothing is
				// requested and currentLocation keeps its old value.
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider != null) {
					// A minimum time and distance of zero take every update the provider sends;
					// onLocationChanged stops them after handling one fix.
					locationManager.requestLocationUpdates(provider, 0, 0, this);
					// Gives the bridge a value at once, possibly null or stale, before a fresh fix
					// arrives.
					currentLocation = locationManager.getLastKnownLocation(provider);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (locationEnabled) {
			if (location != null) {
				// In first-fix mode the fix is stored without telling the page, updates stop and
				// the mode ends, so a fix from a later start will update the marker.
				if (firstLocationPending) {
					currentLocation = location;
					stopLocationUpdates();
					firstLocationPending = false;
				} else {
					// With no WebView the fix is dropped and updates keep running.
					if (webView != null) {
						// the easiest and safest method to call Javascript in webView from Java is using
						// javascript:<javascript command>
						if (currentLocation == null) {
							currentLocation = location;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
								}
							});
						} else {
							// Accuracy is a radius in metres, so a smaller value is better. If
							// either fix lacks accuracy, the new one wins outright.
							if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
								// Any gain counts as better: new 9.5 against old 10.2 gives -0.7.
								final boolean isNewLocationAccurate = (location.getAccuracy() - currentLocation.getAccuracy()) < 0;
								if (isNewLocationAccurate) {
									// only update current location if new location has better accuracy
									currentLocation = location;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
										}
									});
								} else {
									// A less accurate fix keeps the old location, but the page is
									// still told to redraw, with false passed to it.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
										}
									});
								}
							} else {
								// prefer new location to old location
								currentLocation = location;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
									}
								});
							}
						}
						// One handled fix per start: updates stop here whichever branch ran.
						stopLocationUpdates();
					}
				}
			}
		}
	}

	/**
	 * Provider status changes and enable or disable events are ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
