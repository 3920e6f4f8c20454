/*
 * Drives the device-setting screens through Robolectric against the stub server and checks each
 * value that the server is sent. Values are set from Home's set buttons and from the setting group
 * and child lists. They are entered through the value dialog, the mode wheel, the time picker and
 * the seek arc, and the power screen is driven as well. Each stored value is read back with
 * setValue or device. Before the tests touch Home again, they poll StaticMember.isSending. When a
 * test changes the server state, it holds that state's lock.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mc.util.StaticMember;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

/** Setting values and power from the cloud screens. */
public class DeviceSettingJobsTest extends CloudTestBase {

	/** Opens the value dialog of DeviceControlActivity, types value and confirms. */
	private static void submitValue(DeviceControlActivity control, String value) {
		// The title bar's right button opens the value dialog. getLatestDialog returns the most
		// recently shown dialog, so no other dialog may open between this click and the lookup.
		click(control, R.id.title_top_right);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.set_value_edit)).setText(value);
		dialog.findViewById(R.id.confirm_btn).performClick();
		// Runs the work the confirm click posted to the main looper, so that toasts and finishing
		// can be checked directly afterwards.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Used for the mode and time dialogs, which show the chosen value for approval. textId selects
	 * the view that holds it, and the text is asserted before confirming.
	 */
	private static void confirmDialog(int textId, String shown) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(shown, ((TextView) dialog.findViewById(textId)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	@Test
	public void setFromHome() {
		HomeActivity home = home();
		// page picks the pager page that shows the text -18.5℃. Its set button carries -18.0, so
		// the reading and the set value are separate numbers.
		page(home, "-18.5℃").findViewById(R.id.device_set_left_btn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("-18.0", intent.getStringExtra("setValue"));
		assertEquals(101, intent.getIntExtra("setupId", 0)); // the main value's id, not the device's
		DeviceControlActivity control = start(DeviceControlActivity.class, intent);
		assertEquals("-18.0℃", text(control, R.id.seekArcProgress));
		// The empty input and -31 are refused with toasts and the screen stays open. Only -20,
		// inside the limit, is sent, and it finishes the activity.
		submitValue(control, "");
		awaitToast(R.string.set_value_empty_text);
		submitValue(control, "-31");
		awaitToast(R.string.set_value_out_of_limit_text);
		submitValue(control, "-20");
		awaitToast(R.string.setup_success_text);
		assertTrue(control.isFinishing());
		assertEquals("-20", setValue(1, 101));

		fireRefreshAlarm(); // Home reloads and its set button carries the new value
		// The whole condition is retried until it holds. performClick returns true when the button
		// has a listener, so each try clicks and then reads the intent it started. Because
		// getNextStartedActivity consumes the intent, every try needs its own click.
		StubServerRule.await(() -> !StaticMember.isSending && page(home, "-18.5℃").findViewById(R.id.device_set_left_btn)
				.performClick() && "-20.0".equals(shadowOf(home).getNextStartedActivity().getStringExtra("setValue")));

		click(home, R.id.right_switch_btn); // a range device: upper bound from the left button, lower from the right
		settle();
		// The left button replaces the range's upper bound: 50 turns the stored range into
		// "40~50". The later 35 from the right button replaces only the lower bound, which gives
		// "35~50".
		page(home, "48.0℃").findViewById(R.id.device_set_left_btn).performClick();
		control = start(DeviceControlActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals(string(R.string.set_range_value), text(control, R.id.title_bar_name));
		submitValue(control, "50");
		StubServerRule.await(() -> "40~50".equals(setValue(2, 111)));
		page(home, "48.0℃").findViewById(R.id.device_set_right_btn).performClick();
		control = start(DeviceControlActivity.class, shadowOf(home).getNextStartedActivity());
		submitValue(control, "35");
		StubServerRule.await(() -> "35~50".equals(setValue(2, 111)));
	}

	/** Home → setting groups → settings of group `group`. */
	private SettingChildActivity settings(HomeActivity home, int group, int rows) {
		// group serves as both position and id for the grid click. The wait for more than group
		// cells ensures that position exists.
		click(home, R.id.setting_btn);
		SettingGroupActivity groups = next(home, SettingGroupActivity.class);
		AdapterView<?> grid = (AdapterView<?>) groups.findViewById(R.id.value_grid_view);
		StubServerRule.await(() -> grid.getAdapter().getCount() > group);
		grid.performItemClick(null, group, group);
		SettingChildActivity child = next(groups, SettingChildActivity.class);
		ListView list = (ListView) child.findViewById(R.id.value_list_view);
		// Waits for exactly rows rows, so the caller must pass the count the server returns for
		// that group.
		StubServerRule.await(() -> list.getAdapter().getCount() == rows);
		return child;
	}

	/**
	 * Robolectric records started activities without launching them. The intent from the row click
	 * is therefore taken from the shadow and started here.
	 */
	private DeviceControlActivity open(SettingChildActivity child, int row) {
		ListView list = (ListView) child.findViewById(R.id.value_list_view);
		list.performItemClick(null, row, row);
		Intent intent = shadowOf(child).getNextStartedActivity();
		return start(DeviceControlActivity.class, intent);
	}

	private static String row(SettingChildActivity child, int row) {
		ListView list = (ListView) child.findViewById(R.id.value_list_view);
		// Building a fresh row view with no convertView reflects the adapter's current data, not a
		// stale view.
		return text(list.getAdapter().getView(row, null, list), R.id.value_item_value);
	}

	@Test
	public void settingsOfEachMode() {
		HomeActivity home = home();
		SettingChildActivity child = settings(home, 1, 2);
		assertEquals("制冷", row(child, 0));
		DeviceControlActivity mode = open(child, 0); // mode: pick 待机 on the wheel
		assertEquals(1, mode.getIntent().getIntExtra("controllerId", 0)); // Home hands it on under its right name
		// The wheel's first child holds its item views.
		ViewGroup wheelItems = (ViewGroup) ((ViewGroup) mode.findViewById(R.id.wheel_view)).getChildAt(0);
		wheelItems.getChildAt(3).performClick(); // offset 1: the third mode
		click(mode, R.id.title_top_right);
		confirmDialog(R.id.mode_value_text, "待机");
		awaitToast(R.string.setup_success_text);
		// Item 3 minus the offset of 1 gives index 2, the third mode. The stored value "2" is that
		// index.
		assertEquals("2", setValue(1, 103));

		fireRefreshAlarm(); // SettingChildActivity reloads
		StubServerRule.await(() -> "待机".equals(row(child, 0)));
		mode = open(child, 0); // unscrolled, the wheel stands on the stored mode and confirms it
		View wheel = mode.findViewById(R.id.wheel_view);
		// Stored mode 2 with equal item heights leaves the unscrolled wheel at 2 × item height.
		assertEquals(2 * ((ViewGroup) ((ViewGroup) wheel).getChildAt(0)).getChildAt(0).getHeight(), wheel.getScrollY());
		click(mode, R.id.title_top_right);
		confirmDialog(R.id.mode_value_text, "待机");
		awaitToast(R.string.setup_success_text);

		DeviceControlActivity time = open(child, 1); // time: "HHmm" from the picker
		TimePicker picker = (TimePicker) time.findViewById(R.id.time_picker);
		// The picker opens at the stored hour, 6. Setting 7 and 45 shows "07:45" and is sent
		// zero-padded as "0745".
		assertEquals(6, (int) picker.getCurrentHour());
		picker.setCurrentHour(7);
		picker.setCurrentMinute(45);
		click(time, R.id.title_top_right);
		confirmDialog(R.id.time_value_text, "07:45");
		StubServerRule.await(() -> "0745".equals(setValue(1, 104)));

		// The title bar's right button leaves the child list, and the test then opens group 0
		// instead.
		click(child, R.id.title_top_right);
		DeviceControlActivity single = open(settings(home, 0, 2), 1); // single value: drag the arc, then the dialog
		View arc = single.findViewById(R.id.seekArc);
		assertEquals("8.0℃", text(single, R.id.seekArcProgress));
		// The touch points are the arc's centre column and centre row.
		float cx = arc.getWidth() / 2f, cy = arc.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// the arc starts at the bottom and runs clockwise: the left edge is a quarter of 0..20
		arc.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, cx, arc.getHeight() - 2, 0));
		// The gesture is down near the bottom centre (action 0), then move (2) and up (1) at x = 2
		// on the centre row. At the left edge, a quarter of the way round the clockwise track, the
		// 0..20 range gives 5.0.
		arc.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, 2, 2, cy, 0));
		arc.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, 1, 2, cy, 0));
		assertEquals("5.0℃", text(single, R.id.seekArcProgress));
		click(single, R.id.title_top_right);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is prefilled with the dragged value, so confirming it unchanged sends "5".
		assertEquals("5.0", ((EditText) dialog.findViewById(R.id.set_value_edit)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		StubServerRule.await(() -> "5".equals(setValue(1, 102)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void modeOptionsWithTheirOwnValues() {
		// The lock is held because the stub server reads this state from its own thread. Each
		// option's value v becomes v × 10 + 10, so 0, 1, 2 become 10, 20, 30.
		synchronized (server.state()) { // the modes of setting 103 become 10, 20, 30, and 20 (除霜) is set
			Map<String, Object> g = ((List<Map<String, Object>>) device(1, "setValueList")).get(1);
			Map<String, Object> s = ((List<Map<String, Object>>) g.get("valueList")).get(0);
			for (Map<String, Object> r : (List<Map<String, Object>>) s.get("rangeList"))
				r.put("value", ((Number) r.get("value")).intValue() * 10 + 10);
			s.put("setValue", "20");
		}
		DeviceControlActivity mode = open(settings(home(), 1, 2), 0);
		ViewGroup wheel = (ViewGroup) mode.findViewById(R.id.wheel_view);
		ViewGroup wheelItems = (ViewGroup) wheel.getChildAt(0);
		// The set value 20 is the second option, index 1, so the wheel scrolls by exactly one item
		// height.
		assertEquals(wheelItems.getChildAt(0).getHeight(), wheel.getScrollY()); // it stands on 除霜, the second mode
		wheelItems.getChildAt(3).performClick();
		click(mode, R.id.title_top_right);
		confirmDialog(R.id.mode_value_text, "待机");
		awaitToast(R.string.setup_success_text);
		// Picking index 2 sends that option's value, 30, not the index.
		assertEquals("30", setValue(1, 103)); // the mode's value, not its place
	}

	@Test
	public void offlineDeviceSettingsAreRefused() {
		HomeActivity home = home();
		// Three steps right from the first device reach the fourth device, which is offline.
		click(home, R.id.right_switch_btn);
		click(home, R.id.right_switch_btn);
		click(home, R.id.right_switch_btn);
		settle();
		assertEquals("旧冷柜", text(home, R.id.device_name_text));
		page(home, "离线").findViewById(R.id.device_set_left_btn).performClick();
		awaitToast(R.string.device_offline_setting_text);
		SettingChildActivity child = settings(home, 0, 1);
		((ListView) child.findViewById(R.id.value_list_view)).performItemClick(null, 0, 0);
		awaitToast(R.string.device_offline_setting_text);
		// A null here proves that the refused row click started no control screen.
		assertEquals(null, shadowOf(child).getNextStartedActivity());
	}

	@Test
	public void power() {
		HomeActivity home = home();
		assertTrue(home.findViewById(R.id.device_start_btn).isEnabled());
		// The start screen shows the on image, and clicking it sets sysStatusValue to 0.
		click(home, R.id.device_start_btn);
		DeviceStartActivity start = next(home, DeviceStartActivity.class);
		ImageButton button = (ImageButton) start.findViewById(R.id.device_start_btn);
		assertEquals(R.drawable.device_start_on_image, shadowOf(button.getDrawable()).getCreatedFromResId());
		click(start, R.id.device_start_btn);
		awaitToast(R.string.setup_success_text);
		assertEquals(0, ((Number) device(1, "sysStatusValue")).intValue());

		click(home, R.id.device_start_btn); // while the command is sent the button waits
		start = next(home, DeviceStartActivity.class);
		button = (ImageButton) start.findViewById(R.id.device_start_btn);
		// Reopened while the first command is still sending, the button is disabled and shows the
		// sending image.
		assertFalse(button.isEnabled());
		assertEquals(R.drawable.device_start_sending_image, shadowOf(button.getDrawable()).getCreatedFromResId());

		fireRefreshAlarm(); // the alarm of a power command carries no extras
		// After the refresh, isSending must be clear and the page must read 关机 before the button
		// switches to the off image.
		StubServerRule.await(() -> !StaticMember.isSending && pageTexts(home).contains("关机"));
		click(home, R.id.device_start_btn);
		start = next(home, DeviceStartActivity.class);
		assertEquals(R.drawable.device_start_off_image,
				shadowOf(((ImageButton) start.findViewById(R.id.device_start_btn)).getDrawable()).getCreatedFromResId());
		click(start, R.id.device_start_btn);
		awaitToast(R.string.setup_success_text);
		// Clicking the off image sets sysStatusValue back to 1.
		assertEquals(1, ((Number) device(1, "sysStatusValue")).intValue());
		// The -20 set soon after power-on must still be stored and shown after a refresh, with
		// Home's -18.5℃ reading intact.
		SettingChildActivity child = settings(home, 0, 2); // a value command within the power command's 10 s
		submitValue(open(child, 0), "-20");
		awaitToast(R.string.setup_success_text);
		fireRefreshAlarm();
		StubServerRule.await(() -> row(child, 0).startsWith("-20"));
		StubServerRule.await(() -> pageTexts(home).contains("-18.5℃"));
	}
}
