/*
 * Tests that the smart config screen sends the phone's WiFi name and password so the module on its
 * own network namespace decodes them, answers with its MAC, and stops on time. ModuleHost brings
 * the link up once per class; each test resets the module, keeps multicast on that link and fakes
 * a WiFi connection to "HomeNet". SmartConfigTool2's timings are static, so tearDown destroys
 * every screen, stops any sending and puts the timings back to the values the settings screen
 * shows at first.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mc.util.StaticMember;
import com.velmevan.easy.joine.lib.Setting2Activity;
import com.velmevan.easy.joine.lib.SmartConfigTool2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Smart config sends the phone's WiFi credentials; the module stand-in sniffs them on its link. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigJobsTest {
	@ClassRule
	public static final ModuleHost MODULE = new ModuleHost();
	/**
	 * Every built controller is recorded so tearDown can destroy each screen, including ones a
	 * test leaves running.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		MODULE.reset();
		StaticMember.multicastInterface = ModuleHost.HOST_IF; // multicast stays on the module's link
		// Robolectric's WiFi is set to connected with this SSID and BSSID; the screen shows the
		// SSID in quotes.
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wm).setConnectionInfo(info);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
		// Stops any send still running, so it cannot reach the next test's module.
		SmartConfigTool2.stopSend();
		// The four timings go back to 20, 500, 5 and 8, the values the settings test expects at
		// start.
		SmartConfigTool2.CODE_TIME = 20;
		SmartConfigTool2.CODE_INTERVAL_TIME = 500;
		SmartConfigTool2.CODE_TIMES = 5;
		SmartConfigTool2.CODE_INTERVAL_TIMES = 8;
	}

	SmartConfigActivityDemoBak startConfig() {
		return startConfig("12341234");
	}

	SmartConfigActivityDemoBak startConfig(String pwd) {
		ActivityController<SmartConfigActivityDemoBak> c = Robolectric.buildActivity(SmartConfigActivityDemoBak.class);
		controllers.add(c);
		SmartConfigActivityDemoBak a = c.setup().get();
		// The screen shows the SSID it read from WifiManager, quoted.
		assertEquals("\"HomeNet\"", ((TextView) a.findViewById(R.id.smart_config_ssid_text)).getText().toString());
		((EditText) a.findViewById(R.id.smart_config_pwd_edit)).setText(pwd);
		a.findViewById(R.id.smart_config_connect_btn).performClick();
		return a;
	}

	static String result(SmartConfigActivityDemoBak a) {
		return ((TextView) a.findViewById(R.id.smart_config_result_text)).getText().toString();
	}

	@Test
	public void moduleDecodesCredentialsAndAnswersWithItsMac() throws Exception {
		final SmartConfigActivityDemoBak a = startConfig();
		assertEquals(a.getString(R.string.tip_configuring_device), result(a));
		// Waits up to 20 s for the module to write what it decoded.
		Properties seen = MODULE.awaitSmartConfig(20000);
		assertEquals("HomeNet", seen.getProperty("ssid"));
		assertEquals("12341234", seen.getProperty("password"));
		// The MAC the module answers with is appended to the success tip, and connect can be
		// pressed again.
		StubServerRule.await(5000, () -> result(a).endsWith(ModuleHost.MAC));
		assertEquals(a.getString(R.string.tip_device_config_success) + ModuleHost.MAC, result(a));
		assertTrue(a.findViewById(R.id.smart_config_connect_btn).isEnabled());
	}

	@Test
	public void nonAsciiPasswordReachesModule() throws Exception {
		startConfig("密码12341234");
		Properties seen = MODULE.awaitSmartConfig(20000);
		// Compares with null when nothing was decoded, so a failure shows the expected password
		// and not an exception.
		assertEquals("密码12341234", seen == null ? null : seen.getProperty("password"));
	}

	/** Threads sending smart config now. */
	static long senders() {
		// Counts live threads with a frame in a nested class of SmartConfigTool2.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().startsWith(SmartConfigTool2.class.getName() + "$"))).count();
	}

	@Test
	public void leftScreenLeavesTheNextAttemptAlone() {
		startConfig();
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		// After 20 s of looper time the first screen is destroyed, then the module is reset so
		// only the second attempt is decoded.
		controllers.remove(0).pause().stop().destroy(); // back out, then try again at once
		MODULE.reset();
		final SmartConfigActivityDemoBak b = startConfig();
		// Ten more seconds make 30 since the first start; the second screen must still show its
		// own progress.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the first screen's 30 s end here
		assertEquals(b.getString(R.string.tip_configuring_device), result(b));
		StubServerRule.await(3000, () -> senders() == 1); // the first screen's sender has ended
		StubServerRule.await(20000, () -> result(b).endsWith(ModuleHost.MAC));
	}

	@Test
	public void silentModuleTimesOutAfter30s() {
		// The module decodes but does not answer, so only the 30 s timeout can end the attempt.
		MODULE.reset(Collections.singletonMap("answer_smartconfig", false));
		SmartConfigActivityDemoBak a = startConfig();
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertEquals(a.getString(R.string.tip_configuring_device), result(a));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(a.getString(R.string.tip_config_timeout), result(a));
	}

	@Test
	public void settingsScreenSavesTimingsAndRefusesText() {
		ActivityController<SmartConfigActivityDemoBak> c = Robolectric.buildActivity(SmartConfigActivityDemoBak.class);
		controllers.add(c);
		SmartConfigActivityDemoBak a = c.setup().get();
		a.findViewById(R.id.title_top_right).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		ActivityController<Setting2Activity> sc = Robolectric.buildActivity(Setting2Activity.class, next);
		controllers.add(sc);
		Setting2Activity s = sc.setup().get();
		// Setting2Activity uses these ids for its four fields, in the order CODE_TIME,
		// CODE_INTERVAL_TIME, CODE_TIMES and CODE_INTERVAL_TIMES.
		int[] ids = { com.mc.utils.R.id.md__translationY, R.id.auto_focus, R.id.decode, R.id.decode_failed };
		String[] shown = new String[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = ((EditText) s.findViewById(ids[i])).getText().toString();
		}
		assertEquals("20 500 5 8", String.join(" ", shown));

		((EditText) s.findViewById(ids[2])).setText("x");
		s.findViewById(R.id.decode_succeeded).performClick();
		assertEquals("请检查所有设置是否正确", ShadowToast.getTextOfLatestToast());
		assertEquals(5, SmartConfigTool2.CODE_TIMES);
		assertFalse(s.isFinishing());

		String[] typed = { "30", "600", "4", "6" };
		for (int i = 0; i < 4; i++) {
			((EditText) s.findViewById(ids[i])).setText(typed[i]);
		}
		// All four numbers: they are stored in SmartConfigTool2's static fields and the screen
		// finishes.
		s.findViewById(R.id.decode_succeeded).performClick();
		assertEquals(30, SmartConfigTool2.CODE_TIME);
		assertEquals(600, SmartConfigTool2.CODE_INTERVAL_TIME);
		assertEquals(4, SmartConfigTool2.CODE_TIMES);
		assertEquals(6, SmartConfigTool2.CODE_INTERVAL_TIMES);
		assertTrue(s.isFinishing());
	}
}
