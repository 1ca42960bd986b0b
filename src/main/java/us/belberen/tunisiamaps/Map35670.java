/*
 * Shows a map page bundled in the app's assets inside a WebView and feeds it the device location
 * through a JavaScript bridge named andromomap. Each time the page finishes loading, the activity
 * checks both location permissions and either starts updates, asks for permission (with a
 * rationale dialog when Android suggests one), or tells the page to hide its location marker. The
 * first fix after a load is taken at coarse accuracy and stored without notifying the page; fixes
 * requested later by the page use fine accuracy and tell the page whether to redraw its marker.
 * The location callbacks and the bridge share lastLocation, and updates are stopped after a
 * handled fix and on pause.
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
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35670 extends AndromoActivity implements LocationListener {
    /**
     * Holds -1 until onCreate resolves the index, so a value set before onCreate is kept.
     */
    int activityIndex = -1;
    private int pendingRequest = -1;

    WebView webView = null;
    /**
     * Written on the main thread by startLocationUpdates and onLocationChanged, and read by the
     * bridge methods on the WebView's own thread. It is volatile so those reads see the latest
     * reference.
     */
    private volatile Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Checked by every location path: the permission flow, start and stop of updates, the
     * callbacks and each bridge method.
     */
    boolean locationEnabled = true;
    /**
     * Set to true after every page load. While true, startLocationUpdates asks for a coarse
     * provider and onLocationChanged stores the fix silently and stops. refreshCurrentLocation
     * clears it so later fixes are fine-grained and reported to the page.
     */
    boolean firstFix = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu created during a load can still
     * show the refresh spinner.
     */
    boolean pageLoading = false;
    /**
     * Stays null until onCreateOptionsMenu runs; every use is null-checked because page callbacks
     * can fire before the menu exists.
     */
    MenuItem refreshItem;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the one shared checker, passing this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity uses the same checker.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35670_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the index only once, keeping any value already assigned.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityIndexResolver.resolve(this);
        }

        setToolbarTitle(R.string.Map35670_activity_title);

        // All WebView setup is skipped if the layout has no view with this id, and later callers
        // check for null too.
        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page calls the public annotated methods of JavaScriptInterface through the
            // global object named andromomap.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient() {
                                         @Override
                                         public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                             pageLoading = true;
                                             setRefreshLoading();
                                         }

                                         @Override
                                         public void onPageFinished(WebView view, String url) {
                                             // Resetting firstFix on every finished load,
                                             // including reloads from the refresh item, makes the
                                             // first fix after each load coarse and silent.
                                             firstFix = true;
                                             pageLoading = false;

                                             // Both the fine and the coarse permission must be
                                             // granted; if either is missing, the
                                             // rationale-or-request branch runs.
                                             if (locationEnabled) {
                                                 // Check permission
                                                 if (android.support.v4.content.ContextCompat.checkSelfPermission(Map35670.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                         || android.support.v4.content.ContextCompat.checkSelfPermission(Map35670.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                     // Should we show an explanation?
                                                     if (ActivityCompat.shouldShowRequestPermissionRationale(Map35670.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                                             || ActivityCompat.shouldShowRequestPermissionRationale(Map35670.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                                         // Show an explanation to the user before requesting the permission again.
                                                         String location_permission_request = getString(R.string.location_permission_request);
                                                         // OK asks again with request code 1, whose answer
                                                         // arrives in onRequestPermissionsResult. Cancel
                                                         // hides the marker on the page.
                                                         DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                 switch (which) {
                                                                     case DialogInterface.BUTTON_POSITIVE:
                                                                         ActivityCompat.requestPermissions(Map35670.this, permissions, 1);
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
                                                         // Dismissing the dialog with back or a tap outside
                                                         // counts as declining, so the marker is hidden as
                                                         // well.
                                                         DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                                                             @Override
                                                             public void onCancel(DialogInterface dialog) {
                                                                 runOnUiThread(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         webView.loadUrl("javascript:hideMyLocation()");
                                                                     }
                                                                 });
                                                             }
                                                         };
                                                         new android.support.v7.app.AlertDialog.Builder(Map35670.this).setMessage(location_permission_request)
                                                                 .setPositiveButton(android.R.string.ok, dialogClickListener)
                                                                 .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                                                 .setOnCancelListener(dialogOnCancelListener)
                                                                 .create().show();
                                                     } else {
                                                         // Request the permission.
                                                         ActivityCompat.requestPermissions(Map35670.this, permissions, 1);
                                                     }
                                                 } else {
                                                     // Permission has already been granted
                                                     startLocationUpdates();
                                                 }
                                             }

                                             // Collapsing the refresh item's action view ends the
                                             // spinner that setRefreshLoading started.
                                             if (refreshItem != null) {
                                                 MenuItemCompat.collapseActionView(refreshItem);
                                             }
                                         }
                                     }
            );

            // Loading the local page triggers onPageStarted and then onPageFinished, which starts
            // the permission and location flow.
            webView.loadUrl("file:///android_asset/Map35670/map.html");
        }

        // Puts an ad banner into the content ad layout, and onDelayedAdLoad does the same again
        // later.
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // Tells the page to close its open info window after a configuration change such as
            // rotation.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator. Before the menu exists this
     * does nothing, and onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void setRefreshLoading() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu was inflated, so the loading state is
        // applied here.
        if (pageLoading) {
            setRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading runs onPageStarted and onPageFinished again, which resets firstFix and
                // re-checks permissions.
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and releases the location listener so no fixes arrive while the
        // activity is hidden. Updates are not restarted on resume; a new load or a page request
        // restarts them.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView through the same reflective call used on pause.
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. Any reflection failure
     * is swallowed, so an unknown name does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            // invoke any web view method if method name signature have no argument
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null)
                    method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * locationManager stays null until startLocationUpdates has run, so stopping before that does
     * nothing.
     */
    private void stopLocationUpdates() {
        if (locationEnabled) {
            if (locationManager != null)
                locationManager.removeUpdates(this);
        }
    }

    /**
     * Provider changes are ignored; a provider is chosen only when updates start.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Ignored; a newly enabled provider is only considered at the next startLocationUpdates call.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Status changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Fine and coarse location are always requested together, with request code 1.
     */
    static String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the only request code this activity uses; other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = false;
                // An interrupted request returns empty arrays and is treated as a denial.
                if (grantResults.length > 0) {
                    granted = true;
                    // Any single denial fails the whole request; for example [GRANTED, DENIED]
                    // leads to hideMyLocation on the page.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            // One of permissions not granted
                            granted = false;
                            break;
                        }
                    }
                }
                if (granted) {
                    // Permission was granted
                    startLocationUpdates();
                } else {
                    // Permission denied, hide the location marker
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Fetches the LocationManager and picks the best enabled provider for the requested accuracy.
     * It then registers this listener for every change (0 ms, 0 m) and seeds lastLocation with
     * that provider's last known fix, which may be null. If no provider is enabled, nothing is
     * registered and lastLocation keeps its old value.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            // register for location updates
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // The first fix after a page load accepts a coarse provider; fixes requested by
                // the page ask for a fine one.
                if (firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // Seeding right after registering gives the bridge a position to read before
                    // the first callback arrives.
                    lastLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled) {
            if (location != null) {
                // The first fix is stored and updates stop, but the page is not called. It can
                // read the position through getLatitude and getLongitude.
                if (firstFix) {
                    lastLocation = location;
                    stopLocationUpdates();
                    firstFix = false;
                    return;
                } else if (webView != null) {
                    // With no earlier fix, the new one is always taken and the marker is redrawn.
                    if (lastLocation == null) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                        // Compare accuracy of two fixes
                        float accuracyDifference = location.getAccuracy() - lastLocation.getAccuracy();
                        // Accuracy is a radius in metres, so smaller is better. New 12 m against
                        // old 30 m gives -18, so the new fix replaces the old and the page gets
                        // true. New 30 m against old 12 m gives 18, so the old fix is kept and the
                        // page gets false. Equal accuracy also keeps the old fix.
                        if (accuracyDifference < 0) {
                            // New location is more accurate than the last one
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            // New location is not more accurate than the last one
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // When either fix lacks an accuracy value, the newest fix wins.
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }
                    // Each page request yields one handled fix; refreshCurrentLocation must be
                    // called again for another. With no WebView, this branch is skipped and
                    // updates keep running.
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Bridge exposed to the page. WebView calls these methods on its own background thread, not
     * the UI thread, so they read shared fields once or post work to the UI thread.
     */
    public class JavaScriptInterface {
        @android.webkit.JavascriptInterface
        public double getLatitude() {
            // Returns 0 when there is no fix or location is off. Because 0 is also a valid
            // coordinate, the page should call isLocationAvailable first.
            double latitude = 0;
            // Read once: the UI thread may replace or clear it between the check and the use.
            Location location = lastLocation;
            if (locationEnabled) {
                if (location != null)
                    latitude = location.getLatitude();
            }
            return latitude;
        }

        @android.webkit.JavascriptInterface
        public double getLongitude() {
            double longitude = 0;
            // Reads the shared field once for the same reason as in getLatitude.
            Location location = lastLocation;
            if (locationEnabled) {
                if (location != null)
                    longitude = location.getLongitude();
            }
            return longitude;
        }

        @android.webkit.JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls this on the WebView's bridge thread, so the dialog, the permission
            // request and the location listener are set up on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (locationEnabled) {
                        // Clearing firstFix makes startLocationUpdates ask for a fine provider and
                        // lets onLocationChanged report the fix to the page.
                        firstFix = false;
                        // Check permission
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(Map35670.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || android.support.v4.content.ContextCompat.checkSelfPermission(Map35670.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35670.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Map35670.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                // Show an explanation to the user before requesting the permission again.
                                String location_permission_request = getString(R.string.location_permission_request);
                                // OK asks again with request code 1; Cancel hides the marker, as
                                // in the page-load flow.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map35670.this, permissions, 1);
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
                                // Dismissing the dialog counts as declining, so the marker is
                                // hidden.
                                DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(Map35670.this).setMessage(location_permission_request)
                                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                        .setOnCancelListener(dialogOnCancelListener)
                                        .create().show();
                            } else {
                                // Request the permission.
                                ActivityCompat.requestPermissions(Map35670.this, permissions, 1);
                            }
                        } else {
                            // Permission has already been granted
                            startLocationUpdates();
                        }
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void stopLocationRequest() {
            // Lets the page stop a pending location request before any fix arrives.
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isLocationAvailable() {
            boolean available = false;
            if (locationEnabled) {
                // Reports whether any fix has been stored, whether seeded from a last known
                // location or received in a callback.
                if (lastLocation != null)
                    available = true;
            }
            return available;
        }

        @android.webkit.JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            boolean available = false;
            if (locationEnabled) {
                // Builds a navigation URI from the two doubles; for example 36.8 and 10.18 give
                // google.navigation:q=36.8,10.18. The result is true when at least one activity
                // can handle it as a default action.
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                available = list.size() > 0;
            }
            return available;
        }

        @android.webkit.JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Uses the same URI as isNavigationAppAvailable. startActivity throws if no
                // activity handles it, so the page should check availability first.
                startActivity(intent);
            }
        }
    }
}
