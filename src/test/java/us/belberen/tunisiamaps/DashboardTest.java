/*
 * Builds the home under Robolectric and checks that it shows four rows, with the second labelled
 * by Map35670's title. It then taps the third row, confirms that the started intent names
 * Map35673, builds that map from the same intent and checks that its action bar shows Up.
 */
package us.belberen.tunisiamaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	@Test
	public void listsTheFourMapsAndOpensTheTappedOneWithUp()
	{
		Dashboard home = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = home.findViewById(android.R.id.list);
		assertEquals(4, list.getCount());
		assertEquals(home.getString(R.string.Map35670_activity_title), list.getItemAtPosition(1).toString());

		// Position 2 is zero-based, so this taps the third entry of activity_000_classes.
		shadowOf(list).performItemClick(2);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Map35673.class.getName(), opened.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(Map35673.class, opened).setup().get();
		// DISPLAY_HOME_AS_UP is one bit of the display options mask, so it is tested with a
		// bitwise AND.
		assertTrue((map.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}
}
