/*
 * Checks two rules the cloud screens rely on. CaculateUtil.getSpecial turns a spec such as
 * "ALL:x/10,0:label" into labels keyed by the value a user sees. A RefreshReceiver broadcast posts
 * refresh events to EventBus and clears StaticMember.isSending. Delivered events are recorded in
 * order by the onEvent subscriber, so each test can compare the whole sequence as one string.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.mc.monitor.event.NormalEvent;
import com.mc.util.CaculateUtil;
import com.mc.util.RefreshReceiver;
import com.mc.util.StaticMember;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the cloud jobs rest on: value formulas, their labels, the refresh broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
	/**
	 * Holds the simple class name of each NormalEvent delivered while this instance is registered,
	 * in arrival order.
	 */
	private final List<String> events = new ArrayList<String>();

	@Subscribe
	public void onEvent(NormalEvent event) {
		events.add(event.getClass().getSimpleName());
	}

	@Test
	public void specialLabelsAreKeyedByTheShownValue() {
		// The leading "ALL:" entry gives the formula, and each later raw:label pair is keyed by
		// that formula applied to the raw value, printed as a double. For example, -50 becomes
		// -50/10 = "-5.0", and 300 becomes "30.0".
		Map<String, String> m = CaculateUtil.getSpecial("ALL:x/10,0:关,-50:下限,300:上限");
		assertEquals("关", m.get("0.0"));
		assertEquals("下限", m.get("-5.0"));
		assertEquals("上限", m.get("30.0"));
		// With the formula x+6, raw 13 is keyed as "19.0".
		assertEquals("满", CaculateUtil.getSpecial("ALL:x+6,13:满").get("19.0"));
		// A raw value that is not a number, here "auto", is used as the key unchanged.
		assertEquals("开", CaculateUtil.getSpecial("ALL:auto,1:开").get("auto"));
		// A spec holding only the formula gives no labels.
		assertEquals(0, CaculateUtil.getSpecial("ALL:x").size());
		assertEquals("开", CaculateUtil.getSpecial("0:关,1:开").get("1.0")); // no formula: the raw value is shown
	}

	@Test
	public void refreshBroadcastWithAndWithoutTheValueExtra() {
		Application app = RuntimeEnvironment.getApplication();
		EventBus.getDefault().register(this);
		try {
			// Set beforehand so that the later assertFalse shows the receiver clears the flag.
			StaticMember.isSending = true;
			app.sendBroadcast(new Intent("value").setClass(app, RefreshReceiver.class)); // a power command's alarm
			// Idling the main looper runs the queued broadcast receiver.
			ShadowLooper.idleMainLooper();
			assertEquals("[RefreshDeviceEvent]", events.toString());
			assertFalse(StaticMember.isSending);
			events.clear();
			// With isValue set, a RefreshValueEvent follows the RefreshDeviceEvent.
			app.sendBroadcast(new Intent("value").setClass(app, RefreshReceiver.class).putExtra("isValue", true));
			ShadowLooper.idleMainLooper();
			assertEquals("[RefreshDeviceEvent, RefreshValueEvent]", events.toString());
		} finally {
			// Unregistering in finally keeps a failed assertion from leaving this instance
			// subscribed to the process-wide default bus.
			EventBus.getDefault().unregister(this);
		}
	}
}
