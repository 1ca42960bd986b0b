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
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

// WebView map details
//   View: webViewMap
//     Map file: assets/Map35673/map.html

@SuppressWarnings("NullableProblems")
public class Map35673 extends AndromoActivity implements LocationListener {
    // location permissions
    static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // checks whether the parent activity can be reached
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    // refresh menu item
    MenuItem refreshMenuItem;
    // this activity's place in the home's list
    int activityIndex = -1;
    private int pendingRequestCode = -1;
    // JS external interface object name
    static final String JS_EXT_OBJ = "andromomap";
    // map UI
    WebView webView = null;
    // last location
    private volatile Location lastLocation = null;
    // location manager
    private LocationManager locationManager = null;
    // location enabled
    boolean locationEnabled = true;
    boolean awaitingFirstFix = true;
    boolean pageLoading = false;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35673_activity_title);
    }

    @Override
    protected void setContentView() {
        // set the content view
        setContentView (R.layout.map_main);
    }

    //
    // onCreate - Called when the activity is first created.
    //
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        //
        // initialize widgets
        //

        if (activityIndex == -1){
            // -1 marks an unresolved slot, so the lookup runs only while the field still holds
            // that value.
            activityIndex = ActivityIndexResolver.resolve(this);
        }
        setToolbarTitle(R.string.Map35673_activity_title);

        webView = findViewById(R.id.webViewMap);

        if (webView != null) {
            //
            // The Map WebView
            //

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Scripts in the page reach the @JavascriptInterface methods of this object through
            // the name in JS_EXT_OBJ. Renaming the constant changes the name those scripts must
            // use.
            webView.addJavascriptInterface(new JavaScriptInterface(), JS_EXT_OBJ);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // pageLoading records a load in progress for onCreateOptionsMenu. The menu can
                    // be created after onPageStarted has already run, when refreshMenuItem was
                    // still null.
                    pageLoading = true;
                    beginRefreshing();
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // start location
                    awaitingFirstFix = true;

                    pageLoading = false;

                    if (locationEnabled) {

                        // Both fine and coarse permission must be granted. If either is missing,
                        // both are requested together under request code 1.
                        if ((ContextCompat.checkSelfPermission(Map35673.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                || (ContextCompat.checkSelfPermission(Map35673.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            // location permission(s) aren't granted

                            // if a rationale should be shown, display the location permission message
                            // otherwise request the permissions directly
                            if ((ActivityCompat.shouldShowRequestPermissionRationale(Map35673.this, Manifest.permission.ACCESS_FINE_LOCATION))
                                    || (ActivityCompat.shouldShowRequestPermissionRationale(Map35673.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                                String dialogMessageStr = getString(R.string.location_permission_request);
                                // set up a click listener to handle the dialog panel buttons
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // note this requests all location permissions, even if this specific message is for one permission
                                                ActivityCompat.requestPermissions(Map35673.this, locationPermissions, 1);
                                                return;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // When the user declines the rationale, the page's
                                                        // location marker is hidden and no permission
                                                        // request is made.
                                                        Map35673.this.webView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Map35673.this.webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Map35673.this);
                                builder.setMessage(dialogMessageStr).setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                        .setOnCancelListener(dialogCancelListener);

                                android.support.v7.app.AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                ActivityCompat.requestPermissions(Map35673.this, locationPermissions, 1);
                            }
                        } else {
                            startLocationUpdates();
                        }
                    }
                    // set menu refresh item to done
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });

            // The client is set before loading starts, so onPageStarted and onPageFinished fire
            // for this first load.
            webView.loadUrl("file:///android_asset/Map35673/map.html");
        }

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // load ad banner
        AdBannerLoader.load(this, layout);
    }

    /**
     * onConfigurationChanged - Called to let the activity know that the device configuration
     * changed (for example, portrait to landscape orientation).
     */
    @Override
    public void onConfigurationChanged (Configuration config)
    {
        //
        // close the open info window of the map
        //

        super.onConfigurationChanged (config);

        if (webView != null) {
            // On the UI thread runOnUiThread runs the action at once. The page closes its open
            // info window before the new configuration is drawn.
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    //
    // OBJECT FUNCTIONS
    //

    /**
     * JavaScript interface object
     */
    @SuppressWarnings("unused")
    public class JavaScriptInterface {

        /**
         * getLatitude - Gets the current latitude (used for JavaScript).
         *
         * @return the current latitude
         */
        @JavascriptInterface
        public double getLatitude ()
        {
            // 0.0 is returned both when no fix exists and for a real fix on the equator or prime
            // meridian. Scripts tell these apart with isLocationAvailable.
            double ret = 0.0d;

            // Read once: the UI thread may replace or clear it between the check and the use.
            Location location = lastLocation;
            if (locationEnabled && (location != null)) {
                ret = location.getLatitude ();
            }
            return (ret);
        } // end getLatitude

        /**
         * getLongitude - Gets the current longitude (used for JavaScript).
         *
         * @return the current longitude
         */
        @JavascriptInterface
        public double getLongitude ()
        {
            double ret = 0.0d;

            Location location = lastLocation;
            if (locationEnabled && (location != null)) {
                ret = location.getLongitude ();
            }
            return (ret);
        } // end getLongitude

        /**
         * refreshCurrentLocation - Refresh the user's current location.
         */
        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls this on the WebView's bridge thread, so the dialog, the permission
            // request and the location listener are set up on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (locationEnabled)
                    {
                        // Clearing the flag before the permission check means the next
                        // startLocationUpdates, whether from here or from onRequestPermissionsResult, asks
                        // for fine accuracy. Its fix then takes the marker-refresh path instead of being
                        // stored silently.
                        awaitingFirstFix = false;

                        if ((ContextCompat.checkSelfPermission(Map35673.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                || (ContextCompat.checkSelfPermission(Map35673.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            // location permission(s) aren't granted

                            // if a rationale should be shown, display the location permission message
                            // otherwise request the permissions directly
                            if ((ActivityCompat.shouldShowRequestPermissionRationale(Map35673.this, Manifest.permission.ACCESS_FINE_LOCATION))
                                    || (ActivityCompat.shouldShowRequestPermissionRationale(Map35673.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                                String dialogMessageStr = getString(R.string.location_permission_request);
                                // set up a click listener to handle the dialog panel buttons
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // note this requests all location permissions, even if this specific message is for one permission
                                                ActivityCompat.requestPermissions(Map35673.this, locationPermissions, 1);
                                                return;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Methods of this interface are called on a WebView
                                                // background thread, not the UI thread. Every loadUrl call
                                                // from here is posted to the UI thread.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        webView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Map35673.this);
                                builder.setMessage(dialogMessageStr).setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                        .setOnCancelListener(dialogCancelListener);

                                android.support.v7.app.AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                ActivityCompat.requestPermissions(Map35673.this, locationPermissions, 1);
                            }
                            // Updates are not started here. When the user grants the request,
                            // onRequestPermissionsResult starts them.
                            return;
                        }

                        startLocationUpdates();
                    }
                }
            });
        } // end refreshCurrentLocation

        /**
         * stopLocationRequest - Stop the user's location request.
         */
        @JavascriptInterface
        public void stopLocationRequest() {

            if (locationEnabled)
            {
                stopLocationUpdates();
            }

        } // end stopLocationRequest

        /**
         * isLocationAvailable - Checks if location is currently available.
         *
         * @return true if location is available, false otherwise
         */
        @JavascriptInterface
        public boolean isLocationAvailable() {
            boolean ret = false;

            if (locationEnabled && (lastLocation != null)) {
                ret = true;
            }
            return (ret);

        } // end isLocationAvailable

        /**
         * isNavigationAppAvailable - Checks if a navigation app is currently installed.
         *
         * @param destinationLat the destination's latitude
         * @param destinationLon the destination's longitude
         * @return true if a navigation app can handle the destination, false otherwise
         */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double destinationLat, double destinationLon) {
            boolean ret = false;

            if (locationEnabled) {
                // Doubles are joined with Double.toString, which always uses a dot and no
                // grouping. For example, 36.8 and 10.2 give "google.navigation:q=36.8,10.2"; very
                // small values use exponent form, such as 1.0E-5.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + destinationLat + "," + destinationLon));

                final PackageManager packageManager = getPackageManager();
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // MATCH_DEFAULT_ONLY limits the result to activities that accept implicit intents
                // with CATEGORY_DEFAULT, the same kind startActivity resolves.
                if (activities.size() > 0) {
                    ret = true;
                }
            }
            return (ret);

        } // end isNavigationAppAvailable

        /**
         * navigateToLocation - Navigates to the given destination using a Navigation app.
         */
        @JavascriptInterface
        public void navigateToLocation(double destinationLat, double destinationLon) {

            if (locationEnabled) {
                // this loads google.navigation and navigates the user to the destination with lat and lon
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + destinationLat + "," + destinationLon));
                // With no matching activity, startActivity throws ActivityNotFoundException.
                // Scripts check isNavigationAppAvailable with the same coordinates first.
                startActivity(intent);
            }

        } // end navigateToLocation

    } // end JavaScriptInterface class

    // METHODS

    /**
     * beginRefreshing
     * sets refresh item to in progress
     *
     */
    protected final void beginRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    //
    // onStart - Called just before the activity becomes visible to the user.
    //
    @Override
    public void onStart ()
    {
        super.onStart ();

    } // end onStart

    //
    // onStop - Called just before the activity is no longer visible to the user.
    //
    @Override
    public void onStop ()
    {
        super.onStop ();

    } // end onStop

    /**
     * onCreateOptionsMenu - Used to inflate the menu of options.
     */
     @Override
     public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate (R.menu.map_options_menu, menu);

        // get the refresh menu item to be used later
        refreshMenuItem = menu.findItem (R.id.refresh);

        // If the page is still loading when the menu is created, the refresh item is put into its
        // in-progress state here.
        if (pageLoading) {
            beginRefreshing();
        }
        return super.onCreateOptionsMenu (menu);
    }

    /**
     * onOptionsItemSelected - Used with the refresh options menu.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean ret = true;

        // Handle item selection
        switch (item.getItemId ())
        {
            case R.id.refresh:
                // Reloading runs onPageStarted and onPageFinished again, which restarts the
                // permission check and the coarse first-fix request.
                webView.reload();
                break;

            default:
                ret = super.onOptionsItemSelected (item);
                break;
        }

        return (ret);
    }

    //
    // onPause - Activity lifecycle method.
    // Called when the system is about to start resuming a previous activity.
    //
    @Override
    public void onPause ()
    {
        super.onPause ();
        // This runs after super.onPause. In onResume the order is the same: the superclass first,
        // then the WebView.
        invokeWebViewMethod ("onPause");

        // stop location updates
        stopLocationUpdates();

    } // end onPause

    //
    // onDestroy - The final call you receive before your activity is destroyed.
    //
    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
    } // end onDestroy

    //
    // onResume - Activity lifecycle method.
    //
    @Override
    public void onResume ()
    {
        super.onResume ();
        invokeWebViewMethod ("onResume");
    } // end onResume

    /**
     * onBackPressed - Override for back button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    } // end onBackPressed

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // load ad banner
        AdBannerLoader.load(this, layout);
    }

    //
    // PRIVATE METHODS
    //

    /**
     * invokeWebViewMethod
     *
     * Calls a no-argument WebView method by name through reflection.
     *
     * @param methodName
     */
    private void invokeWebViewMethod (String methodName)
    {
        if (webView != null) {
            // The reflection part is wrapped in a try ... catch
            // block in case the method is missing or cannot be called.
            try {
                // getMethod finds only public methods with no parameters. A method that is
                // missing, inaccessible or throws is ignored, so the lifecycle callback continues.
                Method method = WebView.class.getMethod (methodName);
                method.invoke (webView);
            }
            catch (NoSuchMethodException e) {
                // runtime method could not be found
            }
            catch (IllegalAccessException e) {
                // runtime method could not be accessed
            }
            catch (InvocationTargetException e) {
                // runtime method could not be invoked
            }
        }
    }

    /**
     * stopLocationUpdates
     * stops automatic, periodic location updates
     */
    private void stopLocationUpdates() {
        // locationManager is set only by startLocationUpdates. Before the first start there is
        // nothing to remove, and the call is skipped.
        if (locationEnabled && (locationManager != null)) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request code 1 is the only code this class passes to requestPermissions. Any other code
        // belongs to the superclass.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // if request is cancelled, the result arrays are empty.
        boolean permissionGranted = true;

        // An empty result array means the request was cancelled and counts as a denial. Otherwise
        // every entry must be granted, so granting only coarse location still hides the location
        // marker.
        if (grantResults.length > 0) {
            for (int currentGrantResult : grantResults) {
                if (currentGrantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
        } else {
            permissionGranted = false;
        }

        if (permissionGranted) {
            startLocationUpdates();
        } else {
            // The page's hideMyLocation is also the outcome when the rationale dialog is cancelled
            // or its negative button is pressed. Every refusal path leaves the page in the same
            // state.
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:hideMyLocation()");
                }
            });
        }

    }

    /**
     * startLocationUpdates
     * starts automatic, periodic location updates
     */
    final void startLocationUpdates() {
        // assumes permission to the user's location has been granted

        if (locationEnabled) {
            // get the location manager
            locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

            // get location provider
            if (locationManager != null) {
                Criteria criteria = new Criteria();

                // Each page load asks for coarse accuracy. Once refreshCurrentLocation has cleared
                // the flag, or the first fix has arrived, later requests ask for fine accuracy.
                if (awaitingFirstFix) {
                    // a coarse fix is enough for the first location
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly set to true, a null result means no enabled provider meets the
                // criteria. No updates are requested and lastLocation keeps its previous value.
                String provider = this.locationManager.getBestProvider(criteria, true);

                if (provider != null) {
                    // A minimum time and distance of 0 deliver fixes as often as the provider
                    // produces them. Each fix onLocationChanged handles with a non-null webView
                    // ends with stopLocationUpdates, so in practice each request yields one fix.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // This replaces lastLocation even when the provider has no cached fix.
                    // getLastKnownLocation then returns null, and the getters report 0 and
                    // unavailable until a callback arrives.
                    lastLocation = this.locationManager.getLastKnownLocation(provider);
                }
            }
        }

    }

    /**
     * onLocationChanged
     * processes new Location
     */
    @Override
    public void onLocationChanged(Location location) {
        // assumes permission to the user's location has been granted

        if (locationEnabled) {
            if (location != null) {
                // While awaitingFirstFix is set, the first non-null fix is stored with no accuracy
                // comparison and no marker refresh, and updates stop. The page only sees this fix
                // by polling the getters or isLocationAvailable.
                if (awaitingFirstFix) {
                    // this is the first location reported after the page loaded, so accept it regardless of the other values for the Location object

                    // save the recently determined location
                    lastLocation = location;
                    stopLocationUpdates();

                    // first fix received, later requests use fine accuracy
                    awaitingFirstFix = false;
                    return;
                }

                // Without a WebView the fix is dropped, lastLocation keeps its old value and
                // updates keep running.
                if (webView != null) {
                    // a location update has been received, so display the current location marker

                    if (lastLocation == null) {
                        // this is the first location found, so save it

                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                        // accuracy data is available
                        // check which location is more accurate
                        float accuracyDiff = location.getAccuracy() - lastLocation.getAccuracy();

                        if (accuracyDiff < 0) {
                            // the newer location is more accurate, so save it over lastLocation
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            // the last location is more accurate, don't save the new location
                            // don't center the map
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // accuracy data is not available, so use the newer location
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }

                    // stop the location updates because tracking the user's location constantly won't be necessary
                    stopLocationUpdates();
                }

            }
        }
    }

    // the three methods below are required for the LocationListener implementation

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * getHandleCustomWindowColor
     *
     * handleCustomWindowColor is true if activity handles custom window color code
     *
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * isDetailActivity
     *
     * isDetailActivity is true if activity is a detail activity
     *
     */
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * isToolbarEnabled
     *
     * toolbarEnabled is true if activity has toolbar
     *
     */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * getActivityTypeForAnalytics
     *
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Map");
    }

} // end Map35673 class
