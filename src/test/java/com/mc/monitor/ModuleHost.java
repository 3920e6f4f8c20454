// Test helper for the WiFi module stand-in (stubs/module): puts module.py on its own host (network
// namespace "mcmodule", veth mcveth0 10.213.7.1 <-> 10.213.7.2) with stubs/module/netns.sh (root).
//
// Use:
//   @ClassRule public static final ModuleHost MODULE = new ModuleHost();   // netns.sh up once, down at the end
//   @Before public void setUp() { MODULE.reset(); }                        // power-on state (state.json)
//   StaticMember.broadcastAddress = ModuleHost.BROADCAST;                  // discovery finds ModuleHost.IP
//   StaticMember.multicastInterface = ModuleHost.HOST_IF;                  // smart config goes on the module's link
//   connect to ModuleHost.IP : ModuleHost.PORT (8088)
//   MODULE.value("F02")  // 220: a setting as the app decodes it (also "data.室内温度", "addr.26", "reads", "writes")
//   MODULE.state().getProperty("clock")                  // "261216135036": the last set-time, "" if none
//   MODULE.reset(Collections.singletonMap("F01", 0))     // start stopped; keys: FCode, data name, address, or
//                                                        // answer_discovery / answer_smartconfig (false = silent)
//   MODULE.awaitSmartConfig(10000).getProperty("ssid")   // what the module decoded ("password", "mac", "phone")
// The protocol file is stubs/module/protocol.xml (raw SID 170c02000207, formatted 231202000207);
// protocolXml(6, 7) gives it with a range pair as the main setting, protocolXml(3, 0) with a mode.
package com.mc.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.rules.ExternalResource;

public class ModuleHost extends ExternalResource {
	public static final String IP = "10.213.7.2", BROADCAST = "10.213.7.3", HOST_IP = "10.213.7.1", HOST_IF = "mcveth0";
	public static final int PORT = 8088, DISCOVERY_PORT = 9999, RESULT_PORT = 8801;
	public static final String SID = "170c02000207", FORMATTED_SID = "231202000207", MAC = "024d43070002";
	public static final File DIR = new File(System.getProperty("basedir", "."), "stubs/module");
	public static final File RUN = new File("/tmp/mcmodule");
	private boolean owner;

	@Override
	protected void before() throws Throwable {
		owner = script("status") != null;
		if (owner) {
			String err = script("up");
			if (err != null) {
				throw new IllegalStateException("netns.sh up failed: " + err);
			}
		}
		reset();
	}

	@Override
	protected void after() {
		if (owner) {
			script("down");
		}
	}

	/** Back to the power-on state, then the overrides; forgets the clock, counters and smart config. */
	public void reset(Map<String, ?> overrides) {
		try {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<String, ?> e : overrides.entrySet()) {
				Object v = e.getValue();
				json.append(json.length() > 1 ? "," : "").append(quote(e.getKey())).append(':')
						.append(v instanceof Number || v instanceof Boolean ? v.toString() : quote(String.valueOf(v)));
			}
			Files.write(new File(RUN, "override.json").toPath(), json.append('}').toString().getBytes(StandardCharsets.UTF_8));
			int generation = Integer.parseInt(state().getProperty("generation"));
			String pid = new String(Files.readAllBytes(new File(RUN, "module.pid").toPath())).trim();
			new ProcessBuilder("kill", "-HUP", pid).start().waitFor();
			long end = System.currentTimeMillis() + 5000;
			while (Integer.parseInt(state().getProperty("generation")) == generation) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("module did not reset, see " + RUN + "/module.log");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void reset() {
		reset(Collections.<String, Object>emptyMap());
	}

	/** The module's live state (stubs/module/module.py writes it after every change). */
	public Properties state() {
		return read(new File(RUN, "state.properties"));
	}

	public int value(String key) {
		return Integer.parseInt(state().getProperty(key));
	}

	/** SSID, password, phone and mac the module recovered by sniffing smart config; null before. */
	public Properties smartConfig() {
		File f = new File(RUN, "smartconfig.properties");
		return f.exists() ? read(f) : null;
	}

	public Properties awaitSmartConfig(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (smartConfig() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return smartConfig();
	}

	/** protocol.xml with other main settings (setup_show_id1, setup_show_id2; 0 = no second). */
	public static String protocolXml(int setupShow1, int setupShow2) throws Exception {
		String xml = new String(Files.readAllBytes(new File(DIR, "protocol.xml").toPath()), StandardCharsets.UTF_8);
		return xml.replaceFirst("<setup_show_id1>\\d+</setup_show_id1><setup_show_id2>\\d+</setup_show_id2>",
				"<setup_show_id1>" + setupShow1 + "</setup_show_id1><setup_show_id2>" + setupShow2 + "</setup_show_id2>");
	}

	private static Properties read(File f) {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception e) {
			throw new IllegalStateException("no module state in " + f + " (is it up?)", e);
		}
		return p;
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** Runs netns.sh; null on success, else its output. */
	private static String script(String cmd) {
		try {
			File out = File.createTempFile("netns", ".log");
			Process p = new ProcessBuilder("sh", new File(DIR, "netns.sh").getPath(), cmd).redirectErrorStream(true)
					.redirectOutput(out).start();
			int rc = p.waitFor();
			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			out.delete();
			return rc == 0 ? null : "exit " + rc + " " + text;
		} catch (Exception e) {
			return e.toString();
		}
	}
}
