// Stand-in for the support library's appcompat AlertDialog, which needs its own resources and a
// Theme.AppCompat on the activity; the maps use the platform's theme and action bar. It hands on
// to the platform's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike the support library's AlertDialog, which extends a Dialog subclass, this one only wraps
 * the platform dialog and offers show().
 */
public class AlertDialog
{
	private final android.app.AlertDialog dialog;

	AlertDialog(android.app.AlertDialog dialog)
	{
		this.dialog = dialog;
	}

	public void show()
	{
		dialog.show();
	}

	public static class Builder
	{
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setMessage(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		public AlertDialog create()
		{
			return new AlertDialog(builder.create());
		}
	}
}
