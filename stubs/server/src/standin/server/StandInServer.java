/*
 * Stand-in for the app's backend server (and the feeder device), used by the tests and the start
 * command. The real server is not available: this is a small working replacement that keeps its
 * data in memory, seeded from /standin-seed.json on the class path.
 * HTTP API and file server on 127.0.0.1:18080; the feeder device (TCP, '\0'-framed JSON) on
 * 127.0.0.1:9090.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Starts the stand-in and gives tests a few static hooks. When the ports are already held by an
 * instance loaded through another class loader of this JVM, the hooks reach that instance.
 */
public class StandInServer {
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18080;
	public static final int FEEDER_PORT = 9090;
	/** What a log in with a wrong password gets. */
	public static final String WRONG_PASSWORD = "密码错误！";
	/** Name of the feeder clock thread; its context class loader is the one that owns the ports. */
	static final String OWNER_THREAD = "standin-feeder-clock";
	static final Gson GSON = new Gson();

	private static boolean started;
	/** Stored files by name (uploads and generated seed pictures). */
	static final Map<String, byte[]> FILES = new HashMap<>();
	/** Names handed out by /initial and not yet filled. */
	static final Set<String> PENDING = new HashSet<>();
	private static long fileCounter;

	/** Starts HTTP on 18080 and the feeder on 9090; does nothing when already running. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Store.load();
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		} catch (BindException e) {
			return; // an earlier instance holds the port: it is already running
		} catch (IOException e) {
			started = false;
			throw new IllegalStateException(e);
		}
		http.createContext("/", StandInServer::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> daemon("standin-http", r)));
		http.start();
		try {
			Feeder.listen(HOST, FEEDER_PORT);
		} catch (IOException e) {
			System.err.println("stand-in feeder: port " + FEEDER_PORT + " not available: " + e);
		}
		Feeder.startClock();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server on http://" + HOST + ":" + HTTP_PORT + "/, feeder on " + HOST + ":" + FEEDER_PORT);
		Thread.currentThread().join();
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.setContextClassLoader(StandInServer.class.getClassLoader());
		return t;
	}

	// ---- test hooks ----

	/** The text of the last userFeedback the server got, or null. */
	public static String lastFeedback() {
		return (String) hook("lastFeedback", () -> Store.lastFeedback);
	}

	/** The last code texted to the phone (what its owner reads in the SMS), or null. */
	public static String lastCaptcha(String phone) {
		return (String) hook("lastCaptcha", () -> Store.sms.get(phone), phone);
	}

	/** The next feeder command is refused with this status and describe (and has no effect). */
	public static void failNextFeederCommand(String status, String describe) {
		hook("failNextFeederCommand", () -> Feeder.failNext = new String[] {status, describe}, status, describe);
	}

	/** Sets what the feeder holds: grams in the bin (capacity 1800) and in the bowl. */
	public static void setFeederLevels(int binGrams, int bowlGrams) {
		hook("setFeederLevels", () -> Feeder.setLevels(binGrams, bowlGrams), binGrams, bowlGrams);
	}

	/** The JSON text of the last request the feeder got, or null. */
	public static String lastFeederCommand() {
		return (String) hook("lastFeederCommand", () -> Feeder.lastCommand);
	}

	/** Drops everything the server got and loads the seed again. */
	public static void reset() {
		hook("reset", () -> {
			Store.load();
			return null;
		});
	}

	/** Runs a hook here, or on the running instance when another class loader loaded that one. */
	private static Object hook(String name, Supplier<Object> here, Object... args) {
		Class<?> o = owner();
		if (o != null) {
			return call(o, name, args);
		}
		synchronized (Store.LOCK) {
			return here.get();
		}
	}

	/** The StandInServer class of the running instance when another class loader loaded it. */
	private static Class<?> owner() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			ClassLoader cl = t.getContextClassLoader();
			if (OWNER_THREAD.equals(t.getName()) && cl != null && cl != StandInServer.class.getClassLoader()) {
				try {
					return Class.forName(StandInServer.class.getName(), true, cl);
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static Object call(Class<?> c, String name, Object... args) {
		try {
			for (Method m : c.getMethods()) {
				if (m.getName().equals(name)) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring(1);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type.toLowerCase();
			if ("GET".equals(ex.getRequestMethod()) && name.contains(".")) {
				serveFile(ex, name);
				return;
			}
			Object reply;
			synchronized (Store.LOCK) {
				if ("initial".equals(name)) {
					reply = initial(body);
				} else if ("upload".equals(name)) {
					reply = upload(type, ex.getRequestHeaders().getFirst("Content-Type"), body);
				} else {
					reply = Store.call(name, params(ex.getRequestURI().getRawQuery(), type, body));
				}
			}
			if (reply == null) {
				send(ex, 404, "application/json;charset=UTF-8", json(Store.fail("接口不存在：" + name)));
			} else {
				send(ex, 200, "application/json;charset=UTF-8", json(reply));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json;charset=UTF-8", json(Store.fail("服务器错误！")));
		} finally {
			ex.close();
		}
	}

	private static byte[] json(Object o) {
		return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Query string plus body (form-encoded, or a JSON object) as one map of strings. */
	static Map<String, String> params(String query, String type, byte[] body) {
		Map<String, String> p = new HashMap<>();
		form(query, p);
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (type.contains("json") || text.startsWith("{")) {
			JsonObject o = JsonParser.parseString(text).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {
				JsonElement v = e.getValue();
				p.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		} else {
			form(text, p);
		}
		return p;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		try {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
				p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- file server ----

	private static Map<String, Object> result(String result, Object conclusion) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("result", result);
		m.put("conclusion", conclusion);
		return m;
	}

	/** Step 1: {fileType, fileSuffix, imgWidth?, imgHeight?, fileSize} gives a new file name. */
	private static Object initial(byte[] body) {
		Map<String, String> p = params(null, "", body);
		if (Store.num(p.get("fileSize"), -1) < 0) {
			return result("0", "fileSize missing");
		}
		String name = "f" + Long.toString(Store.now(), 36) + (++fileCounter);
		PENDING.add(name);
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("fileName", name);
		return result("1", c);
	}

	/** Step 2: multipart fileName, position (0), data, size, isDeal, dealImgSize stores the bytes. */
	private static Object upload(String type, String rawType, byte[] body) {
		if (!type.startsWith("multipart/")) {
			return result("0", "multipart expected");
		}
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(rawType);
		if (!b.find()) {
			return result("0", "no boundary");
		}
		Map<String, byte[]> parts = multipart(b.group(1), body);
		String name = parts.containsKey("fileName") ? new String(parts.get("fileName"), StandardCharsets.UTF_8).trim() : "";
		byte[] data = parts.get("data");
		if (!PENDING.contains(name)) {
			return result("0", "unknown fileName");
		}
		if (data == null) {
			return result("0", "no data");
		}
		if (Store.num(new String(parts.getOrDefault("size", new byte[0]), StandardCharsets.UTF_8), data.length) != data.length) {
			return result("0", "size does not match data");
		}
		FILES.put(name, data);
		PENDING.remove(name);
		return result("1", null);
	}

	private static Map<String, byte[]> multipart(String boundary, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, gap, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			Matcher m = namePattern.matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** GET /name.jpg or /name_WxH.jpg (the same picture, not scaled). */
	private static void serveFile(HttpExchange ex, String path) throws IOException {
		String name = path.substring(0, path.lastIndexOf('.'));
		byte[] data;
		synchronized (Store.LOCK) {
			data = FILES.get(name);
			Matcher m = Pattern.compile("(.+)_\\d+x\\d+").matcher(name);
			if (data == null && m.matches()) {
				data = FILES.get(m.group(1));
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			String type = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
					: data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream";
			send(ex, 200, type, data);
		}
	}

	private static final int[] PALETTE = {0xF5A623, 0x4A90E2, 0x7ED321, 0xD0021B, 0x9013FE, 0x50E3C2, 0xF8E71C, 0x8B572A};

	/** Stores a solid-colour PNG under the name (colour chosen from the name). */
	static void seedImage(String name) {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 96 * 96; i++) {
			img.setRGB(i % 96, i / 96, PALETTE[Math.abs(name.hashCode() % PALETTE.length)]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		FILES.put(name, out.toByteArray());
	}
}
