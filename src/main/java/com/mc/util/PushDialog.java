/*
 * Shows a notice as an overlay dialog only when the app's package heads the recent task list and,
 * on Android 6.0 and later, overlay permission has been granted; otherwise nothing is shown. Each
 * dialog shown is registered with DialogList. Its ignore-all button therefore closes every tracked
 * dialog, while the confirm button closes only one.
 */
package com.mc.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mc.monitor.R;

import java.util.List;

public class PushDialog {

	/**
	 * Reassigned on each show; the confirm listener reads this field at click time rather than
	 * capturing the dialog it was created with.
	 */
	Dialog dialog;
	Context context;
	Button ignoreAllBtn;
	Button confirmBtn;

	public PushDialog(Context c) {
		this.context = c;
	}

	public void showPushDialog(final String tipStr) {
		if (isAppOnForeground(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))) {
			dialog = new AlertDialog.Builder(context).create();
			// The window type depends on API level: 26 and later use TYPE_APPLICATION_OVERLAY,
			// older releases use TYPE_SYSTEM_ALERT.
			dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 设置窗口类型为重要类型类型（在通知栏下面）
			dialog.show();

			Window window = dialog.getWindow();
			window.setContentView(R.layout.push_dialog);
			TextView tipText = (TextView) window
					.findViewById(R.id.push_detail_text);
			Log.d("tip", tipStr);
			tipText.setText(tipStr);
			ignoreAllBtn = (Button) window.findViewById(R.id.ignore_all_btn);
			confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
			confirmBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			ignoreAllBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					DialogList.getInstance().dismissAllDialog();
				}
			});
			DialogList.getInstance().addDialog(dialog);
		}
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		List<ActivityManager.RecentTaskInfo> appTask = activityManager
				.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);

		if (appTask == null || appTask.isEmpty()) {
			return false;
		}

		// The app counts as foreground when the text of the most recent task's base intent
		// contains the package name. A null or empty task list counts as background.
		return appTask.get(0).baseIntent.toString().contains(packageName);

	}
}
