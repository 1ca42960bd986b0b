// Stand-in for the support library's menu item helper under the member names that the app calls;
// no registry serves them. The refresh item's collapsible action layout is its progress bar.
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
	private g()
	{
	}

	/** Ends the item's progress by collapsing its action view. */
	public static boolean a(MenuItem item)
	{
		return item.collapseActionView();
	}

	/** Starts the item's progress by expanding its action view. */
	public static boolean b(MenuItem item)
	{
		return item.expandActionView();
	}
}
