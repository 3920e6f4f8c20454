/*
 * Drives the four-tab MainActivity console and DeviceDetailActivity against the in-memory state of
 * StubServerRule. Each job clicks, drags or types, waits with StubServerRule.await until the
 * asynchronous reply reaches the screen or a toast, and then reads server.state() to see what the
 * command stored. Static session fields and the fake running task are set before each test because
 * the screens read them when they start. Reads and writes of the server state are made while
 * holding the state object's monitor. Commands lock buttons for 5 s, so a test calls afterLock
 * before it presses another command button.
 */
package com.mc.monitor;

import static com.mc.monitor.CloudTestBase.awaitToast;
import static com.mc.monitor.CloudTestBase.string;
import static com.mc.monitor.CloudTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mc.monitor.fragment.DeviceFragment;
import com.mc.monitor.fragment.RemoteFragment;
import com.mc.monitor.fragment.UserFragment;
import com.mc.util.StaticMember;
import com.mc.utils.Dialog.OkCancelDialog;
import com.mc.utils.Dialog.SingleButtonDialog;
import com.mc.utils.Pullrefresh.PullToRefreshExpandableListView;
import com.mc.utils.Pullrefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The four-tab console (MainActivity) and the legacy device screen, on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ConsoleJobsTest {
	/**
	 * Supplies the state maps (devices, projects, monitors, version) that the tests read back and
	 * change.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();
	/**
	 * Assigned only by open(); pullList, list and row depend on it.
	 */
	private MainActivity main;

	/**
	 * Static session fields persist between tests in the same process, so every test resets them
	 * before any activity is built.
	 */
	@Before
	public void loggedIn() {
		StaticMember.NORMAL_FLAG = 1;
		StaticMember.userId = 1;
		StaticMember.userName = "demo";
		// Clears entries that earlier tests' commands may have left in this static list.
		StaticMember.disableList.clear();
		// The console opens on the remote tab, which tabsAndBack asserts first.
		MainActivity.setTab(0);
		ConsoleJobsTest.mainOnTop();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
	}

	// ------------------------------------------------------------------ helpers

	/** The phone reports the console as its running task (WifiFragment asks). */
	static void mainOnTop() {
		// A single running task whose top activity is MainActivity is registered, so a
		// running-tasks query on the shadow ActivityManager reports the console.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * setup() takes the activity through create, start and resume, then the method waits for the
	 * first page of three rows.
	 */
	private MainActivity open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServerRule.await(() -> list().getCount() == 3);
		return main;
	}

	private PullToRefreshListView pullList() {
		return (PullToRefreshListView) main.findViewById(R.id.device_list_view);
	}

	/**
	 * The adapter rows are counted on the inner ListView, not on the pull-to-refresh wrapper.
	 */
	private ListView list() {
		return pullList().getRefreshableView();
	}

	/** Row of the remote list at position (the list shows them all on this tall screen). */
	private View row(int position) {
		// Child index equals adapter position only when every row is laid out, which the tall
		// screen qualifier allows; the wait ensures this before indexing.
		StubServerRule.await(() -> list().getChildCount() == list().getCount());
		return list().getChildAt(position);
	}

	/** A finger drag of dy pixels from the middle of v. */
	static void pull(View v, float dy) {
		// All events share downTime t, and each move is stamped 10 ms after the previous one.
		long t = SystemClock.uptimeMillis();
		// The touch starts at the vertical middle of the view, 10 px from its left edge.
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Ten moves of dy/10 each. For dy -600, each move goes 60 px up, ending 600 px above the
		// start, which loads the next page; a positive dy drags down and refreshes.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y + dy * i / 10, 0));
		// The finger lifts at t+120, at the final position of the drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y + dy, 0));
	}

	/**
	 * Returns the live setting entry whose id matches the device's own "id" field, searching every
	 * group, so that put() changes what the server holds. Returns null when no entry matches.
	 */
	private Map<String, Object> setup(int deviceId) {
		synchronized (server.state()) {
			Map<String, Object> d = server.state().find("devices", "deviceId", deviceId);
			// Each group in setValueList carries its settings in valueList.
			for (Map<String, Object> g : items(d.get("setValueList")))
				for (Map<String, Object> s : items(g.get("valueList")))
					if (s.get("id").toString().equals(d.get("id").toString())) return s;
			return null;
		}
	}

	/**
	 * Reads one field of the device entry while holding the same monitor used for the other state
	 * accesses.
	 */
	private Object device(int deviceId, String key) {
		synchronized (server.state()) {
			return server.state().find("devices", "deviceId", deviceId).get(key);
		}
	}

	/**
	 * Unchecked cast: a value of another shape fails only when its elements are used.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> items(Object o) {
		return (List<Map<String, Object>>) o;
	}

	/**
	 * The most recently shown dialog, as tracked by Robolectric.
	 */
	static Dialog lastDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Lets the 5 s button lock after a command run out. */
	static void afterLock() {
		// Runs main-looper tasks due within the next 6 s, which is past the 5 s lock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void tabsAndBack() {
		// Opens on the remote tab, as set by setTab(0).
		open();
		assertTrue(RemoteFragment.instance.isVisible());
		main.findViewById(R.id.bottom_device_page).performClick();
		StubServerRule.await(() -> DeviceFragment.instance.isVisible() && !RemoteFragment.instance.isVisible());
		main.findViewById(R.id.bottom_user_page).performClick();
		StubServerRule.await(() -> UserFragment.instance.isVisible() && !DeviceFragment.instance.isVisible());

		// The first back press returns from the user tab to the remote tab.
		main.onBackPressed();
		StubServerRule.await(() -> RemoteFragment.instance.isVisible() && !UserFragment.instance.isVisible());
		// On the remote tab, one back press only shows the exit toast; a second press straight
		// after it moves the task to the back.
		main.onBackPressed();
		assertEquals(string(R.string.exit_text), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void remoteListPagingSearchAndCommands() {
		// Cleared before open so the list loads device 3 with no mode selected.
		setup(3).put("setValue", ""); // device 3's mode set value is left empty
		open();
		assertEquals("1号冷库", text(row(0), R.id.device_list_item_name));
		// Dragging up 600 px loads the second page, taking the list from 3 to 5 rows.
		pull(pullList(), -600);
		StubServerRule.await(() -> list().getCount() == 5);

		((EditText) main.findViewById(R.id.search_edit)).setText("冷");
		// Runs the search; two of the user's devices match the text.
		main.findViewById(R.id.title_top_right).performClick();
		StubServerRule.await(() -> list().getCount() == 2);
		// Clears the search field and reloads the first page of three.
		main.findViewById(R.id.title_top_left).performClick();
		StubServerRule.await(() -> list().getCount() == 3);
		assertEquals("", ((EditText) main.findViewById(R.id.search_edit)).getText().toString());

		// device 1: single value -18 (step 1), up sends -17
		row(0).findViewById(R.id.device_list_item_digit_up_btn).performClick();
		// The success toast signals the reply; the stored value is then -18 + 1 = -17.
		awaitToast(string(R.string.setup_success_text));
		assertEquals("-17", setup(1).get("setValue"));
		// The row's current setting is shown as a double with the unit.
		StubServerRule.await(() -> text(row(0), R.id.device_list_item_current_digit).equals("-17.0℃"));

		// device 2: range 40~55, dialog sends "42.0,50.0"
		row(1).findViewById(R.id.device_list_item_set_value_btn).performClick();
		// The range dialog that the set-value button just opened.
		Dialog range = lastDialog();
		((EditText) range.findViewById(R.id.set_lowest_value_edit)).setText("42");
		((EditText) range.findViewById(R.id.set_highest_value_edit)).setText("50");
		// Forgets earlier toasts so that the awaited toast must come from this confirm.
		ShadowToast.reset();
		range.findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		// The two bounds are stored joined by "~".
		assertEquals("42~50", setup(2).get("setValue"));

		// device 3: mode 制热, choose 通风 (2)
		row(2).findViewById(R.id.device_list_item_set_value_btn).performClick();
		Dialog mode = lastDialog();
		RadioGroup group = (RadioGroup) mode.findViewById(R.id.set_mode_radio_group);
		// With the set value empty, no mode button starts checked.
		assertEquals(-1, group.getCheckedRadioButtonId());
		((RadioButton) group.getChildAt(2)).performClick();
		ShadowToast.reset();
		mode.findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		// The chosen button at index 2 is stored as the setting's text.
		assertEquals("通风", setup(3).get("setValueText"));

		// device 3 is stopped: the on/off dialog offers start and sends "on"
		afterLock();
		// Row 0's button is enabled again even though the list was rebuilt while the lock was
		// running.
		assertTrue(row(0).findViewById(R.id.device_list_item_digit_up_btn).isEnabled()); // rebuilt while locked
		row(2).findViewById(R.id.device_list_item_start_btn).performClick();
		Dialog onOff = lastDialog();
		// Device 3 is stopped, so the dialog offers start.
		assertEquals(string(R.string.start_on_text), text(onOff.getWindow().getDecorView(), R.id.start_value_text));
		ShadowToast.reset();
		onOff.findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		// Starting the device sets sysStatusValue to 1.
		assertEquals(1, ((Number) device(3, "sysStatusValue")).intValue());

		// a search that finds nothing empties the list, and row 2's lock runs out on it
		((EditText) main.findViewById(R.id.search_edit)).setText("无此设备");
		// A search with no match shows the no-data toast and leaves zero rows.
		main.findViewById(R.id.title_top_right).performClick();
		awaitToast(string(R.string.no_data_text));
		assertEquals(0, list().getCount());
		// Row 2's lock runs out while the list is empty; after the reload its start button is
		// enabled.
		afterLock();
		main.findViewById(R.id.title_top_left).performClick();
		StubServerRule.await(() -> list().getCount() == 3);
		assertTrue(row(2).findViewById(R.id.device_list_item_start_btn).isEnabled());

		// Clicking a row may start more than one activity, so the loop skips intents until it
		// reaches the detail screen.
		row(0).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		while (started != null && !DeviceDetailActivity.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		// The row passes its device id as the deviceId extra.
		assertEquals(1, started.getIntExtra("deviceId", 0));
	}

	@Test
	public void deviceDetailShowsAndSends() {
		// The device id arrives as the only extra.
		DeviceDetailActivity a = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceId", 1)).setup().get();
		// The name appears only after the asynchronous load completes.
		StubServerRule.await(() -> text(a.getWindow().getDecorView(), R.id.device_list_item_name).equals("1号冷库"));
		View root = a.getWindow().getDecorView();
		// The reading keeps its decimal; the current setting is shown as the server gave it, -18.
		assertEquals("-18.5℃", text(root, R.id.device_list_item_digit));
		assertEquals("-18℃", text(root, R.id.device_list_item_current_digit));
		ExpandableListView detail = (ExpandableListView) root.findViewById(R.id.device_detail_expandableListView);
		// The detail list has two groups, and the first group holds three items.
		assertEquals(2, detail.getExpandableListAdapter().getGroupCount());
		assertEquals(3, detail.getExpandableListAdapter().getChildrenCount(0));
		ExpandableListView settings = (ExpandableListView) root.findViewById(R.id.device_setting_detail_expandableListView);
		assertTrue(settings.getExpandableListAdapter().getGroupCount() > 0);

		// Step 1 down from -18 sends -19.
		root.findViewById(R.id.device_list_item_digit_down_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		assertEquals("-19", setup(1).get("setValue"));
		// After the change, the label shows the new value formatted as a double.
		assertEquals("-19.0℃", text(root, R.id.device_list_item_current_digit)); // the label shows the new value

		afterLock();
		// Device 1 is running, so this toggle stops it and sysStatusValue becomes 0.
		root.findViewById(R.id.device_list_item_start_btn).performClick();
		ShadowToast.reset();
		lastDialog().findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		assertEquals(0, ((Number) device(1, "sysStatusValue")).intValue());
		// the next toggle offers start again and sends "on"
		afterLock();
		root.findViewById(R.id.device_list_item_start_btn).performClick();
		assertEquals(string(R.string.start_on_text), text(lastDialog().getWindow().getDecorView(), R.id.start_value_text));
		ShadowToast.reset();
		lastDialog().findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		assertEquals(1, ((Number) device(1, "sysStatusValue")).intValue());

		// mode set on device 3, whose set value the server leaves empty
		setup(3).put("setValue", "");
		DeviceDetailActivity b = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceId", 3)).setup().get();
		View rootB = b.getWindow().getDecorView();
		StubServerRule.await(() -> text(rootB, R.id.device_list_item_name).equals("机房空调"));
		rootB.findViewById(R.id.device_list_item_set_value_btn).performClick();
		RadioGroup group = (RadioGroup) lastDialog().findViewById(R.id.set_mode_radio_group);
		// With no stored value, no mode button is checked.
		assertEquals(-1, group.getCheckedRadioButtonId());
		((RadioButton) group.getChildAt(3)).performClick();
		ShadowToast.reset();
		lastDialog().findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.setup_success_text));
		// The chosen mode is both stored and shown as the current setting.
		assertEquals("自动", setup(3).get("setValueText"));
		assertEquals("自动", text(rootB, R.id.device_list_item_current_digit));

		// device 2 offline, then back: a refresh gives the buttons back; a lone "-" is no range bound
		synchronized (server.state()) {
			// With status 2 at load time, the set-value button starts disabled.
			server.state().find("devices", "deviceId", 2).put("status", 2);
		}
		View rootC = Robolectric.buildActivity(DeviceDetailActivity.class, new Intent().putExtra("deviceId", 2)).setup()
				.get().getWindow().getDecorView();
		StubServerRule.await(() -> text(rootC, R.id.device_list_item_name).equals("热泵机组"));
		assertFalse(rootC.findViewById(R.id.device_list_item_set_value_btn).isEnabled());
		synchronized (server.state()) {
			server.state().find("devices", "deviceId", 2).put("status", 1);
		}
		// Refreshing after the status returns to 1 loads the device again and enables the button.
		rootC.findViewById(R.id.refresh_btn).performClick();
		StubServerRule.await(() -> rootC.findViewById(R.id.device_list_item_set_value_btn).isEnabled());
		rootC.findViewById(R.id.device_list_item_set_value_btn).performClick();
		((EditText) lastDialog().findViewById(R.id.set_lowest_value_edit)).setText("-");
		((EditText) lastDialog().findViewById(R.id.set_highest_value_edit)).setText("50");
		ShadowToast.reset();
		lastDialog().findViewById(R.id.confirm_btn).performClick();
		// A lone "-" cannot be parsed as a bound, so the dialog shows the invalid-input toast
		// instead of sending.
		awaitToast(string(R.string.input_value_invalid_text));
	}

	@Test
	public void deviceCentre() {
		open();
		// The device tab groups monitors under projects: two projects holding two and three
		// monitors.
		main.findViewById(R.id.bottom_device_page).performClick();
		PullToRefreshExpandableListView pl = (PullToRefreshExpandableListView) main
				.findViewById(R.id.device_expanded_list_view);
		ExpandableListView lv = pl.getRefreshableView();
		StubServerRule.await(() -> lv.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(3, lv.getExpandableListAdapter().getChildrenCount(1));

		synchronized (server.state()) {
			Map<String, Object> p = new java.util.LinkedHashMap<String, Object>();
			// A new project with pId 9 is added for user 1 so that the next refresh shows a third
			// group.
			p.put("pId", 9);
			p.put("userId", 1);
			p.put("pName", "新项目");
			server.state().list("projects").add(p);
		}
		// The drag needs laid-out children to act on.
		StubServerRule.await(() -> lv.getChildCount() > 0);
		// Dragging down refreshes, which gives three groups.
		pull(pl, 600);
		StubServerRule.await(() -> lv.getExpandableListAdapter().getGroupCount() == 3);

		View add = DeviceFragment.instance.getView().findViewById(R.id.title_top_right);
		add.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AddProjectActivity.class.getName(), started.getComponent().getClassName());
		// The add button opens AddProjectActivity with both action and from set to 0.
		assertEquals(0, started.getIntExtra("action", -1));
		assertEquals(0, started.getIntExtra("from", -1));

		// both projects open, then a monitor without its id: the project read before it stays, open
		lv.expandGroup(0);
		lv.expandGroup(1);
		synchronized (server.state()) {
			// Monitor 3 loses its mId, so reading it fails during the refresh.
			server.state().find("monitors", "mId", 3).remove("mId");
		}
		pull(pl, 600);
		awaitToast("数据获取失败！！");
		// Only the project read before the failure remains. It stays expanded, so 1 group row plus
		// 2 child rows gives lv.getCount() == 3.
		assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
		assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(0));
		StubServerRule.await(() -> lv.getCount() == 3);
		// nothing left: the next refresh empties the list
		synchronized (server.state()) {
			// With no projects and no monitors left, the refresh shows the no-data toast and an
			// empty list.
			server.state().list("projects").clear();
			server.state().list("monitors").clear();
		}
		pull(pl, 600);
		awaitToast(string(R.string.no_data_text));
		assertEquals(0, lv.getCount());
	}

	@Test
	public void userTab() {
		open();
		main.findViewById(R.id.bottom_user_page).performClick();
		View user = UserFragment.instance.getView();
		// Five monitor points across two projects.
		StubServerRule.await(() -> text(user, R.id.user_center_my_monitor_point_number).equals("5"));
		assertEquals("demo", text(user, R.id.user_center_name));
		assertEquals("2", text(user, R.id.user_center_my_project_number));

		user.findViewById(R.id.user_center_version_update).performClick();
		// While the server's version matches the app, only a single-button dialog appears.
		StubServerRule.await(() -> lastDialog() instanceof SingleButtonDialog);
		synchronized (server.state()) {
			((Map<String, Object>) server.state().root.get("version")).put("versionCode", "9");
		}
		user.findViewById(R.id.user_center_version_update).performClick();
		StubServerRule.await(() -> lastDialog() instanceof OkCancelDialog);
		assertEquals(View.VISIBLE, user.findViewById(R.id.user_center_point).getVisibility());

		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("temp_info", 0);
		// Stored the way sign-in stores them, so that the logout's clearing can be observed.
		saved.edit().putString("user_name", "demo").putString("password", "123456").commit(); // as the sign-in left them
		user.findViewById(R.id.user_center_logout).performClick();
		// Logout empties temp_info.
		assertTrue(saved.getAll().isEmpty()); // the next start opens the login screen
		Intent started = shadowOf(main).getNextStartedActivity();
		// Other intents may come first, so the loop searches for LoginActivity.
		while (started != null && !LoginActivity.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		assertTrue(main.isFinishing());
		// The console finishes and the login flag returns to 0.
		assertEquals(0, StaticMember.NORMAL_FLAG);
	}
}
