/*
 * Looks up the activity's own class name in the array from its getParentClassNamesArray and
 * returns its index.
 */
package us.belberen.tunisiamaps;

import java.util.Arrays;

/** Finds an activity's position in the home's list, -1 when the home does not list it. */
final class ActivityIndexResolver
{
	private ActivityIndexResolver()
	{
	}

	static int resolve(AndromoActivity activity)
	{
		// indexOf compares with equals, so a duplicated name gives its first position and an
		// absent name gives -1.
		return Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getName());
	}
}
