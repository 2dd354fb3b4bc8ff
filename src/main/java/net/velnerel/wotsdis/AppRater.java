/*
 * Counts launches in the "apprater" preferences and, once enough launches and days have passed,
 * shows a three-button dialog asking for a rating. app_launched must be called on every launch: it
 * records the first-launch time and the count, commits them, then calls showRateDialog. The
 * dialog's buttons write the stop flag through that same editor.
 */
package net.velnerel.wotsdis;

import net.velnerel.wotsdis.florida_en.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Asks for a rating once the app has been launched LaunchesUntilPrompt times and
 * DaysUntilPrompt days have passed since the first launch.
 */
class AppRater {

	private final static int DaysUntilPrompt = 3;
	private final static int LaunchesUntilPrompt = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		// Once the rate or no-thanks button has set this flag, launches are no longer counted and
		// the dialog never returns.
		if (prefs.getBoolean("dontshowagain", false))
			return;
		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is stored yet, so the current time becomes the start of the
		// waiting period.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// Committed before the dialog, so the count survives even if the dialog is never answered.
		editor.commit();
		// Both conditions must hold: with the values here, the seventh launch at the earliest, and
		// no sooner than 3 × 86,400,000 ms after the first launch. The long literal keeps the
		// product from overflowing int. After "later" the count only grows, so every following
		// launch shows the dialog again.
		if (launchCount >= LaunchesUntilPrompt
				&& System.currentTimeMillis() >= firstLaunch + DaysUntilPrompt * 24L * 60 * 60 * 1000)
			showRateDialog(context, editor);
	}

	/**
	 * Rating opens the store page; "no thanks" stops the prompts; "later" asks again after the
	 * next launch that meets the counts.
	 */
	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		String appName = context.getString(R.string.app_name);
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(context.getString(R.string.rate, appName));
		dlg.setMessage(context.getString(R.string.rateText, appName));
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.rate, appName), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is committed before review() runs, so it is stored whatever review()
				// then does.
				editor.putBoolean("dontshowagain", true).commit();
				WotsDisTabActivity.singleton.review();
				dialog.dismiss();
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.remindMeLater), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores nothing, so the counts stay met.
				dialog.dismiss();
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.noThanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("dontshowagain", true).commit();
				dialog.dismiss();
			}
		});
		dlg.show();
	}
}
