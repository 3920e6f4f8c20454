package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mc.util.StaticMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Shared steps of the cloud screens' job tests: user demo (devices 1-5) signed in, the stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
	@Rule
	public StubServerRule server = new StubServerRule();
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void signIn() {
		StaticMember.NORMAL_FLAG = 1;
		StaticMember.userId = 1;
		StaticMember.pushTag = "1";
		StaticMember.isSending = false;
	}

	@After
	public void closeAll() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy(); // unregisters EventBus subscribers
			} catch (RuntimeException ignored) {
			}
		}
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c.setup().get();
	}

	/** Opens the screen that `from` started last, after checking its class. */
	<T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** Home with its devices loaded and laid out. */
	HomeActivity home() {
		final HomeActivity home = start(HomeActivity.class, null);
		StubServerRule.await(() -> text(home, R.id.device_name_text).length() > 0);
		settle();
		return home;
	}

	/** Runs the layout passes and short delays due now. */
	static void settle() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Waits for the toast with the text of string resource id, then forgets the toasts shown. */
	static void awaitToast(int id) {
		awaitToast(string(id));
	}

	/** Waits for the toast, then forgets the toasts shown, so that the next wait needs a new one. */
	static void awaitToast(String text) {
		StubServerRule.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The texts of view `id` in every child of group (pages, rows). */
	static List<String> texts(ViewGroup group, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			out.add(text(group.getChildAt(i), id));
		}
		return out;
	}

	static List<String> pageTexts(HomeActivity home) {
		return texts((ViewGroup) home.findViewById(R.id.viewPager), R.id.seekArcProgress);
	}

	/** The page of Home's pager whose gauge shows text. */
	static View page(HomeActivity home, String text) {
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (text(pager.getChildAt(i), R.id.seekArcProgress).equals(text)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page showing " + text);
	}

	Object device(int deviceId, String key) {
		return server.state().find("devices", "deviceId", deviceId).get(key);
	}

	/** The stored set value of setting setupId of a device. */
	@SuppressWarnings("unchecked")
	String setValue(int deviceId, int setupId) {
		for (Object g : (List<Object>) device(deviceId, "setValueList")) {
			for (Map<String, Object> s : (List<Map<String, Object>>) ((Map<String, Object>) g).get("valueList")) {
				if (((Number) s.get("id")).intValue() == setupId) {
					return String.valueOf(s.get("setValue"));
				}
			}
		}
		return null;
	}

	/** Fires the refresh alarm a command set, checking it is due 10 s after the command. */
	static void fireRefreshAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(am);
		ShadowAlarmManager.ScheduledAlarm alarm = shadow.peekNextScheduledAlarm();
		long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertEquals(10000, delay, 1000);
		shadow.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
	}
}
