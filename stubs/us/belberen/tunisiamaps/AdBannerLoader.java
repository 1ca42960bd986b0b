// Stand-in for the ad service: there is no ad network here, so no banner is filled and the ad
// slot is hidden.
package us.belberen.tunisiamaps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdBannerLoader
{
	private AdBannerLoader()
	{
	}

	static void load(Activity activity, LinearLayout layout)
	{
		if (layout != null)
		{
			layout.setVisibility(View.GONE);
		}
	}
}
