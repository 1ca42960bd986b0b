/*
 * Shows a map page from the app's assets in a WebView with JavaScript on, and links it to device
 * location through a bridge object the page reaches as "andromomap". After each page load, and
 * whenever the page calls refreshCurrentLocation, it checks both location permissions and asks for
 * them, through a rationale dialog when the platform suggests one. Once they are granted, it
 * registers this activity as a location listener. Fixes arrive in onLocationChanged, which keeps
 * the better one in lastLocation and tells the page to redraw its marker by loading a
 * "javascript:" URL. The page reads coordinates back through getLatitude and getLongitude, and
 * awaitingFirstFix picks coarse accuracy for the first request after a load and fine accuracy
 * after that.
 */
package us.belberen.tunisiamaps;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35667 extends AndromoActivity implements LocationListener
{
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Map35667_activity_title);
	}
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	protected void setContentView()
	{
		setContentView(R.layout.map_main);
	}
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	int activityIndex = -1;
	protected String getActivityTypeForAnalytics()
	{
		return "Map";
	}
	protected boolean isDetailActivity()
	{
		return false;
	}
	private static AndromoActivity.ParentReachabilityChecker helper = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Both permissions are always requested together with request code 1, the only code
	 * onRequestPermissionsResult handles itself.
	 */
	static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	MenuItem refreshMenuItem;
	private int pendingIndex = -1;
	WebView webView = null;
	/**
	 * Volatile because the bridge methods read it on the WebView's bridge thread while the
	 * location callbacks replace it.
	 */
	private volatile Location lastLocation = null;
	private LocationManager locationManager = null;
	/**
	 * Every location path checks this flag; when false, no permission is asked, no updates start,
	 * and the bridge getters return 0.0 or false.
	 */
	boolean locationEnabled = true;
	/**
	 * Set back to true by every finished page load and cleared by the page's
	 * refreshCurrentLocation call or by the first fix; while true, updates use coarse accuracy and
	 * a fix is stored without being pushed to the page.
	 */
	boolean awaitingFirstFix = true;
	/**
	 * Remembers a load in progress so a menu created mid-load can still show the refresh item as
	 * busy.
	 */
	boolean pageLoading = false;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// -1 means not yet resolved, so the index is looked up only once per instance.
		if (activityIndex == -1)
		{
			activityIndex = ActivityIndexResolver.resolve(this);
		}
		setToolbarTitle(R.string.Map35667_activity_title);
		webView = findViewById(R.id.webViewMap);

		if (webView != null)
		{
			// The map page needs scripts for its own work and for calling the "andromomap" bridge
			// registered below.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
			webView.setWebViewClient(new WebViewClient()
			{
				public final void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					pageLoading = true;
					updateRefreshItem();
				}
				public final void onPageFinished(WebView view, String url)
				{
					// Each load, including one from the refresh item, restarts with a coarse
					// first-fix request, because the page's marker state is new.
					awaitingFirstFix = true;
					pageLoading = false;
					if (locationEnabled)
					{
						// If either permission is missing, both are asked for again.
						if (android.support.v4.content.ContextCompat.checkSelfPermission(Map35667.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
								PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Map35667.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
								PackageManager.PERMISSION_GRANTED)
						{
							// In the rationale dialog, OK requests the permissions, while Cancel
							// or dismissing it hides the location on the page.
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map35667.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
									ActivityCompat.shouldShowRequestPermissionRationale(Map35667.this, Manifest.permission.ACCESS_COARSE_LOCATION))
							{
								String message = getString(R.string.location_permission_request);
								final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
								{
									public final void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map35667.this, locationPermissions, 1);
												return;
											case DialogInterface.BUTTON_NEGATIVE:
												runOnUiThread(new Runnable()
												{
													public final void run()
													{
														webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.hideMyLocation + "()");
													}
												});
												break;
										}
									}
								};
								DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
								{
									public final void onCancel(DialogInterface dialog)
									{
										runOnUiThread(new Runnable()
										{
											public final void run()
											{
												webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.hideMyLocation + "()");
											}
										});
									}
								};
								new android.support.v7.app.AlertDialog.Builder(Map35667.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(
										cancelListener).create().show();
							}
							else
							{
								ActivityCompat.requestPermissions(Map35667.this, locationPermissions, 1);
							}
						}
						else
						{
							startLocationUpdates();
						}
					}

					// Undoes the expandActionView done by updateRefreshItem when the load started.
					if (refreshMenuItem != null)
					{
						MenuItemCompat.collapseActionView(refreshMenuItem);
					}
				}
			});
			// Loading starts here, so the permission and location flow in onPageFinished runs only
			// after the page exists to receive its script calls.
			webView.loadUrl("file:///android_asset/Map35667/map.html");
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, layout);
	}
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (webView != null)
		{
			runOnUiThread(new Runnable()
			{
				public final void run()
				{
					// Closes any open info window on the page for each configuration change
					// delivered to this activity.
					webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.closeActiveInfoWindow + "()");
				}
			});
		}
	}
	/**
	 * An expanded action view on the refresh item marks a page load in progress; onPageFinished
	 * collapses it.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	public void onStart()
	{
		super.onStart();
	}
	public void onStop()
	{
		super.onStop();
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.map_options_menu, menu);
		// refreshMenuItem stays null until the menu exists, so load events before this only set
		// pageLoading, and this check catches up.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				// Reloading fires onPageStarted and onPageFinished again, which resets
				// awaitingFirstFix and reruns the permission check.
				webView.reload();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		// Resume does not restart updates; a new page load or the page's refreshCurrentLocation
		// call does.
		stopLocationUpdates();
	}
	public void onDestroy()
	{
		super.onDestroy();
	}
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
	}
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, layout);
	}
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; a missing
	 * method or a failing call is swallowed, so the lifecycle step is then simply skipped.
	 */
	private void invokeWebViewMethod(String method)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod(method);
				if (m != null)
				{
					m.invoke(webView);
				}
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}
	private void stopLocationUpdates()
	{
		// locationManager is only set once startLocationUpdates has run, so a pause before that
		// removes nothing.
		if (locationEnabled && locationManager != null)
		{
			locationManager.removeUpdates(this);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Granted only when the array is non-empty and every entry is granted: an empty array
			// counts as denied, and [GRANTED, DENIED] gives false and hides the location on the
			// page.
			boolean granted = grantResults.length > 0;
			if (granted) {
				for (int p : grantResults) {
					if (p != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			if (granted) {
				startLocationUpdates();
			}
			else {
				runOnUiThread(new Runnable() {
					public final void run() {
						webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.hideMyLocation + "()");
					}
				});
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Provider status changes are ignored; a disabled provider just stops sending fixes until a
	 * later start picks another.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras)
	{}
	public void onProviderEnabled(String provider)
	{}
	public void onProviderDisabled(String provider)
	{}
	/**
	 * Asks for the best enabled provider that meets the chosen accuracy; if none is enabled,
	 * getBestProvider gives null and nothing starts. Zero time and distance make every fix come
	 * through, and lastLocation is seeded from the provider's last known fix, which may be null.
	 */
	final void startLocationUpdates()
	{
		if (locationEnabled)
		{
			locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			if (locationManager != null)
			{
				Criteria locationCriteria = new Criteria();
				if (awaitingFirstFix)
				{
					locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
				else
				{
					locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				}

				String locationProvider = locationManager.getBestProvider(locationCriteria, true);
				if (locationProvider != null)
				{
					locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
					lastLocation = locationManager.getLastKnownLocation(locationProvider);
				}
			}
		}
	}
	public void onLocationChanged(Location location)
	{
		if (locationEnabled && location != null)
		{
			// The first fix after a page load is only stored and updates stop, so the page gets no
			// refresh call until a later request.
			if (awaitingFirstFix)
			{
				lastLocation = location;
				stopLocationUpdates();
				awaitingFirstFix = false;
			}
			else if (webView != null)
			{
				// With no earlier fix, the new one is taken and the marker is refreshed with true.
				if (lastLocation == null)
				{
					lastLocation = location;
					runOnUiThread(new Runnable()
					{
						public final void run()
						{
							webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.refreshCurrentLocationMarker + "(true)");
						}
					});
				}
				else if (location.hasAccuracy() && lastLocation.hasAccuracy())
				{
					// getAccuracy() is a radius in metres, so smaller is better, by any amount.
					boolean betterAccuracy = (location.getAccuracy() - lastLocation.getAccuracy() < 0);
					// For example, a new fix of 12 m against a stored 30 m gives 12 - 30 = -18, so
					// it replaces the stored fix and sends true. A new 30 m against a stored 12 m
					// keeps the stored fix and sends false.
					if (betterAccuracy)
					{
						lastLocation = location;
						runOnUiThread(new Runnable()
						{
							public final void run()
							{
								webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.refreshCurrentLocationMarker + "(true)");
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public final void run()
							{
								webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.refreshCurrentLocationMarker + "(false)");
							}
						});
					}
				}
				else
				{
					// When either fix lacks an accuracy, the newest fix is taken as it is.
					lastLocation = location;
					runOnUiThread(new Runnable()
					{
						public final void run()
						{
							webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.refreshCurrentLocationMarker + "(true)");
						}
					});
				}

				// Each handled fix ends the request, so one page refresh call yields at most one
				// marker update.
				stopLocationUpdates();
			}
		}
	}

	public class JavaScriptInterface
	{
		/**
		 * Prefixing a function name turns a loadUrl call into a script call on the loaded page, as
		 * in "javascript:hideMyLocation()".
		 */
		private static final String INTERFACE_PREFIX = "javascript:";

		private static final String refreshCurrentLocationMarker = "refreshCurrentLocationMarker";
		private static final String hideMyLocation = "hideMyLocation";
		private static final String closeActiveInfoWindow = "closeActiveInfoWindow";

		@JavascriptInterface
		public double getLatitude()
		{
			// Read once: the UI thread may replace or clear it between the check and the use.
			Location location = lastLocation;
			if (locationEnabled && location != null)
			{
				return location.getLatitude();
			}
			else
			{
				// 0.0 is also a real coordinate, so isLocationAvailable is how the page can tell
				// the two apart.
				return 0.0;
			}
		}
		@JavascriptInterface
		public double getLongitude()
		{
			Location location = lastLocation;
			if (locationEnabled && location != null)
			{
				return location.getLongitude();
			}
			else
			{
				return 0.0;
			}
		}
		@JavascriptInterface
		public void refreshCurrentLocation()
		{
			// The page calls this on the WebView's bridge thread, so the dialog, the permission
			// request and the location listener are set up on the UI thread.
			runOnUiThread(new Runnable()
			{
				public final void run()
				{
					if (locationEnabled)
					{
						// Clearing the flag makes startLocationUpdates ask for fine accuracy and
						// sends the next fix down the marker-refresh path instead of the silent
						// first-fix path.
						awaitingFirstFix = false;

						if (android.support.v4.content.ContextCompat.checkSelfPermission(Map35667.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
								PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Map35667.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
								PackageManager.PERMISSION_GRANTED)
						{
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map35667.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
									ActivityCompat.shouldShowRequestPermissionRationale(Map35667.this, Manifest.permission.ACCESS_COARSE_LOCATION))
							{
								String message = getString(R.string.location_permission_request);
								final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
								{
									public final void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map35667.this, locationPermissions, 1);
												return;
											case DialogInterface.BUTTON_NEGATIVE:
												runOnUiThread(new Runnable()
												{
													public final void run()
													{
														webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.hideMyLocation + "()");
													}
												});
												break;
										}
									}
								};
								DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
								{
									public final void onCancel(DialogInterface dialog)
									{
										runOnUiThread(new Runnable()
										{
											public final void run()
											{
												webView.loadUrl(JavaScriptInterface.INTERFACE_PREFIX + JavaScriptInterface.hideMyLocation + "()");
											}
										});
									}
								};
								new android.support.v7.app.AlertDialog.Builder(Map35667.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(
										cancelListener).create().show();
							}
							else
							{
								ActivityCompat.requestPermissions(Map35667.this, locationPermissions, 1);
							}
						}
						else
						{
							startLocationUpdates();
						}
					}
				}
			});
		}
		@JavascriptInterface
		public void stopLocationRequest()
		{
			if (locationEnabled)
			{
				// Unlike refreshCurrentLocation, this removes updates straight from the bridge
				// thread.
				stopLocationUpdates();
			}
		}
		@JavascriptInterface
		public boolean isLocationAvailable()
		{
			// True once any fix has been stored, whether from the last known location or from a
			// callback.
			if (locationEnabled && lastLocation != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		@JavascriptInterface
		public boolean isNavigationAppAvailable(double lat, double lng)
		{
			if (locationEnabled)
			{
				// The coordinates are joined with String.valueOf, so 36.8 and 10.18 give
				// "google.navigation:q=36.8,10.18"; the result is true when at least one activity
				// resolves that intent under MATCH_DEFAULT_ONLY.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + String.valueOf(lat) + "," + String.valueOf(lng)));
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{ return false; }
		}
		@JavascriptInterface
		public void navigateToLocation(double lat, double lng)
		{
			if (locationEnabled)
			{
				// Builds the same URI as isNavigationAppAvailable and starts it without resolving
				// it first.
				Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + String.valueOf(lat) + "," + String.valueOf(lng)));
				startActivity(navigation);
			}
		}
	}
}
