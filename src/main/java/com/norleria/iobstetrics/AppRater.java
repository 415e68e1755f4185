/*
 * Decides at each launch whether to show a rate-the-app dialog, keeping all its state in a private
 * "apprater" preferences file. notifyAppLauched records the first-launch time and counts launches.
 * From the eighth launch on, once the first-prompt and remind delays have passed, or at once when
 * forced, showRateDialog offers rate, later or no. Rate and no set an opt-out flag that makes
 * later calls return at once, later stamps the remind time, and reset clears every key.
 */
package com.norleria.iobstetrics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

	/**
	 * With 0, the first-launch wait never holds anything back, so the launch count and the remind
	 * gap decide.
	 */
	private final static int DAYS_UNTIL_FIRST_PROMPT = 0;
	private final static int DAYS_UNTIL_NEXT_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_FIRST_PROMPT = 8;

	public static void notifyAppLauched(final Context mContext) {
		notifyAppLauched(mContext, false);
	}

	public static void notifyAppLauched(final Context mContext, boolean forceShow) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Checked before counting, so after an opt-out the launches are no longer counted.
		if (prefs.getBoolean("dontshowagain", false)) { return ; }

		SharedPreferences.Editor editor = prefs.edit();

		// Record first launch time
		Long firstLaunch = prefs.getLong("firstlaunch", 0);
		// A stored 0, or no value at all, means the first launch has not been recorded yet.
		if ( firstLaunch == 0 ) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("firstlaunch", firstLaunch);
		}

		// Increment launch counter
		Long lastRemind = prefs.getLong("lastremind", 0);
		// lastRemind reads as 0 until "later" is chosen, so the first eligible prompt always
		// passes the remind check.
		Long launchCount = prefs.getLong("launchcount", 0) + 1;
		editor.putLong("launchcount", launchCount);
		// commit writes synchronously, so the new count is saved before any dialog appears.
		editor.commit();

		// Wait at least n days before opening
		if (forceShow) {
			showRateDialog(mContext, prefs);
		}
		else if (launchCount >= LAUNCHES_UNTIL_FIRST_PROMPT) {
			// The products are computed in int: 0 for the first wait, and 3*24*60*60*1000 =
			// 259,200,000 ms for the remind gap. For example, on the 8th launch with no reminder
			// yet the dialog shows; after "later" at time T it shows again on a launch at T +
			// 259,200,000 or after.
			if (System.currentTimeMillis() >= firstLaunch + (DAYS_UNTIL_FIRST_PROMPT * 24 * 60 * 60 * 1000)) {
				if (System.currentTimeMillis() >= lastRemind + (DAYS_UNTIL_NEXT_PROMPT * 24 * 60 * 60 * 1000)) {
					showRateDialog(mContext, prefs);
				}
			}
		}
	}

	private static void showRateDialog(final Context mContext, final SharedPreferences prefs) {
		final String appName = mContext.getString(R.string.app_name);
		final String packageName = mContext.getPackageName();
		// Not cancelable, so the dialog closes only through a button that records a choice.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
		.setTitle(appName)
		.setMessage(mContext.getString(R.string.rate_message))
		.setCancelable(false)
		.setPositiveButton(mContext.getString(R.string.rate_opt_rate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+packageName));
				mContext.startActivity(intent);

				dialog.dismiss();
			}
		})
		.setNeutralButton(mContext.getString(R.string.rate_opt_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the remind time changes; the launch count keeps growing, so the next prompt
				// waits only for the 3-day gap.
				prefs.edit().putLong("lastremind", System.currentTimeMillis()).commit();

				dialog.dismiss();
			}
		})
		.setNegativeButton(mContext.getString(R.string.rate_opt_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public static void reset(final Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Removes every key, opt-out flag included, so counting restarts from the first launch.
		prefs.edit().clear().commit();
	}
}
