/*
 * Stand-in for the JPush Android SDK (not served by any registry). There is no push server here:
 * init and the lifecycle calls do nothing, and setTags answers code 0 (success) on the main thread.
 * Messages reach the app as the SDK delivers them: as broadcasts with the action and extras named below.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {

	/** A custom message has arrived; the receiver is declared with this action. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** Extras of a custom message: its text, its title and its id (a number as a String). */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	public static void init(Context context) {
	}

	public static void setTags(Context context, final Set<String> tags, final TagAliasCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, null, tags);
			}
		});
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
