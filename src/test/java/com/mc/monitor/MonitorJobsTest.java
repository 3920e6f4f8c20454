/*
 * Robolectric tests that drive the monitor point and project screens against the stub server from
 * StubServerRule, and check both the screen text and the records the stub holds. The helpers build
 * each activity with the intent another screen queued, wait for lists that fill after the stub
 * answers, and click rows. Results are handed back between screens with receiveResult, because
 * each activity is built on its own and Robolectric does not return their results to each other.
 * Login and the activities' static instance fields are static, so they are set again before each
 * test.
 */
package com.mc.monitor;

import static com.mc.monitor.CloudTestBase.awaitToast;
import static com.mc.monitor.CloudTestBase.set;
import static com.mc.monitor.CloudTestBase.string;
import static com.mc.monitor.CloudTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mc.util.StaticMember;
import com.mc.wheel.widget.WheelView;
import com.zbar.lib.CaptureActivity;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Monitor points and projects, and the rules of AddMonitorActivity. */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest {
	/**
	 * A new rule for each test; its state() is the data the stub serves, read back with find and
	 * list to check what a submit stored.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void logIn() {
		// Logs in as user 1 by setting static fields, since no login screen runs in these tests.
		StaticMember.userId = 1;
		StaticMember.userName = "demo";
		StaticMember.NORMAL_FLAG = 1;
		// These static instance references would otherwise still point at activities built in an
		// earlier test in the same JVM.
		HomeActivity.instance = null;
		UserCenterActivity.instance = null;
		MyMonitorActivity.instance = null;
		MyProjectActivity.instance = null;
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() runs create, start and resume, so the activity is on screen and has sent its
		// first requests when this returns.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Opens the activity that a started for result, as the program's intent asks. */
	private static ShadowActivity.IntentForResult next(Activity a) {
		// Takes the next start-for-result from the shadow's queue; it is null when the click
		// started nothing for result, and the assert then fails there.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(r);
		return r;
	}

	private static String rowText(ListView list, int position) {
		// The row comes from the adapter, so its text is read whether or not the ListView has laid
		// out that child.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder b = new StringBuilder();
		// The result is each TextView's text in depth-first order, each followed by '|'; a project
		// row reads "name|address|description|".
		collect(row, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// Buttons and EditTexts are TextView subclasses, so their text is collected as well.
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), b);
	}

	private static void clickRow(ListView list, int position) {
		// Passes the position as both position and id, so the list's item-click listener sees the
		// same values a tap would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static ListView awaitRows(Activity a, int listId, int rows) {
		ListView list = a.findViewById(listId);
		// The adapter is filled only after the stub answers, so this polls until the count equals
		// rows exactly; a list that grows past rows keeps polling.
		StubServerRule.await(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void myMonitorPointsListAndOpenInEditMode() {
		MyMonitorActivity my = open(MyMonitorActivity.class, new Intent().putExtra("from", "home"));
		// The stub starts with five points for this user; row 2 is checked by its name and its
		// project.
		ListView list = awaitRows(my, R.id.my_monitor_list_view, 5);
		assertTrue(rowText(list, 2), rowText(list, 2).contains("机房空调"));
		assertTrue(rowText(list, 2).contains("机房项目"));

		clickRow(list, 2);
		AddMonitorActivity edit = open(AddMonitorActivity.class, next(my).intent);
		assertEquals(string(R.string.monitor_detail_text), text(edit, R.id.title_bar_name));
		assertEquals("机房空调", text(edit, R.id.monitor_name_edit));
		assertEquals("机房项目", text(edit, R.id.select_project_btn));
		assertEquals("空调", text(edit, R.id.select_monitor_type_btn));
		assertEquals("100003", text(edit, R.id.sid_code_edit));
		assertEquals("2026-12-31", text(edit, R.id.stop_sms_time_btn));
		assertEquals("5", text(edit, R.id.daily_sms_limit_edit));
		// In edit mode the SID field is disabled, so an existing point's SID cannot be changed.
		assertFalse(edit.findViewById(R.id.sid_code_edit).isEnabled());
	}

	@Test
	public void addEditAndUnbindMonitorPoint() {
		HomeActivity home = open(HomeActivity.class, new Intent());
		// Home is opened first so the test can check later that adding a point grows its device
		// list from 5 to 6.
		StubServerRule.await(() -> home.getDeviceList().size() == 5);
		MyMonitorActivity my = open(MyMonitorActivity.class, new Intent());
		awaitRows(my, R.id.my_monitor_list_view, 5);
		// The right title button starts the add screen with a plain start, so it is read with
		// getNextStartedActivity and not with next.
		my.findViewById(R.id.title_top_right).performClick();
		AddMonitorActivity add = open(AddMonitorActivity.class, shadowOf(my).getNextStartedActivity());

		// project from SelectProjectActivity
		add.findViewById(R.id.select_project_btn).performClick();
		ShadowActivity.IntentForResult req = next(add);
		SelectProjectActivity select = open(SelectProjectActivity.class, req.intent);
		// Row 1 of the two projects is picked; the picker finishes itself, and its result goes
		// back to the add screen by hand.
		clickRow(awaitRows(select, R.id.my_monitor_list_view, 2), 1);
		assertTrue(select.isFinishing());
		shadowOf(add).receiveResult(req.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("机房项目", text(add, R.id.select_project_btn));

		// type from the stand-in's list
		add.findViewById(R.id.select_monitor_type_btn).performClick();
		// Waits for a dialog with items, since the type list arrives from the stub; the
		// ProgressDialog shown while it loads is also an AlertDialog, so it is ruled out.
		StubServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null // not the wait dialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("冷库", text(add, R.id.select_monitor_type_btn));

		// SID and KEY from the scan screen
		add.findViewById(R.id.scan_sid_btn).performClick();
		req = next(add);
		CaptureActivity scan = open(CaptureActivity.class, req.intent);
		// A plain code with no "SID:" and "KEY:" parts leaves the SID field empty.
		scan.resultEdit.setText("100006"); // a code without the SID and KEY parts fills nothing
		scan.doneBtn.performClick();
		shadowOf(add).receiveResult(req.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("", text(add, R.id.sid_code_edit));
		// The "SID:….KEY:…" form fills both fields; the key part is checked.
		scan.resultEdit.setText("SID:100006.KEY:K00006");
		scan.doneBtn.performClick();
		shadowOf(add).receiveResult(req.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("K00006", text(add, R.id.key_code_edit));

		// stop-SMS date on the wheels: next year, March 15th
		add.findViewById(R.id.stop_sms_time_btn).performClick();
		// The wheels count from 0: year item 1 is the year after the first shown, month item 2 is
		// March, and day item 14 is the 15th.
		Dialog date = ShadowDialog.getLatestDialog();
		((WheelView) date.findViewById(R.id.year_wheel)).setCurrentItem(1);
		((WheelView) date.findViewById(R.id.month_wheel)).setCurrentItem(2);
		((WheelView) date.findViewById(R.id.day_wheel)).setCurrentItem(14);
		date.findViewById(R.id.confirm_btn).performClick();
		// The year wheel starts at yesterday's year, as the leap-year test checks, so item 1 is
		// that year plus one; the button text has no zero padding.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String stop = (yesterday.get(Calendar.YEAR) + 1) + "-3-15";
		assertEquals(stop, text(add, R.id.stop_sms_time_btn));

		set(add, R.id.monitor_name_edit, "新冷柜");
		set(add, R.id.delay_time_edit, "15");
		set(add, R.id.phone_number_edit, "13912345678");
		add.findViewById(R.id.submit_btn).performClick();
		awaitToast(string(R.string.submit_success_text));
		assertTrue(add.isFinishing());
		// The stored record keeps the chosen project's id (2, the picked row) and the date in the
		// same unpadded form.
		Map<String, Object> m = server.state().find("monitors", "sidCode", "100006");
		assertEquals("新冷柜", m.get("mName"));
		assertEquals(stop, m.get("stopMsgTime"));
		assertEquals(2, ((Number) m.get("pId")).intValue());
		// Both the list and home's device list reach 6, so the submit refreshes both screens.
		ListView list = awaitRows(my, R.id.my_monitor_list_view, 6);
		StubServerRule.await(() -> home.getDeviceList().size() == 6);

		// edit the new point
		clickRow(list, 5);
		AddMonitorActivity edit = open(AddMonitorActivity.class, next(my).intent);
		set(edit, R.id.monitor_name_edit, "新冷柜二号");
		edit.findViewById(R.id.submit_btn).performClick();
		awaitToast(string(R.string.submit_success_text));
		assertEquals("新冷柜二号", server.state().find("monitors", "sidCode", "100006").get("mName"));
		// Waits for both the count and the new name, because the list refresh after an edit is
		// asynchronous.
		StubServerRule.await(() -> list.getAdapter().getCount() == 6 && rowText(list, 5).contains("新冷柜二号"));

		// unbind it
		clickRow(list, 5);
		req = next(my);
		AddMonitorActivity unbind = open(AddMonitorActivity.class, req.intent);
		// In edit mode the right title button unbinds, after a confirm dialog.
		unbind.findViewById(R.id.title_top_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		awaitToast(string(R.string.unbind_success));
		assertNull(server.state().find("monitors", "sidCode", "100006"));
		// Only after the unbind screen's result is handed back does the list drop to 5 rows.
		shadowOf(my).receiveResult(req.intent, shadowOf(unbind).getResultCode(), shadowOf(unbind).getResultIntent());
		StubServerRule.await(() -> list.getAdapter().getCount() == 5);
	}

	@Test
	public void addAndEditProject() {
		UserCenterActivity centre = open(UserCenterActivity.class, new Intent());
		// The user centre shows the project count; it starts at 2 and is checked again while that
		// screen stays open.
		StubServerRule.await(() -> text(centre, R.id.user_center_my_project_number).contains("2"));
		MyProjectActivity my = open(MyProjectActivity.class, new Intent());
		ListView list = awaitRows(my, R.id.my_project_list_view, 2);

		my.findViewById(R.id.title_top_right).performClick();
		AddProjectActivity add = open(AddProjectActivity.class, shadowOf(my).getNextStartedActivity());
		add.findViewById(R.id.submit_btn).performClick();
		// An empty name is refused with a toast straight away, before anything is sent.
		assertEquals(string(R.string.project_name_empty_text), ShadowToast.getTextOfLatestToast());
		set(add, R.id.project_name_edit, "三号仓库");
		set(add, R.id.project_address_edit, "天津市和平区");
		set(add, R.id.project_description_edit, "冷链 & 仓储");
		add.findViewById(R.id.submit_btn).performClick();
		awaitToast(string(R.string.submit_success_text));
		assertTrue(add.isFinishing());
		awaitRows(my, R.id.my_project_list_view, 3);
		// The new project is the third row, index 2.
		assertEquals("三号仓库|天津市和平区|冷链 & 仓储|", rowText(list, 2));
		assertTrue(text(centre, R.id.user_center_my_project_number).contains("3"));

		clickRow(list, 0);
		AddProjectActivity edit = open(AddProjectActivity.class, shadowOf(my).getNextStartedActivity());
		assertEquals("一号冷库项目", text(edit, R.id.project_name_edit));
		set(edit, R.id.project_name_edit, "一号冷库（扩建）");
		edit.findViewById(R.id.submit_btn).performClick();
		awaitToast(string(R.string.submit_success_text));
		// Only the name changes; the address part of the row must stay as before.
		StubServerRule.await(() -> rowText(list, 0).startsWith("一号冷库（扩建）|北京市东城区"));
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(text(centre, R.id.user_center_my_project_number).contains("3"));

		// every project removed elsewhere: the next refresh empties the list
		synchronized (server.state()) {
			server.state().list("projects").clear();
		}
		// An empty answer from the stub shows the no-data toast and clears the list.
		my.refreshData();
		awaitToast(string(R.string.no_data_text));
		assertEquals(0, list.getCount());
	}

	/** Each check of the add form stops the submit with its toast; nothing is sent. */
	@Test
	public void addMonitorChecksStopTheSubmit() {
		// Add mode (action 0) with only a name: the type check fires first.
		AddMonitorActivity add = open(AddMonitorActivity.class, new Intent().putExtra("action", 0).putExtra("from", 1));
		set(add, R.id.monitor_name_edit, "冷库");
		add.findViewById(R.id.submit_btn).performClick();
		assertEquals(string(R.string.monitor_type_empty_text), ShadowToast.getTextOfLatestToast());

		// The extras an edit screen gets for point 1, so the form starts filled with valid values.
		Bundle b = new Bundle();
		b.putInt("id", 1);
		b.putInt("projectId", 1);
		b.putString("project", "一号冷库项目");
		b.putInt("monitorType", 1);
		b.putString("monitorTypeName", "冷库");
		b.putString("sidCode", "100001");
		b.putString("keyCode", "K00001");
		b.putInt("delayTime", 10);
		b.putString("stopSmsTime", "2026-12-31");
		b.putInt("smsLimit", 5);
		AddMonitorActivity edit = open(AddMonitorActivity.class, new Intent().putExtra("action", 1).putExtras(b));
		// Each case makes one field bad, expects its toast with the submit still enabled, then
		// restores a good value so the next case meets only its own check; an empty phone passes,
		// and so does an SMS limit of 1.
		String[][] cases = { // field, bad value, toast, good value
				{ "name", "", "monitor_name_empty_text", "冷库-1号" },
				{ "sid", "", "sid_empty_text", "100001" },
				{ "key", "", "key_empty_text", "K00001" },
				{ "delay", "", "delay_time_empty_text", "10" },
				{ "sms", "", "sms_limit_empty_text", "20" },
				{ "sms", "0", "sms_limit_out_off_range_text", "1" },
				{ "phone", "12812345678", "regist_phone_error_text", "" },
				{ "phone", "1,812345678", "regist_phone_error_text", "17012345678" },
				{ "name", "a@b", "monitor_name_error_text", "冷库-1号" },
				{ "name", "冷库 1", "monitor_name_error_text", "冷库-1号" },
				{ "name", "[冷库]", "monitor_name_error_text", "冷库-1号" },
				{ "name", "冷库！", "monitor_name_error_text", "冷库-1号" } };
		int[] ids = { R.id.monitor_name_edit, R.id.sid_code_edit, R.id.key_code_edit, R.id.delay_time_edit,
				R.id.daily_sms_limit_edit, R.id.phone_number_edit };
		String fields = "name sid key delay sms phone";
		for (String[] c : cases) {
			// Finds the field's view id by its index in the names; "sms" is index 4, the daily SMS
			// limit field.
			int id = ids[java.util.Arrays.asList(fields.split(" ")).indexOf(c[0])];
			set(edit, id, c[1]);
			edit.findViewById(R.id.submit_btn).performClick();
			// Looks up the toast string resource by its name.
			String toast = string(edit.getResources().getIdentifier(c[2], "string", edit.getPackageName()));
			assertEquals(c[0] + "=" + c[1], toast, ShadowToast.getTextOfLatestToast());
			// The button stays enabled when a check refuses, unlike a real send.
			assertTrue(edit.findViewById(R.id.submit_btn).isEnabled());
			set(edit, id, c[3]);
		}
		// all valid now: the edit is sent
		edit.findViewById(R.id.submit_btn).performClick();
		// A valid submit disables the button while the request is out.
		assertFalse(edit.findViewById(R.id.submit_btn).isEnabled());
		awaitToast(string(R.string.submit_success_text));
		// The stub now holds the new name for point 1.
		assertEquals("冷库-1号", server.state().find("monitors", "mId", 1).get("mName"));
	}

	/** The day wheel follows the month and leap years; the confirm button writes y-M-d. */
	@Test
	public void stopSmsDateWheelsFollowMonthAndLeapYear() {
		AddMonitorActivity add = open(AddMonitorActivity.class, new Intent());
		add.findViewById(R.id.stop_sms_time_btn).performClick();
		Dialog date = ShadowDialog.getLatestDialog();
		WheelView year = date.findViewById(R.id.year_wheel), month = date.findViewById(R.id.month_wheel),
				day = date.findViewById(R.id.day_wheel);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// The month wheel is 0-based and the day wheel starts at the date minus one, both taken
		// from yesterday.
		assertEquals(yesterday.get(Calendar.MONTH), month.getCurrentItem());
		assertEquals(yesterday.get(Calendar.DATE) - 1, day.getCurrentItem());
		// Year item 0 is yesterday's year, so a year's item is that year minus this.
		int first = yesterday.get(Calendar.YEAR);
		// The first year after it that is divisible by 4; the cases check a leap February (29),
		// the next year's (28), April (30), 2100's February (28, a century) and December (31).
		int leap = first + 1;
		while (leap % 4 != 0) leap++;
		String[][] expect = { { leap + "", "1", "29" }, { (leap + 1) + "", "1", "28" }, { (leap + 4) + "", "3", "30" },
				{ "2100", "1", "28" }, { (leap + 4) + "", "11", "31" } };
		for (String[] e : expect) {
			year.setCurrentItem(Integer.parseInt(e[0]) - first);
			month.setCurrentItem(Integer.parseInt(e[1]));
			// Item 40 is past every month's end; the expected results require the day to land on
			// the month's last day.
			day.setCurrentItem(40);
			date.findViewById(R.id.confirm_btn).performClick();
			// The button reads year, month plus one and day without padding.
			assertEquals(e[0] + "-" + (Integer.parseInt(e[1]) + 1) + "-" + e[2], text(add, R.id.stop_sms_time_btn));
		}
	}
}
