// Stand-in for the support library's AlertDialog under the member names that the app calls;
// no registry serves them. It hands on to the platform's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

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

		/** Sets the message. */
		public Builder b(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		/** Sets the positive button. */
		public Builder a(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		/** Sets the negative button. */
		public Builder b(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		/** Sets what a dismissal by back or outside touch calls. */
		public Builder a(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog c()
		{
			return new AlertDialog(builder.create());
		}
	}
}
