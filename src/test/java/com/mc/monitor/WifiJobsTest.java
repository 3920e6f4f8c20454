/*
 * Exercises the WiFi screens end to end. It covers the network switch and list, connecting by
 * address or by auto discovery, and the live device screen with its protocol download and its
 * value, mode and range writes. It also covers the settings pages, the TCP console and the
 * SocketConnect link. The device side is ModuleHost, one instance for the class and reset before
 * each test; the cloud side is StubServerRule, which serves ProtocolInfo. Tests wait with
 * StubServerRule.await, which idles the main looper between checks, for replies arriving over
 * sockets and HTTP. Activities started through start() are recorded so tearDown can destroy them
 * and then stop the link.
 */
package com.mc.monitor;

import static com.mc.monitor.CloudTestBase.string;
import static com.mc.monitor.CloudTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.monitor.fragment.WifiFragment;
import com.mc.util.StaticMember;
import com.mc.util.SwitchButton;
import com.mc.wifi.CommunicationUtil;
import com.mc.wifi.HEXUtil;
import com.mc.wifi.NetworkConnectChangedReceiver;
import com.mc.wifi.SocketConnect;
import com.mc.wifi.TCPClientActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The WiFi screens against the module stand-in (and the cloud stand-in for ProtocolInfo). */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
	/**
	 * A JUnit class rule must be a public static field; the one module host is shared by all tests
	 * and reset in setUp.
	 */
	@ClassRule
	public static final ModuleHost MODULE = new ModuleHost();
	@Rule
	public StubServerRule server = new StubServerRule();
	/**
	 * Controllers started by this test, in start order, for tearDown to take down.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Fresh module state for each test; the broadcast address is pointed at the module host so
		// auto discovery reaches it.
		MODULE.reset();
		StaticMember.broadcastAddress = ModuleHost.BROADCAST;
		// isStop false lets the link run and reconnect; tearDown sets it back to true.
		StaticMember.isStop = false;
		// The static handlers are cleared so none left by an earlier test's screens receives this
		// test's messages.
		ConnectActivity.handler = null;
		WifiFragment.handler = null;
	}

	@After
	public void tearDown() throws Exception {
		// A failure taking down one controller is ignored so the rest, and the link shutdown
		// below, still run.
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
			}
		}
		// isStop is set before disconnecting so the link does not reconnect after the close, as
		// the last test relies on.
		StaticMember.isStop = true;
		if (StaticMember.socketConnect != null) {
			StaticMember.socketConnect.socketDisconnect();
			StaticMember.socketConnect = null;
		}
		Thread.sleep(1200); // sockets close 1 s after socketDisconnect, on the main looper
		ShadowLooper.idleMainLooper();
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		// Recorded before setup() so the activity is taken down in tearDown even if setup throws;
		// a null intent gives the default launch intent.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c.setup().get();
	}

	void setWifiConnected(boolean connected) {
		// Sets the shadow's WiFi network info so that both the detailed state and the state say
		// connected, or both say disconnected.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * A WPA2-PSK result at -50 dBm with the given SSID.
	 */
	static ScanResult scan(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = "[WPA2-PSK-CCMP]";
		r.level = -50;
		return r;
	}

	/** ConnectActivity with the module host typed in, connected: returns the live screen it opens. */
	WifiDeviceDetailActivity openLiveScreen() {
		// Types the module host's address and port and connects; the activity started from the
		// returned intent keeps its extras.
		ConnectActivity c = start(ConnectActivity.class, null);
		((EditText) c.findViewById(R.id.ip_edit)).setText(ModuleHost.IP);
		((EditText) c.findViewById(R.id.port_edit)).setText(String.valueOf(ModuleHost.PORT));
		c.findViewById(R.id.connect_btn).performClick();
		// Up to 6 s for the connection and the start of the live screen.
		StubServerRule.await(6000, () -> shadowOf(c).peekNextStartedActivity() != null);
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(WifiDeviceDetailActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(c.isFinishing());
		return start(WifiDeviceDetailActivity.class, next);
	}

	/**
	 * Picks the latest dialog and asserts it is showing and contains the given view, which
	 * identifies which dialog it is.
	 */
	Dialog dialogWith(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && d.findViewById(id) != null);
		return d;
	}

	@Test
	public void wifiScreenSwitchListAndConnecter() {
		StaticMember.NORMAL_FLAG = 1; // the network receiver is registered after login only
		// Makes WifiControlActivity the top of the running task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, WifiControlActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// WiFi starts off, with two scan results ready and the phone's WiFi connected.
		wm.setWifiEnabled(false);
		shadowOf(wm).setScanResults(Arrays.asList(scan("HomeNet"), scan("Module_AP")));
		setWifiConnected(true);

		WifiControlActivity a = start(WifiControlActivity.class, null);
		assertEquals("组播控制", text(a, R.id.title_bar_name));
		// one network receiver while shown, none while paused
		assertEquals(1, networkReceivers());
		// The counts go 1, 0, 1 across pause and resume, so the receiver must be registered in the
		// resumed state only.
		controllers.get(0).pause();
		assertEquals(0, networkReceivers());
		controllers.get(0).resume();
		assertEquals(1, networkReceivers());
		Button connect = (Button) a.findViewById(R.id.connect_btn);
		ListView list = (ListView) a.findViewById(R.id.wifi_list_view);
		// The connect button stays hidden while WiFi is off.
		assertEquals(View.GONE, connect.getVisibility());
		((SwitchButton) a.findViewById(R.id.select_network_switch)).performClick();
		assertTrue(wm.isWifiEnabled());
		// scanning restarts after each result, so run the looper task by task
		for (int i = 0; i < 10 && list.getAdapter().getCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(2, list.getAdapter().getCount());
		// Rows follow the order of the scan results, so row 1 is the second SSID.
		assertEquals("Module_AP", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.wifi_ssid_text)).getText());
		assertEquals(View.VISIBLE, connect.getVisibility());
		assertTrue(connect.isEnabled());
		assertEquals(string(R.string.connect_wifi_device_text), connect.getText().toString());

		// a network tap asks for the connecter app; it is not installed, so the market link opens
		shadowOf(app).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.farproc.wifi.connecter"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "com.android.vending.Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		// Taps row 0 by position; no row view is needed.
		list.performItemClick(null, 0, 0);
		assertEquals("Please install this app.", ShadowToast.getTextOfLatestToast());
		assertEquals(market.getData(), shadowOf(a).getNextStartedActivity().getData());
		// Turned off again so the later starts need no resolve info.
		shadowOf(app).checkActivities(false);

		connect.performClick();
		assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the phone leaves its WiFi network: the receiver turns the button unavailable
		setWifiConnected(false);
		// The broadcast reaches the registered receiver, which reads the now disconnected WiFi
		// info; up to ten tasks run until the button is disabled.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (int i = 0; i < 10 && connect.isEnabled(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertFalse(connect.isEnabled());
		assertEquals(string(R.string.wifi_device_unavailable_text), connect.getText().toString());

		((SwitchButton) a.findViewById(R.id.select_network_switch)).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, connect.getVisibility());
		assertFalse(wm.isWifiEnabled());
		assertEquals(0, list.getAdapter().getCount());
	}

	long networkReceivers() {
		// Counts only the receivers registered on the application that are
		// NetworkConnectChangedReceiver instances.
		return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof NetworkConnectChangedReceiver).count();
	}

	@Test
	public void wifiScreenRecreatedHoldsOneList() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, WifiControlActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ActivityController<WifiControlActivity> c = Robolectric.buildActivity(WifiControlActivity.class).setup();
		controllers.add(c);
		c.recreate(); // as after a rotation
		// After a recreate the container must hold exactly one child, so the fragment is not added
		// a second time.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.wifi_fragment)).getChildCount());
	}

	@Test
	public void connectByIpAndPort() {
		ConnectActivity c = start(ConnectActivity.class, null);
		((EditText) c.findViewById(R.id.ip_edit)).setText("10.213.7.300");
		((EditText) c.findViewById(R.id.port_edit)).setText("8088");
		c.findViewById(R.id.connect_btn).performClick();
		assertEquals("IP不合法", ShadowToast.getTextOfLatestToast());

		((EditText) c.findViewById(R.id.ip_edit)).setText(ModuleHost.IP);
		((EditText) c.findViewById(R.id.port_edit)).setText("8089"); // nothing listens there
		c.findViewById(R.id.connect_btn).performClick();
		StubServerRule.await(7000, () -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.isFinishing());

		// The same screen then connects to the real port.
		openLiveScreen();
	}

	@Test
	public void autoConnectFindsModuleOrTimesOut() {
		ConnectActivity c = start(ConnectActivity.class, null);
		c.findViewById(R.id.auto_btn).performClick();
		// The button shows the connecting label while discovery runs.
		assertEquals("正在连接...", text(c, R.id.auto_btn));
		StubServerRule.await(5000, () -> shadowOf(c).peekNextStartedActivity() != null);
		assertEquals(WifiDeviceDetailActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.isFinishing());

		// The module no longer answers discovery, so the attempt must time out within 15 s,
		// restore the label, re-enable the button and open nothing.
		MODULE.reset(Collections.singletonMap("answer_discovery", false));
		ConnectActivity c2 = start(ConnectActivity.class, null);
		c2.findViewById(R.id.auto_btn).performClick();
		StubServerRule.await(15000, () -> "连接超时".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("自动连接", text(c2, R.id.auto_btn));
		assertTrue(c2.findViewById(R.id.auto_btn).isEnabled());
		assertTrue(shadowOf(c2).peekNextStartedActivity() == null);
	}

	@Test
	public void liveScreenDownloadsProtocolShowsAndWrites() throws Exception {
		final WifiDeviceDetailActivity d = openLiveScreen();
		// Up to 8 s for the protocol download and the first reading.
		StubServerRule.await(8000, () -> text(d, R.id.device_list_item_digit).equals("23.5℃"));
		// The downloaded protocol is saved under PROTOCOLPATH, and its file name is kept in
		// protocol_info under the module's SID.
		assertTrue(new File(StaticMember.PROTOCOLPATH, "wifi_thermostat.xml").exists());
		assertEquals("wifi_thermostat.xml", app.getSharedPreferences("protocol_info", 0).getString(ModuleHost.SID, ""));
		assertEquals("WiFi温控器", text(d, R.id.device_list_item_name));
		assertEquals("22.0℃", text(d, R.id.device_list_item_current_digit));
		assertEquals(12, MODULE.state().getProperty("clock").length()); // the clock was set
		ExpandableListAdapter data = ((ExpandableListView) d.findViewById(R.id.device_detail_expandableListView)).getExpandableListAdapter();
		assertEquals(Arrays.asList("温度", "状态", "定时"), Arrays.asList(data.getGroup(0), data.getGroup(1), data.getGroup(2)));
		// Child 2 of group 1 is the running mode, shown with its text for the current value.
		DeviceDetailChildBean mode = (DeviceDetailChildBean) data.getChild(1, 2);
		assertEquals("运行模式=自动", mode.getName() + "=" + mode.getValue());
		assertEquals(1, data.getChildrenCount(2)); // the hidden counter is left out

		// One step up from the current 22.0℃ gives 23.0, written to F02 in tenths as 230; the
		// refresh then shows it.
		d.findViewById(R.id.device_list_item_digit_up_btn).performClick();
		StubServerRule.await(3000, () -> MODULE.value("F02") == 230);
		d.findViewById(R.id.refresh_btn).performClick();
		StubServerRule.await(3000, () -> text(d, R.id.device_list_item_current_digit).equals("23.0℃"));

		// The start button's dialog shows the off text; confirming writes 0 to F01.
		d.findViewById(R.id.device_list_item_start_btn).performClick();
		Dialog dialog = dialogWith(R.id.start_value_text);
		assertEquals(string(R.string.start_off_text), ((TextView) dialog.findViewById(R.id.start_value_text)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		StubServerRule.await(3000, () -> MODULE.value("F01") == 0);
	}

	/** The protocol file stored on the phone (same name and version as the cloud's) with other main settings. */
	WifiDeviceDetailActivity openWithStoredProtocol(int setupShow1, int setupShow2) throws Exception {
		// Builds the protocol text from the module host with the given main-setting numbers and
		// stores it before connecting.
		return openWithStoredProtocol(ModuleHost.protocolXml(setupShow1, setupShow2));
	}

	WifiDeviceDetailActivity openWithStoredProtocol(String xml) throws Exception {
		// The file is written and its name mapped to the SID in protocol_info before the live
		// screen opens, so that the screen finds a stored protocol.
		File dir = new File(StaticMember.PROTOCOLPATH);
		dir.mkdirs();
		Files.write(new File(dir, "wifi_thermostat.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		app.getSharedPreferences("protocol_info", 0).edit().putString(ModuleHost.SID, "wifi_thermostat.xml").commit();
		return openLiveScreen();
	}

	@Test
	public void modeSetFromLiveScreen() throws Exception {
		// With main setting 3 the current-value area shows the mode text, the value 3, with the
		// unit appended.
		final WifiDeviceDetailActivity d = openWithStoredProtocol(3, 0);
		StubServerRule.await(8000, () -> text(d, R.id.device_list_item_current_digit).equals("自动℃"));
		d.findViewById(R.id.device_list_item_set_value_btn).performClick();
		Dialog dialog = dialogWith(R.id.set_mode_radio_group);
		ViewGroup modes = (ViewGroup) dialog.findViewById(R.id.set_mode_radio_group);
		// Four modes, with the fourth checked for the current value 3; choosing the third writes 2
		// to F03.
		assertEquals(4, modes.getChildCount());
		assertTrue(((android.widget.RadioButton) modes.getChildAt(3)).isChecked());
		assertEquals("通风", ((TextView) modes.getChildAt(2)).getText().toString());
		modes.getChildAt(2).performClick();
		dialog.findViewById(R.id.confirm_btn).performClick();
		StubServerRule.await(3000, () -> MODULE.value("F03") == 2);
	}

	@Test
	public void rangeSetWithStoredProtocol() throws Exception {
		// Main settings 6 and 7 show the range "16.0~30.0℃", and the up button is hidden for a
		// range.
		final WifiDeviceDetailActivity d = openWithStoredProtocol(6, 7);
		StubServerRule.await(8000, () -> text(d, R.id.device_list_item_current_digit).equals("16.0~30.0℃"));
		assertEquals(View.GONE, d.findViewById(R.id.device_list_item_digit_up_btn).getVisibility());

		d.findViewById(R.id.device_list_item_set_value_btn).performClick();
		Dialog dialog = dialogWith(R.id.set_lowest_value_edit);
		((EditText) dialog.findViewById(R.id.set_lowest_value_edit)).setText("18");
		((EditText) dialog.findViewById(R.id.set_highest_value_edit)).setText("40");
		dialog.findViewById(R.id.confirm_btn).performClick();
		// A highest value of 40 is refused with the out-of-range toast and the dialog stays open.
		assertEquals(string(R.string.highest_out_of_range_text), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.set_highest_value_edit)).setText("28");
		dialog.findViewById(R.id.confirm_btn).performClick();
		// 18 and 28 are written as 180 to F06 and 28 to F07, and the refresh then shows
		// "18.0~28.0℃".
		StubServerRule.await(3000, () -> MODULE.value("F06") == 180 && MODULE.value("F07") == 28);
		d.findViewById(R.id.refresh_btn).performClick();
		StubServerRule.await(3000, () -> text(d, R.id.device_list_item_current_digit).equals("18.0~28.0℃"));
	}

	/** Opens the setting `name` from the live screen's settings page. */
	WifiDeviceControlActivity openSetting(WifiDeviceDetailActivity d, String name) {
		// Builds each child row of every group, clicks the first whose name text matches and
		// starts the control screen from the resulting intent; no match fails the test.
		ExpandableListView list = (ExpandableListView) d.findViewById(R.id.device_setting_detail_expandableListView);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, list);
				if (((TextView) row.findViewById(R.id.device_detail_child_item_name)).getText().toString().equals(name)) {
					row.performClick();
					Intent next = shadowOf(d).getNextStartedActivity();
					assertEquals(WifiDeviceControlActivity.class.getName(), next.getComponent().getClassName());
					return start(WifiDeviceControlActivity.class, next);
				}
			}
		}
		throw new AssertionError("no setting " + name);
	}

	@Test
	public void settingsPageSetsSingleValueAndMode() {
		final WifiDeviceDetailActivity d = openLiveScreen();
		StubServerRule.await(8000, () -> text(d, R.id.device_list_item_digit).equals("23.5℃"));

		WifiDeviceControlActivity single = openSetting(d, "设定温度");
		// The minimum button shows the protocol's lower limit.
		assertEquals("5.0℃", ((Button) single.findViewById(R.id.minimum_btn)).getText().toString());
		View arc = single.findViewById(R.id.seekArc);
		// Lifting a touch on the arc opens the value dialog; 40 is refused with the over-limit
		// toast.
		arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Dialog dialog = dialogWith(R.id.set_value_edit);
		((EditText) dialog.findViewById(R.id.set_value_edit)).setText("40");
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertEquals(string(R.string.set_value_out_of_limit_text), ShadowToast.getTextOfLatestToast());
		arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		dialog = dialogWith(R.id.set_value_edit);
		((EditText) dialog.findViewById(R.id.set_value_edit)).setText("25.5");
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertTrue(single.isFinishing());
		StubServerRule.await(3000, () -> MODULE.value("F02") == 255);

		WifiDeviceControlActivity mode = openSetting(d, "运行模式");
		// Confirming without scrolling offers the mode the wheel already shows, the current Auto;
		// it is cancelled.
		mode.findViewById(R.id.title_top_right).performClick(); // unscrolled: the mode the wheel stands on
		dialog = dialogWith(R.id.mode_value_text);
		assertEquals("自动", ((TextView) dialog.findViewById(R.id.mode_value_text)).getText().toString());
		dialog.findViewById(R.id.cancel_btn).performClick();
		ViewGroup items = (ViewGroup) ((ViewGroup) mode.findViewById(R.id.wheel_view)).getChildAt(0);
		assertEquals("制热", ((TextView) items.getChildAt(2)).getText().toString());
		// Tapping the wheel's child 2 selects the mode with value 1 and writes that to F03.
		items.getChildAt(2).performClick();
		dialog = dialogWith(R.id.mode_value_text);
		assertEquals("制热", ((TextView) dialog.findViewById(R.id.mode_value_text)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		StubServerRule.await(3000, () -> MODULE.value("F03") == 1);
	}

	@Test
	public void modeWhoseValuesAreNotListPositions() throws Exception {
		// Cuts the mode text down to values 1 and 3, so the list positions 0 and 1 no longer equal
		// the values.
		final WifiDeviceDetailActivity d = openWithStoredProtocol(ModuleHost.protocolXml(2, 0).replace(
				"0:制冷,1:制热,2:通风,3:自动</valuetext><isshow>1</isshow><off>", "1:制热,3:自动</valuetext><isshow>1</isshow><off>"));
		StubServerRule.await(8000, () -> text(d, R.id.device_list_item_digit).equals("23.5℃"));
		WifiDeviceControlActivity mode = openSetting(d, "运行模式");
		// Opening this setting shows the mode dialog straight away, for the current value 3.
		Dialog dialog = dialogWith(R.id.mode_value_text); // the wheel stands on the current mode, value 3
		assertEquals("自动", ((TextView) dialog.findViewById(R.id.mode_value_text)).getText().toString());
		dialog.findViewById(R.id.cancel_btn).performClick();
		((ViewGroup) ((ViewGroup) mode.findViewById(R.id.wheel_view)).getChildAt(0)).getChildAt(1).performClick();
		dialog = dialogWith(R.id.mode_value_text);
		assertEquals("制热", ((TextView) dialog.findViewById(R.id.mode_value_text)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		StubServerRule.await(3000, () -> MODULE.value("F03") == 1);
	}

	@Test
	public void tcpConsoleSendsReadAndShowsFrame() throws Exception {
		TCPClientActivity t = start(TCPClientActivity.class, null);
		((EditText) t.findViewById(R.id.ip_edit)).setText(ModuleHost.IP);
		((EditText) t.findViewById(R.id.port_edit)).setText(String.valueOf(ModuleHost.PORT));
		// Connecting shows the send area at once; the 500 ms sleep gives the socket time to
		// connect before sending.
		t.findViewById(R.id.connect_btn).performClick();
		assertEquals(View.VISIBLE, t.findViewById(R.id.send_layout).getVisibility());
		Thread.sleep(500);
		((EditText) t.findViewById(R.id.send_edit)).setText("01 03 FF FF FF FF");
		t.findViewById(R.id.send_btn).performClick();
		final EditText recv = (EditText) t.findViewById(R.id.receive_edit);
		StubServerRule.await(3000, () -> recv.getText().length() > 1);
		String frame = recv.getText().toString().substring(1);
		// The reply must start with the command's first two bytes, contain the module's SID and
		// pass the CRC check.
		assertTrue(frame, frame.startsWith("0103") && frame.contains(ModuleHost.SID));
		assertTrue(CommunicationUtil.crcCheck(HEXUtil.hexStringToBytes(frame)));
		assertEquals(1, MODULE.value("reads")); // the module took the command: its CRC was sent

		t.findViewById(R.id.clear_btn).performClick();
		assertEquals("", recv.getText().toString());
		// The close lands on the main looper about 1 s after disconnect, hence the 1.2 s sleep and
		// the idle; a send afterwards must not reach the module, so reads stays 1.
		t.findViewById(R.id.disconnect_btn).performClick();
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		t.findViewById(R.id.send_btn).performClick();
		Thread.sleep(300);
		assertEquals(1, MODULE.value("reads"));
	}

	/** The live link to a peer that sends each frame in two pieces and then closes: frames are joined, each drop is reported once. */
	@Test
	public void linkJoinsSplitFramesAndReportsEachDrop() throws Exception {
		byte[] frame = HEXUtil.hexStringToBytes("010321170c0100010c010166860000000000010304501500de00de00dd13ba13ba000000000300000200000000000000003af5be");
		final List<String> got = new ArrayList<String>();
		// Records the "order" string of what-1 messages and "what" plus the number for any other
		// message, on the main looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.what == 1 ? m.getData().getString("order") : "what" + m.what);
			}
		};
		// Port 0 picks a free loopback port; the 8 s accept timeout makes a missing reconnect fail
		// the test instead of hanging it.
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(8000);
			SocketConnect link = new SocketConnect("127.0.0.1", peer.getLocalPort());
			link.connectToServer();
			link.SocketReceive(handler);
			for (int i = 0; i < 3; i++) { // after the first, each accept is the reconnect that follows a close
				try (Socket s = peer.accept()) {
					Thread.sleep(300);
					// The frame goes out as its first 10 bytes and then the rest 300 ms later, so
					// the link must join the two reads into one frame.
					s.getOutputStream().write(frame, 0, 10);
					Thread.sleep(300);
					s.getOutputStream().write(frame, 10, frame.length - 10);
					// Entries expected after connection i are 2i+1: i=0 gives the frame (1), i=1
					// adds a drop and a frame (3), i=2 reaches 5.
					final int n = 2 * i + 1;
					StubServerRule.await(3000, () -> got.size() >= n);
					// Set before the try block closes the socket, so only the third close finds
					// isStop true.
					StaticMember.isStop = i == 2; // the last close ends the link
				}
			}
			// Lets any late message from the last close arrive before checking that none was sent.
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
			link.socketDisconnect();
		}
		String f = HEXUtil.bytesToHexString(frame);
		// One drop report between each pair of frames and none after the final close.
		assertEquals(Arrays.asList(f, "what2", f, "what2", f), got);
	}
}
