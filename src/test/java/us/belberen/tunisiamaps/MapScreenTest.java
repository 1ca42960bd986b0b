/*
 * These parameterized Robolectric tests run once per map class and drive the screen's WebView
 * client, its JavaScript bridge named andromomap, the location manager shadow, permission answers,
 * dialogs, the menu and the lifecycle. Every test must call open() first, because it fills the
 * shared fields controller, activity, webView, web and locations. After that, loadPage() fires the
 * page-start and page-finish callbacks that the screen reacts to. Fixes are injected through the
 * shadow and the main looper is idled, and results are read back through the bridge and the last
 * URL loaded into the WebView.
 */
package us.belberen.tunisiamaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** Each job of the four map screens, driven as the WebView, the system and the user drive it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest
{
	/**
	 * The network provider acts as the coarse source, and open() leaves it enabled.
	 */
	private static final String COARSE = LocationManager.NETWORK_PROVIDER;
	/** Set up so that only a fine-accuracy request picks it. */
	private static final String FINE = "fine";
	/**
	 * The screen loads this URL when location is refused or the rationale is dismissed, so tests
	 * compare the last loaded URL with it.
	 */
	private static final String HIDE = "javascript:hideMyLocation()";

	/**
	 * Each row gives the asset folder name, the activity class and its title resource, and {0}
	 * names each run after the folder.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> maps()
	{
		return Arrays.asList(new Object[][] {
				{"Map35667", Map35667.class, R.string.Map35667_activity_title},
				{"Map35670", Map35670.class, R.string.Map35670_activity_title},
				{"Map35673", Map35673.class, R.string.Map35673_activity_title},
				{"Map35674", Map35674.class, R.string.Map35674_activity_title}});
	}

	private final String name;
	/**
	 * The asset page the screen is expected to load, built from the folder name.
	 */
	private final String page;
	private final Class<? extends Activity> mapClass;
	private final int titleId;
	/**
	 * These fields stay null until open() sets them; the helpers below all read them.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private WebView webView;
	private ShadowWebView web;
	private ShadowLocationManager locations;

	public MapScreenTest(String name, Class<? extends Activity> mapClass, int titleId)
	{
		this.name = name;
		// For Map35667 this is the map.html file inside the Map35667 asset folder.
		this.page = "file:///android_asset/" + name + "/map.html";
		this.mapClass = mapClass;
		this.titleId = titleId;
	}

	private void open(boolean granted)
	{
		if (granted)
		{
			// Granted before setup(), so the activity already sees both permissions while it is
			// created and resumed.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		}
		// setup() drives create, start, post-create, resume and visible, so the layout and the
		// options menu exist afterwards.
		controller = Robolectric.buildActivity(mapClass).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webViewMap);
		web = shadowOf(webView);
		locations = shadowOf((LocationManager)activity.getSystemService(Activity.LOCATION_SERVICE));
		Criteria fine = new Criteria();
		fine.setAccuracy(Criteria.ACCURACY_FINE);
		fine.setPowerRequirement(Criteria.POWER_HIGH);
		// GPS is turned off, so only FINE can match a request for fine accuracy; COARSE stays on
		// as the network source.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(COARSE, true);
		locations.setProviderProperties(FINE, new ShadowLocationManager.ProviderProperties(fine));
		locations.setProviderEnabled(FINE, true);
	}

	/**
	 * Plays the two WebViewClient callbacks for the expected page the way a real load would.
	 * Nothing is fetched, so these calls are the whole load.
	 */
	private void loadPage()
	{
		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(webView, page, null);
		client.onPageFinished(webView, page);
	}

	/**
	 * Calls a public method, by name, on the object registered as andromomap, using reflection, so
	 * no compile-time type is needed. The first method with that name wins, so overloads are not
	 * told apart. invoke boxes primitive results, which is why callers compare with boxed values
	 * such as false or 36.8.
	 */
	private Object bridge(String method, Object... args) throws Exception
	{
		Object bridge = web.getJavascriptInterface("andromomap");
		for (Method m : bridge.getClass().getMethods())
		{
			if (m.getName().equals(method))
			{
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Builds a location with the given provider, position and current time and hands it to the
	 * shadow's listeners. An accuracy of 0 or less is never set, so hasAccuracy() stays false; the
	 * last refresh test uses this to feed a fix with no accuracy.
	 */
	private void fix(String provider, double lat, double lng, float accuracy)
	{
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		if (accuracy > 0)
		{
			location.setAccuracy(accuracy);
		}
		location.setTime(System.currentTimeMillis());
		locations.simulateLocation(location);
		// Idling the main looper runs the listener callbacks queued by simulateLocation before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean updating(String provider)
	{
		// True while at least one listener is registered for the provider, that is, while the
		// screen is asking it for updates.
		return !locations.getLocationUpdateListeners(provider).isEmpty();
	}

	/**
	 * Delivers a result for request code 1 covering both location permissions. The results array
	 * may be shorter than the permissions, down to empty.
	 */
	private void answer(int... grantResults)
	{
		activity.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, grantResults);
	}

	/**
	 * Fetches the latest alert dialog and checks that it is showing and carries the location
	 * rationale message before returning it.
	 */
	private AlertDialog rationaleDialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.location_permission_request), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idled after the click so that the dialog's handler messages, and anything they trigger,
		// run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensItsMap()
	{
		open(false);
		assertEquals(activity.getString(titleId), activity.getActionBar().getTitle());
		// No page callbacks have been fired yet, so the last loaded URL is still the initial page.
		assertEquals(page, web.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(web.getJavascriptInterface("andromomap"));
	}

	@Test
	public void pageDefinesTheFunctionsTheActivityCalls() throws Exception
	{
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// Captures the src path of the first script tag that starts with ../. Since map.html sits
		// one folder down, that path is relative to the assets root.
		Matcher script = Pattern.compile("<script src=\"\\.\\./([^\"]+)\"").matcher(read(assets, name + "/map.html"));
		assertTrue(script.find());
		String code = read(assets, script.group(1));
		// The activity loads these functions as javascript: URLs, so the script must declare each
		// one as "function name(".
		for (String function : new String[] {"hideMyLocation", "refreshCurrentLocationMarker", "closeActiveInfoWindow"})
		{
			// The function name is the failure message, so the report names the missing function.
			assertTrue(function, code.contains("function " + function + "("));
		}
	}

	private static String read(AssetManager assets, String path) throws Exception
	{
		try (InputStream in = assets.open(path))
		{
			// The whole asset is read as UTF-8, and try-with-resources closes the stream even when
			// reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void showMyLocationStoresTheFirstCoarseFixSilently() throws Exception
	{
		open(true);
		loadPage();
		// With both permissions granted, the finished page starts updates from the coarse provider
		// only.
		assertTrue(updating(COARSE));
		assertFalse(updating(FINE));
		assertEquals(false, bridge("isLocationAvailable"));

		// A latitude of exactly 0.0 still counts as available, so availability does not rest on a
		// non-zero coordinate.
		fix(COARSE, 0.0, 10.5, 500);
		assertEquals(true, bridge("isLocationAvailable"));
		assertEquals(0.0, bridge("getLatitude"));
		assertEquals(10.5, bridge("getLongitude"));
		// The first fix loads no marker script, so the last URL is still the page.
		assertEquals(page, web.getLastLoadedUrl());
		// The coarse listener is removed after one fix.
		assertFalse(updating(COARSE));
	}

	@Test
	public void askForLocationRequestsBothOrExplainsFirst() throws Exception
	{
		open(false);
		loadPage();
		// With nothing granted and no rationale flag, the finished page requests both permissions
		// at once, with code 1.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);

		// Once a rationale is due for coarse location, the next page load shows the dialog
		// instead, and its positive button sends a new request.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
		loadPage();
		click(rationaleDialog(), DialogInterface.BUTTON_POSITIVE);
		// assertNotSame proves that a second request was recorded rather than the first one seen
		// again.
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

		// Without permission, a refresh shows the same dialog, and its negative button loads HIDE.
		bridge("refreshCurrentLocation");
		click(rationaleDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(HIDE, web.getLastLoadedUrl());

		// The page is reloaded first so the last URL no longer equals HIDE; cancelling the dialog
		// must then load HIDE by itself.
		webView.loadUrl(page);
		loadPage();
		rationaleDialog().cancel();
		// cancel() goes through the dialog's handler, so the looper is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HIDE, web.getLastLoadedUrl());
	}

	@Test
	public void theAnswerStartsUpdatesOnlyWhenAllAreGranted()
	{
		open(false);
		loadPage();
		// An empty results array, as the platform gives when the request is cancelled, counts as
		// refused and loads HIDE.
		answer();
		assertEquals(HIDE, web.getLastLoadedUrl());

		// Resets the last URL so that the next HIDE comes from this answer.
		webView.loadUrl(page);
		// One denial out of two is enough to refuse: HIDE loads again and no updates start.
		answer(PERMISSION_GRANTED, PERMISSION_DENIED);
		assertEquals(HIDE, web.getLastLoadedUrl());
		assertFalse(updating(COARSE));

		// The permissions are granted in the shadow application as well, and only with both grants
		// does the coarse provider get a listener.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		answer(PERMISSION_GRANTED, PERMISSION_GRANTED);
		assertTrue(updating(COARSE));
	}

	@Test
	public void refreshMyLocationAsksFineAndMovesTheMarker() throws Exception
	{
		open(true);
		loadPage();
		// A first coarse fix at 500 m gives the later fine fix something to replace.
		fix(COARSE, 36.0, 10.0, 500);

		bridge("refreshCurrentLocation");
		assertTrue(updating(FINE));
		fix(FINE, 36.8, 10.2, 20);
		// 20 m beats the stored 500 m, so the marker call passes true and the stored latitude
		// moves to 36.8.
		assertEquals("javascript:refreshCurrentLocationMarker(true)", web.getLastLoadedUrl());
		assertEquals(36.8, bridge("getLatitude"));
		// The fine listener is dropped after one fix.
		assertFalse(updating(FINE));

		bridge("refreshCurrentLocation");
		// stopLocationRequest removes a pending fine request before any fix arrives.
		bridge("stopLocationRequest");
		assertFalse(updating(FINE));
	}

	/** A fix replaces the stored one when it is more accurate, even by less than a metre, or when either has no accuracy. */
	@Test
	public void refreshKeepsTheOldFixUnlessTheNewIsMoreAccurate() throws Exception
	{
		open(true);
		loadPage();
		fix(COARSE, 36.0, 10.0, 500);
		bridge("refreshCurrentLocation");
		fix(FINE, 36.8, 10.2, 20);

		bridge("refreshCurrentLocation");
		// 20.4 m is worse than the stored 20 m, so the marker call passes false and the latitude
		// stays 36.8.
		fix(FINE, 36.9, 10.3, 20.4f);
		assertEquals("javascript:refreshCurrentLocationMarker(false)", web.getLastLoadedUrl());
		assertEquals(36.8, bridge("getLatitude"));
		assertFalse(updating(FINE));

		bridge("refreshCurrentLocation");
		// 19.6 m against the stored 20 m, so the new fix wins and the latitude becomes 37.0.
		fix(FINE, 37.0, 10.4, 19.6f);
		assertEquals("javascript:refreshCurrentLocationMarker(true)", web.getLastLoadedUrl());
		assertEquals(37.0, bridge("getLatitude"));

		bridge("refreshCurrentLocation");
		// Reloading resets the last URL, so the next assertion sees only the call made by this
		// fix.
		webView.loadUrl(page);
		// Accuracy 0 gives a fix with no accuracy, and it still replaces the stored 19.6 m fix.
		fix(FINE, 37.1, 10.5, 0);
		assertEquals("javascript:refreshCurrentLocationMarker(true)", web.getLastLoadedUrl());
		assertEquals(37.1, bridge("getLatitude"));
	}

	@Test
	public void navigateOpensTheNavigationAppWhenThereIsOne() throws Exception
	{
		open(false);
		// While no activity resolves the navigation intent, the bridge reports false.
		assertEquals(false, bridge("isNavigationAppAvailable", 36.8, 10.2));

		// The intent the screen is expected to build for 36.8, 10.2. Registering a ResolveInfo for
		// it lets the package manager shadow resolve it.
		Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=36.8,10.2"));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "example.navigation";
		app.activityInfo.name = "example.navigation.Navigate";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, app);
		assertEquals(true, bridge("isNavigationAppAvailable", 36.8, 10.2));

		bridge("navigateToLocation", 36.8, 10.2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// Only the action and the data URI are compared, not the component.
		assertEquals(navigation.getData(), started.getData());
	}

	@Test
	public void refreshItemReloadsAndShowsProgressWhileLoading()
	{
		open(false);
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item starts collapsed and is expanded only while a page loads.
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// Clicking the item reloads the WebView once.
		assertEquals(1, web.getReloadInvocations());

		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(webView, page, null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView, page);
		assertFalse(refresh.isActionViewExpanded());

		// A load is in progress while the menu is rebuilt, so the new refresh item must come up
		// already expanded.
		client.onPageStarted(webView, page, null);
		activity.invalidateOptionsMenu();
		// The looper is idled so that the rebuild requested by invalidateOptionsMenu has run
		// before the menu is read again.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem rebuilt = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(rebuilt.isActionViewExpanded());
		client.onPageFinished(webView, page);
		assertFalse(rebuilt.isActionViewExpanded());
	}

	@Test
	public void rotationClosesTheInfoWindowAndPauseStopsLocation()
	{
		open(true);
		loadPage();
		Configuration rotated = new Configuration(activity.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotating to landscape must load the closeActiveInfoWindow call into the same WebView.
		controller.configurationChange(rotated);
		assertEquals("javascript:closeActiveInfoWindow()", web.getLastLoadedUrl());

		assertTrue(updating(COARSE));
		// Pausing pauses the WebView and removes the coarse listener.
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		assertFalse(updating(COARSE));
		// Resuming resumes the WebView but registers no new coarse listener.
		controller.resume();
		assertTrue(web.wasOnResumeCalled());
		assertFalse(updating(COARSE));
	}
}
