/*
 * Checks the rules beneath the console jobs. DeviceBean rows are built directly and passed to
 * RemoteListAdapter; each button's range check must show its toast synchronously and send no
 * command. MainActivity paging must keep its page number after an empty page, so a later pull asks
 * for the same page again. DeviceDetailActivity must show a short value text whole and survive an
 * empty one. The paging and detail tests use the StubServerRule state, which they change while
 * holding its monitor.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mc.monitor.adapter.RemoteListAdapter;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.bean.ValueTextBean;
import com.mc.util.StaticMember;
import com.mc.utils.Pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules the console jobs rest on: range checks of the remote rows, pull threshold, paging, value text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ConsoleRulesTest {
	/**
	 * Serves the console and detail requests; the paging and detail tests change its state.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Resets the static session and fakes the running task, as the console jobs do.
	 */
	@Before
	public void loggedIn() {
		StaticMember.NORMAL_FLAG = 1;
		StaticMember.userId = 1;
		// Cleared so that the final isEmpty check proves this test sent no command.
		StaticMember.disableList.clear();
		MainActivity.setTab(0);
		ConsoleJobsTest.mainOnTop();
	}

	/**
	 * A range bound; the name is taken from the value, so value(10, 0) is named "v10.0".
	 */
	private static ValueBean value(double v, double step) {
		ValueBean b = new ValueBean();
		b.setName("v" + v);
		b.setValue(v);
		b.setStep(step);
		return b;
	}

	/**
	 * A single-setting device with power shown and the given bounds. Its empty value-text list
	 * leaves mode rows with nothing selected.
	 */
	private static DeviceBean bean(int modeType, String current, ValueBean... range) {
		DeviceBean b = new DeviceBean();
		b.setId(7);
		b.setName("d");
		b.setDigit("1");
		b.setUnit("");
		b.setCurrentDigit(current);
		b.setModeType(modeType);
		b.setSetupCount(1);
		b.setIsShowPower(1);
		b.setRangeList(Arrays.asList(range));
		b.setValueTextList(new ArrayList<ValueTextBean>());
		return b;
	}

	/**
	 * Compares the toast directly after the click without idling the looper, so the check must
	 * show its toast during the click itself.
	 */
	private static void expectToast(View button, int text) {
		ShadowToast.reset();
		button.performClick();
		assertEquals(button.getContext().getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteRowRangeChecksToastAndSendNothing() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Row 0 is already at the top bound of 10, and row 1 is at the bottom bound of 0. Row 2 is
		// a range with four bounds, and row 3 is a mode.
		List<DeviceBean> rows = Arrays.asList(bean(1, "10", value(0, 0.5), value(10, 0)),
				bean(1, "0", value(0, 0.5), value(10, 0)),
				bean(2, "15", value(10, 1), value(20, 1), value(15, 1), value(30, 1)), bean(0, "1", value(1, 1)));
		RemoteListAdapter adapter = new RemoteListAdapter(a, rows);
		// A parent for inflating the rows.
		ListView parent = new ListView(a);
		expectToast(adapter.getView(0, null, parent).findViewById(R.id.device_list_item_digit_up_btn),
				R.string.set_digit_bigger_than_range_text);
		expectToast(adapter.getView(1, null, parent).findViewById(R.id.device_list_item_digit_down_btn),
				R.string.set_digit_smaller_than_range_text);

		adapter.getView(2, null, parent).findViewById(R.id.device_list_item_set_value_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText low = (EditText) d.findViewById(R.id.set_lowest_value_edit);
		EditText high = (EditText) d.findViewById(R.id.set_highest_value_edit);
		View ok = d.findViewById(R.id.confirm_btn);
		// The checks run in this order: empty low, empty high, low above high (25 > 18), low not a
		// number, low 5 below the first bound of 10, and high 31 above the last bound of 30.
		expectToast(ok, R.string.lowest_empty_text);
		low.setText("25");
		expectToast(ok, R.string.highest_empty_text);
		high.setText("18");
		expectToast(ok, R.string.lowest_bigger_than_highest_text);
		low.setText("-");
		expectToast(ok, R.string.input_value_invalid_text);
		low.setText("5");
		expectToast(ok, R.string.lowest_out_of_range_text);
		low.setText("12");
		high.setText("31");
		expectToast(ok, R.string.highest_out_of_range_text);
		// Every rejected confirm leaves the dialog open.
		assertTrue(d.isShowing());

		adapter.getView(3, null, parent).findViewById(R.id.device_list_item_set_value_btn).performClick();
		expectToast(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn), R.string.select_mode_empty_text);
		// No command was sent, so no button was locked.
		assertTrue(StaticMember.disableList.isEmpty());
	}

	@Test
	public void loadingPastTheLastPageKeepsThePageNumber() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView pl = (PullToRefreshListView) main.findViewById(R.id.device_list_view);
		StubServerRule.await(() -> pl.getRefreshableView().getCount() == 3);
		ConsoleJobsTest.pull(pl, -600);
		StubServerRule.await(() -> pl.getRefreshableView().getCount() == 5);
		StubServerRule.await(() -> pl.getRefreshableView().getChildCount() == 5);
		ShadowToast.reset();
		// A third pull finds page 3 empty and shows the no-more-data toast.
		ConsoleJobsTest.pull(pl, -600);
		StubServerRule.await(() -> main.getString(R.string.no_more_data_text).equals(ShadowToast.getTextOfLatestToast()));
		// two more devices bound now: the next pull asks for page 3 again and finds the seventh
		synchronized (server.state()) {
			// Device 7 is a shallow copy of device 6 with a new id and sid.
			Map<String, Object> d7 = new LinkedHashMap<String, Object>(server.state().find("devices", "deviceId", 6));
			d7.put("deviceId", 7);
			d7.put("sid", "100007");
			server.state().list("devices").add(d7);
			for (Map<String, Object> d : Arrays.asList(server.state().find("devices", "deviceId", 6), d7)) {
				// Each new monitor copies monitor 1 and points at its device through mId, sidCode
				// and keyCode, giving the user seven devices.
				Map<String, Object> m = new LinkedHashMap<String, Object>(server.state().find("monitors", "mId", 1));
				m.put("mId", d.get("deviceId"));
				m.put("sidCode", d.get("sid"));
				m.put("keyCode", d.get("key"));
				server.state().list("monitors").add(m);
			}
		}
		ConsoleJobsTest.pull(pl, -600);
		// The page number stayed at 2, so this pull asks for page 3 again. That page holds only
		// the seventh device, so 5 + 1 = 6 rows.
		StubServerRule.await(() -> pl.getRefreshableView().getCount() == 6);
	}

	@Test
	public void detailValueTextIsCutOnlyPastThreeCharacters() {
		synchronized (server.state()) {
			// A three-character value, which is shown whole.
			server.state().find("devices", "deviceId", 5).put("value", "运行中");
		}
		DeviceDetailActivity a = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceId", 5)).setup().get();
		View root = a.getWindow().getDecorView();
		StubServerRule.await(() -> CloudTestBase.text(root, R.id.device_list_item_name).equals("照明控制"));
		assertEquals("运行中", CloudTestBase.text(root, R.id.device_list_item_digit));
		// This device shows no control row.
		assertEquals(View.GONE, root.findViewById(R.id.device_list_item_control_linearLayout).getVisibility());

		synchronized (server.state()) {
			// With an empty value, the digit label is empty and the activity stays open.
			server.state().find("devices", "deviceId", 5).put("value", "");
		}
		DeviceDetailActivity b = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("deviceId", 5)).setup().get();
		View rootB = b.getWindow().getDecorView();
		StubServerRule.await(() -> CloudTestBase.text(rootB, R.id.device_list_item_name).equals("照明控制"));
		assertEquals("", CloudTestBase.text(rootB, R.id.device_list_item_digit));
		assertFalse(b.isFinishing());
	}
}
