// Stand-in for the cloud service (not part of the app): the in-memory state of the stand-in server,
// loaded from stubs/server/data.json; tests read and change it through StubServerRule.state().
package com.mc.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {
	/** The parsed data file: lists "users", "projects", "monitorTypes", "monitors", "devices", ... */
	public final Map<String, Object> root;
	/** Files served by path without the leading slash, e.g. "upload/face1_1.jpg". */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	@SuppressWarnings("unchecked")
	State(String json) {
		root = (Map<String, Object>) Json.parse(json);
	}

	/** The named top-level list (created empty if absent). */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String name) {
		Object l = root.get(name);
		if (l == null) root.put(name, l = new ArrayList<Object>());
		return (List<Map<String, Object>>) l;
	}

	/** First item of list whose key equals value (numbers compared by value, so 1 matches 1L), or null. */
	public Map<String, Object> find(String list, String key, Object value) {
		for (Map<String, Object> m : list(list))
			if (same(m.get(key), value)) return m;
		return null;
	}

	static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return String.valueOf(a).equals(String.valueOf(b));
	}

	int nextId(String list, String key) {
		long max = 0;
		for (Map<String, Object> m : list(list))
			max = Math.max(max, ((Number) m.get(key)).longValue());
		return (int) max + 1;
	}
}
