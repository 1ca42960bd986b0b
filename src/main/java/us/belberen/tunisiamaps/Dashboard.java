/*
 * Builds the home list from the class names in the activity_000_classes string array and labels
 * each one with that activity's manifest label, read through the PackageManager. A tap at position
 * n starts the activity named at index n, so the class names and the adapter's labels must stay in
 * the same order.
 */
package us.belberen.tunisiamaps;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home (activity 000): lists the map screens by their labels and opens the one tapped. */
public class Dashboard extends ListActivity
{
	/**
	 * Set in onCreate so that onListItemClick can map a list position back to a class name; index
	 * i matches label i.
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		CharSequence[] labels = new CharSequence[classNames.length];
		PackageManager packageManager = getPackageManager();
		for (int i = 0; i < classNames.length; i++)
		{
			try
			{
				labels[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(packageManager);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A name that the manifest does not declare stops onCreate with this exception,
				// instead of showing an unlabelled row.
				throw new IllegalStateException("Not in the manifest: " + classNames[i], e);
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// This builds an explicit intent from the stored name. The row position indexes classNames
		// directly, so the array order is the list order.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}
}
