// Test helper for the cloud-service stand-in (stubs/server): runs com.mc.stub.server.StubServer in-process
// and points the app's HTTP at it through http.proxyHost/http.proxyPort.
//
// Use:
//   @Rule public StubServerRule server = new StubServerRule();   // fresh state from stubs/server/data.json per test
//   ... click something that posts ...
//   StubServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);   // idles the main looper until true (5 s max)
//   server.state().text("devices", "deviceId", 3, "sysStatusValue")   // "1": a field as text
//   server.state().find("users", "userName", "demo").put("pass", md5)  // the live item (numbers are Integer)
//   server.state().list("monitors"), server.state().root.get("version"), server.state().files (uploaded faces)
// Data (stubs/server/data.json): demo / 123456 (userId 1, projects 1-2, monitors 1-5 binding devices 1-5),
// test / 654321 (userId 2, nothing). Devices: 1 single value (settings 101 main, 102 single, 103 mode, 104 time),
// 2 range "40~55" in warning, 3 mode and stopped, 4 offline, 5 no protocol (empty rangeList, no settings),
// 6 unbound (SID 100006, KEY K00006). WiFi module SID 231202000207 for ProtocolInfo. Version "1": put a
// higher "versionCode" in state().root.get("version") to offer an update.
package com.mc.monitor;

import com.mc.stub.server.State;
import com.mc.stub.server.StubServer;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

public class StubServerRule extends ExternalResource {
	private StubServer server;

	@Override
	protected void before() throws Throwable {
		server = StubServer.startLoopback(new File(System.getProperty("basedir", "."), "stubs/server/data.json"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** The stand-in's live data (lock on it when changing it while a request may run). */
	public State state() {
		return server.state;
	}

	public int port() {
		return server.port();
	}

	/** Idles the main looper every 10 ms until cond holds; fails after about 5 s. */
	public static void await(BooleanSupplier cond) {
		await(5000, cond);
	}

	/** Idles the main looper every 10 ms until cond holds; fails after about ms milliseconds. */
	public static void await(long ms, BooleanSupplier cond) {
		for (int i = 0;; i++) { // counts sleeps: Robolectric fakes System.nanoTime in test code
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) return;
			if (i >= ms / 10) Assert.fail("condition not met within " + ms + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
