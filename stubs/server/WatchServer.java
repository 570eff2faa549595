/*
 * Stand-in for the vendor's watch server (not part of the app, not rebuilt): the real server keeps the
 * accounts and watches and also commands the watches; this one is a plain in-memory stand-in that
 * answers the requests of PROTOCOL.md from what it was sent (accounts, bindings user <-> serial, each
 * watch's name, number, model and config) and from the files of its data folder, read at every request:
 *   products.csv      serial,model                 the serials that can be bound
 *   reports.csv       serial,time_label,longitude,latitude,accuracy,location_model,battery,state,firmware
 *                     the watches' reports (time_label yyyy-MM-dd HH:mm:ss, default time zone)
 *   update.properties version_code, version_name, functions, apk (file name of an apk in the folder);
 *                     without version_code no version is offered
 * CSV lines: comma-separated, blank lines and lines starting with '#' are skipped; a missing file is empty.
 * Any file of the folder is also served over plain GET at /<file name> (the apk, texts).
 *
 * Start:  java stubs/server/WatchServer.java [port, default 9800] [data folder, default stubs/server/data]
 * It listens on 127.0.0.1. In-process: new WatchServer(0, dir).start(); getPort(); received("doLogin"); stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WatchServer {
	private static class Watch {
		String name, tel, model, config;
		Set<String> users = new LinkedHashSet<>();
	}

	private final int mPort;
	private final File mDir;
	private HttpServer mServer;
	private final Map<String, String> mAccounts = new HashMap<>();
	private final Map<String, Watch> mWatches = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> mReceived = new HashMap<>();

	public WatchServer(int port, File dataDir) {
		mPort = port;
		mDir = dataDir;
	}

	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Stops outside the lock: a request still in answer() must finish before the server can. */
	public void stop() {
		HttpServer server;
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null)
			server.stop(0);
	}

	public synchronized int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The form fields of each request of that name ("doLogin" or "doLogin.do"), in order. */
	public synchronized List<Map<String, String>> received(String requestName) {
		String key = requestName.endsWith(".do") ? requestName : requestName + ".do";
		return new ArrayList<>(mReceived.getOrDefault(key, Collections.emptyList()));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/Wrswatch/")) {
				String name = path.substring("/Wrswatch/".length());
				Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String reply = answer(name, form);
				send(ex, reply == null ? 404 : 200, "application/json; charset=UTF-8",
						(reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8));
			} else {
				File f = new File(mDir, new File(path).getName());
				if (path.lastIndexOf('/') == 0 && f.isFile())
					send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				else
					send(ex, 404, "text/plain", new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return form;
	}

	synchronized String answer(String name, Map<String, String> f) throws IOException {
		mReceived.computeIfAbsent(name, k -> new ArrayList<>()).add(f);
		Map<String, Object> r = new LinkedHashMap<>();
		String user = f.getOrDefault("username", ""), sn = f.getOrDefault("serieno", "");
		boolean known = mAccounts.containsKey(user);
		Watch w = mWatches.get(sn);
		boolean bound = known && w != null && w.users.contains(user);
		switch (name) {
		case "doLogin.do":
			r.put("loginResult", known && mAccounts.get(user).equals(f.get("password")));
			break;
		case "doValidate.do":
			if ("1".equals(f.get("register_type")) && !known) {
				mAccounts.put(user, f.getOrDefault("password", ""));
				r.put("validateResult", 1);
			} else if ("0".equals(f.get("register_type")) && known
					&& (!f.containsKey("serieno") || owns(user, sn, f.get("tel")))) {
				mAccounts.put(user, f.getOrDefault("password", ""));
				r.put("validateResult", 1);
			} else
				r.put("validateResult", 0);
			break;
		case "doBinding.do":
			r.put("bindingResult", bind(f, user, sn, known, w, bound));
			break;
		case "upLoadInfo.do":
			// without config it is a tracking tick: the real server asks the watch to report
			if (bound && f.containsKey("config"))
				w.config = f.get("config");
			r.put("uploadResult", !known ? 0 : bound ? 1 : -1);
			break;
		case "downLoadInfo.do":
			download(f, user, sn, known, w, bound, r);
			break;
		case "getUpdateDym.do":
			update(r);
			break;
		default:
			return null;
		}
		return json(r);
	}

	private int bind(Map<String, String> f, String user, String sn, boolean known, Watch w, boolean bound) throws IOException {
		if (!known)
			return -1;
		String type = f.getOrDefault("binding_type", "");
		if (type.equals("1")) {
			String model = null;
			for (String[] p : csv("products.csv"))
				if (p[0].equals(sn))
					model = p[1];
			if (model == null)
				return 0;
			if (!model.equals(f.getOrDefault("product_model", "")))
				return -2;
			if (w == null) {
				w = new Watch();
				w.name = f.getOrDefault("maniname", "");
				w.tel = f.getOrDefault("tel", "");
				w.model = model;
				w.config = f.getOrDefault("config", "");
				w.users.add(user);
				mWatches.put(sn, w);
				return 1;
			}
			return w.users.add(user) ? 2 : 3;
		}
		if (!bound)
			return 0;
		if (type.equals("0")) {
			w.name = f.getOrDefault("maniname", "");
			w.tel = f.getOrDefault("tel", "");
			return 1;
		}
		if (type.equals("-1")) {
			w.users.remove(user);
			if (w.users.isEmpty())
				mWatches.remove(sn);
			return 1;
		}
		return 0;
	}

	/** For a forgotten password: the user has the watch of that serial (any letter case) with that number. */
	private boolean owns(String user, String sn, String tel) {
		for (Map.Entry<String, Watch> e : mWatches.entrySet())
			if (e.getKey().equalsIgnoreCase(sn) && e.getValue().users.contains(user) && e.getValue().tel.equals(tel))
				return true;
		return false;
	}

	private void download(Map<String, String> f, String user, String sn, boolean known, Watch w, boolean bound,
			Map<String, Object> r) throws IOException {
		String index = f.getOrDefault("infoindex", "");
		if (index.equals("1") && sn.equals("0") && known) {
			List<String> sns = new ArrayList<>();
			for (Map.Entry<String, Watch> e : mWatches.entrySet())
				if (e.getValue().users.contains(user))
					sns.add(e.getKey());
			r.put("downloadResult", 6);
			r.put("serieno", sns);
			return;
		}
		if (index.equals("1") && user.equals("0") && w != null) {
			r.put("downloadResult", 5);
			r.put("username", new ArrayList<>(w.users));
			return;
		}
		if (!bound || !(index.equals("1") || index.equals("3") || index.equals("4") || index.equals("5"))) {
			r.put("downloadResult", 0);
			return;
		}
		List<String[]> reports = new ArrayList<>();
		String[] last = null;
		for (String[] p : csv("reports.csv"))
			if (p[0].equals(sn)) {
				reports.add(p);
				if (last == null || p[1].compareTo(last[1]) >= 0)
					last = p;
			}
		if (last == null)
			last = new String[] { sn, "", "", "", "", "", "", "", "" };
		if (index.equals("1")) {
			r.put("downloadResult", 1);
			r.put("battery", last[6]);
			r.put("state", last[7]);
		} else if (index.equals("3")) {
			r.put("downloadResult", 3);
			r.put("time_label", last[1]);
			r.put("longitude", last[2]);
			r.put("latitude", last[3]);
			r.put("accuracy", last[4]);
		} else if (index.equals("4")) {
			long start = toLong(f.get("start_time")), end = toLong(f.get("end_time"));
			reports.sort((a, b) -> a[1].compareTo(b[1]));
			List<Object> track = new ArrayList<>();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (String[] p : reports) {
				long t;
				try {
					t = fmt.parse(p[1]).getTime();
				} catch (Exception e) {
					continue;
				}
				if (t < start || t > end)
					continue;
				Map<String, Object> node = new LinkedHashMap<>();
				node.put("location_model", p[5]);
				node.put("time_label", p[1]);
				node.put("longitude", p[2]);
				node.put("latitude", p[3]);
				node.put("accuracy", p[4]);
				track.add(node);
			}
			r.put("downloadResult", 4);
			r.put("positioninfo", track);
		} else {
			r.put("downloadResult", 7);
			r.put("mani_name", w.name);
			r.put("product_model", w.model);
			r.put("tel", w.tel);
			r.put("firmware", last[8]);
			r.put("battery", last[6]);
			r.put("state", last[7]);
			r.put("config", w.config);
		}
	}

	private void update(Map<String, Object> r) throws IOException {
		Properties p = new Properties();
		File file = new File(mDir, "update.properties");
		if (file.isFile())
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				p.load(in);
			}
		String code = p.getProperty("version_code", "").trim();
		String apk = p.getProperty("apk", "").trim();
		r.put("apk_status", code.isEmpty() ? "0" : "1");
		r.put("apk_version_code", code.isEmpty() ? 0 : Integer.parseInt(code));
		r.put("apk_version_name", p.getProperty("version_name", ""));
		r.put("apk_download_path", code.isEmpty() || apk.isEmpty() ? ""
				: "http://127.0.0.1:" + getPort() + "/" + URLEncoder.encode(apk, StandardCharsets.UTF_8).replace("+", "%20"));
		r.put("apk_function_cap", p.getProperty("functions", ""));
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** The lines of a data file as 9 trimmed fields each (missing ones ""); '#' and blank lines skipped. */
	private List<String[]> csv(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		File file = new File(mDir, name);
		if (!file.isFile())
			return rows;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] p = line.split(",", -1), row = new String[9];
			for (int i = 0; i < row.length; i++)
				row[i] = i < p.length ? p[i].trim() : "";
			rows.add(row);
		}
		return rows;
	}

	private static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v)
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			return sb.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean)
			return v.toString();
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9800;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		WatchServer server = new WatchServer(port, dir);
		server.start();
		System.out.println("WatchServer on http://127.0.0.1:" + server.getPort() + "/Wrswatch/, data folder "
				+ dir.getAbsolutePath());
	}
}
