// Stand-in for the cloud service (the app's *.example:5017 hosts): routes on the path only, answers the
// .ashx form POSTs from the in-memory State loaded from data.json, and serves the APK, protocol XML and faces.
// Run: java com.mc.stub.server.StubServer <port|0> [stubs/server/data.json]  (prints the port when ready).
// Fields of the endpoints the first commit does not call: User/UserRegist userName (URL-encoded by the app),
// phone, password (md5); Project/AddProject userId, action (0 add, 1 edit), pId, and the
// URL-encoded pName, pAddressName, pContent, with pAddressId.
package com.mc.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
	public final State state;
	private final File dir;
	private final HttpServer http;
	private final Random random = new Random();

	private interface Endpoint {
		Map<String, Object> call(Map<String, String> f) throws Exception;
	}

	private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();

	public static void main(String[] args) throws Exception {
		StubServer s = start(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				args.length > 0 ? Integer.parseInt(args[0]) : 0),
				new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
		System.out.println(s.port());
	}

	/** Starts a server on addr with state freshly loaded from the data file. */
	public static StubServer start(InetSocketAddress addr, File data) throws IOException {
		return new StubServer(addr, data);
	}

	public static StubServer startLoopback(File data) throws IOException {
		return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), data);
	}

	private StubServer(InetSocketAddress addr, File data) throws IOException {
		state = new State(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		dir = data.getAbsoluteFile().getParentFile();
		relativeDates();
		routes();
		http = HttpServer.create(addr, 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		byte[] body = readAll(ex.getRequestBody());
		if (path.startsWith("/tools/") && path.endsWith(".ashx")) {
			Endpoint e = routes.get(path.substring(7, path.length() - 5));
			if (e == null) {
				send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = form(new String(body, StandardCharsets.ISO_8859_1));
			if (ex.getRequestURI().getRawQuery() != null) form.putAll(form(ex.getRequestURI().getRawQuery()));
			Map<String, Object> answer;
			synchronized (state) {
				answer = e.call(form);
			}
			send(ex, 200, "application/json;charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] file = file(path.substring(1));
		if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else send(ex, 200, path.endsWith(".xml") ? "text/xml" : path.endsWith(".apk")
				? "application/vnd.android.package-archive" : "image/jpeg", file);
	}

	private byte[] file(String path) throws IOException {
		synchronized (state) {
			if (state.files.containsKey(path)) return state.files.get(path);
		}
		if (path.equals("files/app.apk")) return apk();
		if (path.startsWith("files/") && state.find("protocols", "name", path.substring(6)) != null) {
			File f = protocolFile();
			return f == null ? null : Files.readAllBytes(f.toPath());
		}
		return null;
	}

	/** The WiFi module stand-in's protocol file (stubs/module/protocol.xml), or null. */
	private File protocolFile() {
		File f = new File(dir, "../module/protocol.xml");
		return f.isFile() ? f : null;
	}

	/** A small APK-shaped file (a zip with a manifest entry) for the update download. */
	private static byte[] apk() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write("stand-in APK served by the cloud stand-in\n".getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	// ---------------------------------------------------------------- helpers

	/** The named field as sent, or "". */
	private static String p(Map<String, String> f, String name) {
		return f.containsKey(name) ? f.get(name) : "";
	}

	/** A field the app URL-encodes itself before sending: decoded once more. */
	private static String enc(Map<String, String> f, String name) {
		String v = p(f, name);
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	private static int n(Map<String, String> f, String name) {
		try {
			return (int) Double.parseDouble(p(f, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int num(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : (int) Double.parseDouble(String.valueOf(o));
	}

	private static double dbl(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim());
	}

	private static String fmt(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map(kv);
		m.put("code", 1);
		m.put("msg", "成功");
		return m;
	}

	private static Map<String, Object> fail(String msg) {
		return map("code", 0, "msg", msg);
	}

	private static Map<String, Object> pick(Map<String, Object> m, String... keys) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (String k : keys) o.put(k, m.get(k));
		return o;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> items(Object l) {
		return l == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) l;
	}

	private Map<String, Object> user(Map<String, String> f) {
		return state.find("users", "userId", n(f, "userId"));
	}

	private List<Map<String, Object>> monitorsOf(int userId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : state.list("monitors"))
			if (num(m.get("userId")) == userId) out.add(m);
		return out;
	}

	/** The device a monitor point binds through its SID and KEY, or null. */
	private Map<String, Object> boundDevice(Map<String, Object> m) {
		Map<String, Object> d = state.find("devices", "sid", m.get("sidCode"));
		return d != null && String.valueOf(d.get("key")).equals(m.get("keyCode")) ? d : null;
	}

	private List<Map<String, Object>> devicesOf(int userId, String keyword) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : monitorsOf(userId)) {
			Map<String, Object> d = boundDevice(m);
			if (d != null && String.valueOf(d.get("deviceName")).contains(keyword)) out.add(d);
		}
		return out;
	}

	private Map<String, Object> userDevice(Map<String, String> f) {
		int id = n(f, "deviceId");
		for (Map<String, Object> d : devicesOf(n(f, "userId"), ""))
			if (num(d.get("deviceId")) == id) return d;
		return null;
	}

	private List<Map<String, Object>> setups(Map<String, Object> d) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : items(d.get("setValueList"))) out.addAll(items(g.get("valueList")));
		return out;
	}

	/** The setting shown as the device's main set value (the device's "id" is its id), or null. */
	private Map<String, Object> mainSetup(Map<String, Object> d) {
		for (Map<String, Object> s : setups(d))
			if (State.same(s.get("id"), d.get("id"))) return s;
		return null;
	}

	private static final String[] SETUP_KEYS = { "modeType", "cmdList", "setValue", "setValueText", "rangeList",
			"valueTextList" };

	/** A device as the list endpoints answer it; the main set value comes from its main setting. */
	private Map<String, Object> view(Map<String, Object> d) {
		Map<String, Object> o = new LinkedHashMap<String, Object>(d);
		for (String k : new String[] { "key", "showValueList", "setValueList" }) o.remove(k);
		Map<String, Object> main = mainSetup(d);
		if (main != null) for (String k : SETUP_KEYS) o.put(k, main.get(k));
		o.put("setupCount", setups(d).size());
		return o;
	}

	/**
	 * The console's screens (DeviceShow, DeviceInfo) read a range setting's rangeList as four entries:
	 * lower bound min and max, upper bound min and max. Both bounds share the stored [min, max].
	 */
	private static Map<String, Object> bothBounds(Map<String, Object> o) {
		List<Object> range = o.get("rangeList") instanceof List ? new ArrayList<Object>((List<?>) o.get("rangeList")) : null;
		if (num(o.get("modeType")) == 2 && range != null && range.size() == 2) {
			range.addAll(new ArrayList<Object>(range));
			o.put("rangeList", range);
		}
		return o;
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
	}

	/** Alerts and reports are dated relative to today in the data file ("daysAgo", "monthsAgo"). */
	private void relativeDates() {
		for (Map<String, Object> a : state.list("alerts"))
			if (a.containsKey("daysAgo")) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, -num(a.remove("daysAgo")));
				a.put("date", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
			}
		for (Map<String, Object> r : state.list("reports"))
			if (r.containsKey("monthsAgo")) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, -num(r.remove("monthsAgo")));
				r.put("year", c.get(Calendar.YEAR));
				r.put("month", c.get(Calendar.MONTH) + 1);
			}
	}

	// ---------------------------------------------------------------- endpoints

	private void routes() {
		routes.put("User/UserLogin", f -> {
			Map<String, Object> u = state.find("users", "userName", enc(f, "userName"));
			if (u == null || !String.valueOf(u.get("pass")).equalsIgnoreCase(p(f, "pass")))
				return fail("用户名或密码错误");
			return ok("userLogins", Arrays.asList(pick(u, "userId", "userName", "trueName")));
		});
		routes.put("User/GetVersion", f -> {
			Object v = state.root.get("version");
			return v == null ? map("code", 0, "versionCode", "", "url", "") : ok("versionCode",
					((Map<?, ?>) v).get("versionCode"), "url", ((Map<?, ?>) v).get("url"));
		});
		routes.put("User/UserRegist", f -> {
			String name = enc(f, "userName"), pass = p(f, "password");
			if (name.trim().isEmpty() || pass.isEmpty()) return fail("用户名和密码不能为空");
			if (state.find("users", "userName", name) != null) return fail("用户名已存在");
			int id = state.nextId("users", "userId");
			state.list("users").add(map("userId", id, "userName", name, "pass", pass.toLowerCase(), "phone",
					p(f, "phone"), "trueName", name, "company", "", "face", "", "push", 1));
			return ok("userId", id);
		});
		routes.put("User/MsgValid", f -> {
			Map<String, Object> u = state.find("users", "userName", enc(f, "userName"));
			if (u == null) return fail("用户不存在");
			String code = String.format("%06d", random.nextInt(1000000));
			u.put("vCode", code);
			return ok("vCode", code);
		});
		routes.put("User/UserFindPwd", f -> {
			Map<String, Object> u = state.find("users", "userName", enc(f, "userName"));
			if (u == null || p(f, "password").isEmpty()) return fail("用户不存在");
			u.put("pass", p(f, "password").toLowerCase());
			u.remove("vCode");
			return ok();
		});
		routes.put("User/UserUpdate", f -> {
			Map<String, Object> u = user(f);
			if (u == null || !String.valueOf(u.get("pass")).equalsIgnoreCase(p(f, "oldPass")))
				return fail("原密码错误");
			if (p(f, "newPass").isEmpty()) return fail("新密码不能为空");
			u.put("pass", p(f, "newPass").toLowerCase());
			return ok();
		});
		Endpoint show = f -> {
			Map<String, Object> u = user(f);
			if (u == null) return fail("用户不存在");
			int uid = num(u.get("userId")), projects = 0;
			for (Map<String, Object> pr : state.list("projects"))
				if (num(pr.get("userId")) == uid) projects++;
			Object v = state.root.get("version");
			double latest = v == null ? 0 : dbl(((Map<?, ?>) v).get("versionCode"));
			double cur = p(f, "currentVersion").matches("[0-9.]+") ? dbl(p(f, "currentVersion")) : 0;
			return ok("entitys", Arrays.asList(map("face", u.get("face"), "trueName", u.get("trueName"), "company",
					URLEncoder.encode(String.valueOf(u.get("company")), "UTF-8"), "projectNum", projects, "monitorNum",
					monitorsOf(uid).size(), "isLatestVersion", cur >= latest ? 1 : 0, "push", u.get("push"))));
		};
		routes.put("User/UserShowV2", show);
		routes.put("User/UserShow", show);
		routes.put("User/UpdatePush", f -> {
			Map<String, Object> u = user(f);
			String t = p(f, "pushType");
			if (u == null || !(t.equals("0") || t.equals("1"))) return fail("设置失败");
			u.put("push", Integer.parseInt(t));
			return ok();
		});
		routes.put("User/UserUploadPhoto", f -> {
			Map<String, Object> u = user(f);
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(p(f, "photo").replace(' ', '+'));
			} catch (IllegalArgumentException e) {
				img = new byte[0];
			}
			if (u == null || img.length == 0) return fail("上传失败");
			int n = 1;
			while (state.files.containsKey("upload/face" + u.get("userId") + "_" + n + ".jpg")) n++;
			String path = "upload/face" + u.get("userId") + "_" + n + ".jpg";
			state.files.put(path, img);
			u.put("face", path);
			return ok("face", path);
		});
		routes.put("FeedBack/FeedbackAdd", f -> {
			String title = enc(f, "feedTitle");
			if (user(f) == null || title.trim().isEmpty()) return fail("标题不能为空");
			state.list("feedbacks").add(map("userId", n(f, "userId"), "feedTitle", title, "feedContent",
					enc(f, "feedContent"), "date", now("yyyy-MM-dd HH:mm")));
			return ok();
		});
		routes.put("Article/Help", f -> ok("list", state.list("help")));
		routes.put("Article/Service", f -> {
			String city = enc(f, "cityName");
			Map<String, Object> hit = null;
			for (Map<String, Object> s : state.list("services")) {
				String c = String.valueOf(s.get("cityName"));
				if (c.isEmpty() ? hit == null : !city.isEmpty() && (city.contains(c) || c.contains(city))) hit = s;
			}
			return hit == null ? fail("没有服务电话") : ok("phone", hit.get("phone"));
		});

		// ---- monitor points and projects
		routes.put("Monitor/MonitorTypeList", f -> ok("monitorTypeList", state.list("monitorTypes")));
		routes.put("Monitor/UserMonitorV2", f -> {
			int pid = n(f, "projectId");
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : monitorsOf(n(f, "userId"))) {
				if (pid != 0 && num(m.get("pId")) != pid) continue;
				Map<String, Object> o = pick(m, "mId", "mName", "pId", "pName", "sidCode", "keyCode", "delayTime",
						"stopMsgTime", "msgQty", "switches", "content", "monitorType", "phone", "monitorTypeName");
				Map<String, Object> pr = state.find("projects", "pId", m.get("pId"));
				Map<String, Object> t = state.find("monitorTypes", "id", m.get("monitorType"));
				o.put("pName", pr == null ? "" : pr.get("pName"));
				o.put("monitorTypeName", t == null ? "" : t.get("name"));
				out.add(o);
			}
			return ok("monitorList", out);
		});
		routes.put("Monitor/AddMonitorNew", f -> {
			int uid = n(f, "userId"), pid = n(f, "pId"), action = n(f, "action");
			String name = enc(f, "monitorName"), sid = enc(f, "sidCode"), key = enc(f, "keyCode");
			if (user(f) == null) return fail("用户不存在");
			if (name.trim().isEmpty() || sid.isEmpty() || key.isEmpty()) return fail("信息不完整");
			Map<String, Object> m = null;
			if (action == 1) {
				m = state.find("monitors", "mId", n(f, "monitorId"));
				if (m == null || num(m.get("userId")) != uid) return fail("监控点不存在");
			}
			Map<String, Object> d = state.find("devices", "sid", sid);
			if (d == null || !String.valueOf(d.get("key")).equals(key)) return fail("SID或KEY错误");
			Map<String, Object> other = state.find("monitors", "sidCode", sid);
			if (other != null && other != m) return fail("该设备已被绑定");
			if (m == null) {
				m = map("mId", state.nextId("monitors", "mId"), "userId", uid);
				state.list("monitors").add(m);
			}
			m.putAll(map("pId", pid, "mName", name, "sidCode", sid, "keyCode", key, "delayTime", n(f, "delayTime"),
					"stopMsgTime", enc(f, "stopMsgTime"), "msgQty", n(f, "msgQty"), "switches", n(f, "switches"),
					"content", enc(f, "content"), "monitorType", n(f, "monitorType"), "phone", p(f, "phone")));
			return ok();
		});
		routes.put("Monitor/UnbindMonitor", f -> {
			for (Iterator<Map<String, Object>> it = state.list("monitors").iterator(); it.hasNext();) {
				Map<String, Object> m = it.next();
				if (num(m.get("userId")) == n(f, "userId") && p(f, "sid").equals(m.get("sidCode"))) {
					it.remove();
					return ok();
				}
			}
			return fail("监控点不存在");
		});
		routes.put("Project/UserProject", f -> {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> pr : state.list("projects"))
				if (num(pr.get("userId")) == n(f, "userId"))
					out.add(pick(pr, "pId", "pName", "pAddressId", "pAddressName", "pContent"));
			return ok("projectList", out);
		});
		routes.put("Project/UserProjectShow", f -> {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> pr : state.list("projects"))
				if (num(pr.get("userId")) == n(f, "userId")) out.add(pick(pr, "pId", "pName"));
			return ok("projectList", out);
		});
		routes.put("Project/AddProject", f -> {
			int uid = n(f, "userId");
			String name = enc(f, "pName");
			if (user(f) == null) return fail("用户不存在");
			if (name.trim().isEmpty()) return fail("项目名称不能为空");
			Map<String, Object> pr = null;
			if (n(f, "action") == 1) {
				pr = state.find("projects", "pId", n(f, "pId"));
				if (pr == null || num(pr.get("userId")) != uid) return fail("项目不存在");
			}
			if (pr == null) {
				pr = map("pId", state.nextId("projects", "pId"), "userId", uid);
				state.list("projects").add(pr);
			}
			pr.putAll(map("pName", name, "pAddressId", n(f, "pAddressId"), "pAddressName", enc(f, "pAddressName"),
					"pContent", enc(f, "pContent")));
			return ok("pId", pr.get("pId"));
		});
		routes.put("Equipment/EquipShow", f -> {
			Map<Object, Map<String, Object>> groups = new LinkedHashMap<Object, Map<String, Object>>();
			for (Map<String, Object> pr : state.list("projects"))
				if (num(pr.get("userId")) == n(f, "userId"))
					groups.put(num(pr.get("pId")), map("pId", pr.get("pId"), "pName", pr.get("pName"), "monList",
							new ArrayList<Object>()));
			for (Map<String, Object> m : monitorsOf(n(f, "userId"))) {
				Map<String, Object> g = groups.get(num(m.get("pId")));
				if (g == null) groups.put(num(m.get("pId")), g = map("pId", m.get("pId"), "pName", "未分组", "monList",
						new ArrayList<Object>()));
				items(g.get("monList")).add(pick(m, "mId", "mName"));
			}
			return ok("monitorList", new ArrayList<Object>(groups.values()));
		});

		// ---- devices
		routes.put("Device/DeviceShowListV2", f -> {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> d : devicesOf(n(f, "userId"), enc(f, "keyword"))) out.add(view(d));
			return ok("deviceList", out);
		});
		routes.put("Device/DeviceShow", f -> {
			List<Map<String, Object>> all = devicesOf(n(f, "userId"), enc(f, "keyword"));
			int size = Math.max(1, n(f, "size")), from = Math.max(0, (n(f, "pageId") - 1) * size);
			List<Object> out = new ArrayList<Object>();
			for (int i = from; i < Math.min(all.size(), from + size); i++) out.add(bothBounds(view(all.get(i))));
			return ok("deviceList", out);
		});
		routes.put("Device/DeviceInfo", f -> {
			Map<String, Object> d = userDevice(f);
			if (d == null) return fail("设备不存在");
			Map<String, Object> o = bothBounds(view(d));
			o.remove("pwPass");
			o.put("showValueList", d.get("showValueList") == null ? new ArrayList<Object>() : d.get("showValueList"));
			o.put("setValueList", d.get("setValueList") == null ? new ArrayList<Object>() : d.get("setValueList"));
			o.putAll(ok());
			return o;
		});
		routes.put("Device/UpdateDeviceValue", f -> {
			Map<String, Object> d = userDevice(f);
			if (d == null) return fail("设备不存在");
			if (num(d.get("status")) == 2) return fail("设备离线");
			for (Map<String, Object> s : setups(d))
				if (State.same(s.get("id"), n(f, "id"))) {
					String err = apply(s, p(f, "cmd"), p(f, "value").trim());
					return err == null ? ok() : fail(err);
				}
			return fail("没有这个设置项");
		});
		routes.put("Device/UpdateDeviceSwitch", f -> {
			Map<String, Object> d = userDevice(f);
			if (d == null) return fail("设备不存在");
			if (num(d.get("status")) == 2 || num(d.get("isShowPower")) != 1) return fail("设备不能启停");
			String v = p(f, "value");
			if (v.equals(String.valueOf(d.get("on")))) d.put("sysStatusValue", 1);
			else if (v.equals(String.valueOf(d.get("off")))) d.put("sysStatusValue", 0);
			else return fail("命令错误");
			return ok();
		});
		routes.put("Device/ProtocolInfo", f -> {
			Map<String, Object> pr = state.find("protocols", "sid", p(f, "sid"));
			File file = protocolFile();
			if (pr == null || file == null) return fail("没有协议");
			Matcher m = Pattern.compile("<Ver>\\s*<Ver>([^<]*)</Ver>").matcher(
					new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			return ok("url", "http://protocol.example:5017/files/" + pr.get("name"), "moduleId",
					String.valueOf(pr.get("moduleId")), "version", m.find() ? m.group(1).trim() : "", "name",
					pr.get("name"));
		});
		routes.put("Month/Alert", f -> {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : state.list("alerts"))
				if (State.same(a.get("moduleId"), n(f, "moduleId")))
					out.add(pick(a, "message", "date", "time", "alertType"));
			out.sort((a, b) -> (b.get("date") + " " + b.get("time")).compareTo(a.get("date") + " " + a.get("time")));
			return ok("list", out);
		});
		routes.put("Month/Report", f -> {
			for (Map<String, Object> r : state.list("reports"))
				if (State.same(r.get("moduleId"), n(f, "moduleId")) && State.same(r.get("year"), n(f, "year"))
						&& State.same(r.get("month"), n(f, "month")))
					return ok("power", String.valueOf(r.get("power")), "warningCount",
							String.valueOf(r.get("warningCount")), "alertCount", String.valueOf(r.get("alertCount")),
							"openCount", String.valueOf(r.get("openCount")));
			return ok("power", "一", "warningCount", "一", "alertCount", "一", "openCount", "一");
		});
	}

	/** Stores a new set value into a setting; returns an error text or null. */
	private static String apply(Map<String, Object> s, String cmd, String value) {
		int mode = num(s.get("modeType"));
		List<Map<String, Object>> range = items(s.get("rangeList"));
		if (mode == 3) {
			if (!value.matches("([01]\\d|2[0-3])[0-5]\\d")) return "时间格式错误";
			s.put("setValue", value);
			return null;
		}
		if (range.size() < 2) return "没有协议";
		double lo = Math.min(dbl(range.get(0).get("value")), dbl(range.get(1).get("value")));
		double hi = Math.max(dbl(range.get(0).get("value")), dbl(range.get(1).get("value")));
		try {
			if (mode == 2) {
				String[] cur = (String.valueOf(s.get("setValue")) + "~").split("~", -1);
				String[] cmds = String.valueOf(s.get("cmdList")).split(",");
				if (value.contains(",")) cur = value.split(",");
				else cur[cmds.length > 1 && cmd.equals(cmds[1]) ? 1 : 0] = value;
				double a = dbl(cur[0]), b = dbl(cur[1]);
				if (a < lo || b > hi || a > b) return "超出范围";
				s.put("setValue", fmt(a) + "~" + fmt(b));
				s.put("setValueText", "");
			} else if (mode == 0) {
				double v = dbl(value);
				for (Map<String, Object> r : range)
					if (dbl(r.get("value")) == v) {
						s.put("setValue", fmt(v));
						s.put("setValueText", r.get("name"));
						return null;
					}
				return "没有这个模式";
			} else {
				double v = dbl(value);
				if (v < lo || v > hi) return "超出范围";
				s.put("setValue", fmt(v));
				s.put("setValueText", "");
			}
		} catch (NumberFormatException e) {
			return "数值错误";
		}
		return null;
	}
}
