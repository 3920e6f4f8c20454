/*
 * Exercises Home's device pages and the information screens it opens, using the stub server's data
 * for user 1 and user 2. Devices are switched with the arrow buttons and the indicator strip. The
 * pages are read back after refreshes that follow changes to the server state. The detail,
 * warning, month report and pass code screens are each opened from the current device and their
 * rows compared as lists. Three helpers support this: stateIcon reads the state icon's resource
 * id, tap sends a touch, and rows collects one text from each adapter row.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mc.util.HorizontalListView;
import com.mc.util.StaticMember;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Home's device pages and the information screens it opens. */
public class HomeJobsTest extends CloudTestBase {

	private static int stateIcon(HomeActivity home) {
		// Returns the resource id that the state icon's drawable was created from, so the icon can
		// be compared with an R.drawable constant.
		return shadowOf(((ImageView) home.findViewById(R.id.device_state_image)).getDrawable()).getCreatedFromResId();
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, then the main looper is idled so the tap's
		// posted work runs.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static List<String> rows(AdapterView<?> list, int id) {
		List<String> out = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// Builds each row fresh and collects the text of view id, in adapter order.
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(text(adapter.getView(i, null, list), id));
		}
		return out;
	}

	@Test
	public void pagesOfTheUsersDevices() {
		HomeActivity home = home();
		assertEquals("1号冷库", text(home, R.id.device_name_text));
		assertEquals(R.drawable.device_state_online_icon, stateIcon(home));
		assertTrue(pageTexts(home).contains("-18.5℃"));
		HorizontalListView indicator = (HorizontalListView) home.findViewById(R.id.indicator_list_view);
		// Five indicator cells, one for each of user 1's devices.
		assertEquals(5, indicator.getAdapter().getCount());

		click(home, R.id.right_switch_btn);
		settle();
		assertEquals("热泵机组", text(home, R.id.device_name_text));
		assertEquals(R.drawable.device_state_warning, stateIcon(home));
		click(home, R.id.right_switch_btn);
		settle();
		assertEquals("机房空调", text(home, R.id.device_name_text));
		assertTrue(pageTexts(home).contains("关机"));
		View five = indicator.getChildAt(4), cell = indicator.getChildAt(3); // tap device 5, at once device 4
		// Each cell is tapped at its centre. The x coordinate adds the cell's left edge because
		// the strip lays cells side by side.
		tap(indicator, five.getLeft() + five.getWidth() / 2f, five.getHeight() / 2f);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // within the double-tap time
		// Of the two quick taps, the later one, on index 3, decides the device.
		tap(indicator, cell.getLeft() + cell.getWidth() / 2f, cell.getHeight() / 2f);
		settle();
		assertEquals("旧冷柜", text(home, R.id.device_name_text));
		assertEquals(R.drawable.device_state_offline_icon, stateIcon(home));
		assertTrue(pageTexts(home).contains("离线"));
		assertTrue(indicator.getChildAt(3).findViewById(R.id.device_indicator_number).isSelected());
		click(home, R.id.left_switch_btn);
		settle();
		assertEquals("机房空调", text(home, R.id.device_name_text));

		// Putting device 3 in state 1 changes its pages once refreshed: 26.0℃ appears and 关机 goes.
		server.state().find("devices", "deviceId", 3).put("sysStatusValue", 1);
		click(home, R.id.refresh_btn);
		StubServerRule.await(() -> pageTexts(home).contains("26.0℃"));
		assertFalse(pageTexts(home).contains("关机")); // the old pages leave the pager

		// Two steps right from device 3 reach device 5. Its detail button only toasts no_protocol
		// and starts nothing.
		click(home, R.id.right_switch_btn); // device 5 has no range
		click(home, R.id.right_switch_btn);
		settle();
		assertEquals("照明控制", text(home, R.id.device_name_text));
		click(home, R.id.detail_info_btn);
		awaitToast(R.string.no_protocol);
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		synchronized (server.state()) { // devices 4 and 5 go while device 5 is shown
			// Removing monitors with mId above 3 drops devices 4 and 5. After the refresh, Home
			// falls back to 机房空调, and the pager holds exactly the two remaining pages.
			server.state().list("monitors").removeIf(m -> ((Number) m.get("mId")).intValue() > 3);
		}
		click(home, R.id.refresh_btn);
		StubServerRule.await(() -> "机房空调".equals(text(home, R.id.device_name_text)));
		assertEquals("[26.0℃, 48.0℃]", pageTexts(home).toString());
	}

	@Test
	public void noDevices() {
		// User 2 has no devices, so each of the four buttons toasts no_device_tip and none starts
		// a screen.
		StaticMember.userId = 2;
		HomeActivity home = start(HomeActivity.class, null);
		for (int id : new int[] { R.id.detail_info_btn, R.id.warning_btn, R.id.month_report_btn, R.id.pass_code_btn }) {
			settle();
			click(home, id);
			awaitToast(R.string.no_device_tip);
		}
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void detailGroupsAndValues() {
		HomeActivity home = home();
		click(home, R.id.detail_info_btn);
		DeviceDetailGroupActivity group = next(home, DeviceDetailGroupActivity.class);
		AdapterView<?> grid = (AdapterView<?>) group.findViewById(R.id.value_grid_view);
		StubServerRule.await(() -> grid.getAdapter().getCount() == 2);
		assertEquals("1号冷库", text(group, R.id.device_name_text));
		// The grid lists two groups. Clicking the second group lists two values without units.
		assertEquals("[温度, 状态]", rows(grid, R.id.group_cell_name).toString());
		grid.performItemClick(null, 1, 1);
		DeviceDetailChildActivity child = next(group, DeviceDetailChildActivity.class);
		ListView list = (ListView) child.findViewById(R.id.value_list_view);
		StubServerRule.await(() -> list.getAdapter().getCount() == 2);
		assertEquals("[压缩机, 风机]", rows(list, R.id.value_item_name).toString());
		assertEquals("[运行, 运行]", rows(list, R.id.value_item_value).toString());

		grid.performItemClick(null, 0, 0); // the first group holds values with units
		child = next(group, DeviceDetailChildActivity.class);
		ListView list2 = (ListView) child.findViewById(R.id.value_list_view);
		StubServerRule.await(() -> list2.getAdapter().getCount() == 3);
		View row = list2.getAdapter().getView(0, null, list2);
		// A row of the first group joins name, value and unit, which are checked together as one
		// string.
		assertEquals("库温 -18.5 ℃", text(row, R.id.value_item_name) + " " + text(row, R.id.value_item_value) + " "
				+ text(row, R.id.value_item_unit));
	}

	@Test
	public void alarmsOfTheDeviceShown() {
		HomeActivity home = home();
		click(home, R.id.right_switch_btn);
		settle();
		click(home, R.id.warning_btn);
		WarningActivity warnings = next(home, WarningActivity.class);
		ListView list = (ListView) warnings.findViewById(R.id.warning_list_view);
		StubServerRule.await(() -> list.getAdapter().getCount() == 3);
		assertEquals("热泵机组", text(warnings, R.id.device_name_text));
		assertEquals("[出水温度偏高, 高压报警, 回水温度偏低]", rows(list, R.id.warning_item_message).toString());
		assertEquals("[预警, 报警, 预警]", rows(list, R.id.warning_item_type).toString());
		assertEquals("[08:15, 22:40, 13:05]", rows(list, R.id.warning_item_time).toString());
	}

	@Test
	public void monthReport() {
		HomeActivity home = home();
		click(home, R.id.month_report_btn);
		MonthReportActivity report = next(home, MonthReportActivity.class);
		LinearLayout counts = (LinearLayout) report.findViewById(R.id.count_layout);
		// The current month has four count rows, and the year label is the current year.
		StubServerRule.await(() -> counts.getChildCount() == 4);
		assertEquals("[356.5千瓦时, 1次, 0次, 3次]", texts(counts, R.id.month_report_count_value).toString());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年", text(report, R.id.month_report_year_text));

		click(report, R.id.left_month_btn);
		StubServerRule.await(() -> texts(counts, R.id.month_report_count_value).contains("1210.8千瓦时"));
		assertEquals("[1210.8千瓦时, 4次, 2次, 9次]", texts(counts, R.id.month_report_count_value).toString());
		// One click back, then 11 more, makes 12 months back, which always lands in last year.
		// Waiting until the button is enabled again lets each month's load end before the next
		// click.
		for (int i = 0; i < 11; i++) { // a year back: the label follows
			click(report, R.id.left_month_btn);
			StubServerRule.await(() -> report.findViewById(R.id.left_month_btn).isEnabled());
		}
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1 + "年", text(report, R.id.month_report_year_text));

		Spinner months = (Spinner) report.findViewById(R.id.month_sp);
		// The second-to-last spinner entry is the month before. The fourth-to-last is three months
		// back, which has no data and leaves count_layout empty.
		months.setSelection(months.getCount() - 2); // the month before, from the spinner
		settle();
		StubServerRule.await(() -> counts.getChildCount() == 4);
		assertEquals("1210.8千瓦时", texts(counts, R.id.month_report_count_value).get(0));
		months.setSelection(months.getCount() - 4); // three months ago: no data, no rows
		settle();
		StubServerRule.await(() -> counts.getChildCount() == 0);
	}

	@Test
	public void passCode() {
		HomeActivity home = home();
		click(home, R.id.right_switch_btn);
		settle();
		click(home, R.id.pass_code_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The second device's pass code is shown in a dialog that confirm closes.
		assertEquals("1357", ((android.widget.TextView) dialog.findViewById(R.id.pass_code_text)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertTrue(!dialog.isShowing());
	}
}
