/*
 * Stand-in for the app's backend server (and the feeder device), used by the tests and the start
 * command. This part is the feeder device: a TCP server on 127.0.0.1:9090 that takes '\0'-ended
 * JSON commands (UUID_USERID, RESET_MCU, EXE_FEED, UPDATE_FEED_PLAN) and answers
 * {cmd, status, describe} ("100" = done); it also answers the equipment endpoints of the HTTP side.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.server.Store.*;

final class Feeder {
	/** The one feeder: bin (capacity 1800 g), bowl, the feeds made, and the plan it was given. */
	static final class Device {
		String uuid;
		int capacity;
		double bin, bowl, eatPerMinute;
		transient long bowlAt;
		transient int connections;
		transient List<Map<String, String>> plan = new ArrayList<>();
		transient List<long[]> feeds = new ArrayList<>(); // {time, grams}
		transient Set<String> done = new HashSet<>(); // plan meals already fed, by day
	}

	static Device dev;
	static String lastCommand;
	static String[] failNext;

	static void load(Device seed) {
		seed.connections = dev == null ? 0 : dev.connections; // sockets still open stay counted
		dev = seed;
		dev.bowlAt = now();
		dev.plan = new ArrayList<>();
		dev.feeds = new ArrayList<>();
		dev.done = new HashSet<>();
		lastCommand = null;
		failNext = null;
	}

	static Object setLevels(int bin, int bowl) {
		dev.bin = Math.max(0, Math.min(dev.capacity, bin));
		dev.bowl = Math.max(0, bowl);
		dev.bowlAt = now();
		return null;
	}

	/** The pet eats from the bowl at eatPerMinute since the last look. */
	private static void eat() {
		long t = now();
		dev.bowl = Math.max(0, dev.bowl - Math.max(0, t - dev.bowlAt) / (double) MINUTE * dev.eatPerMinute);
		dev.bowlAt = t;
	}

	private static boolean feed(int grams) {
		eat();
		if (dev.bin < grams) {
			return false;
		}
		dev.bin -= grams;
		dev.bowl += grams;
		dev.feeds.add(new long[] {now(), grams});
		return true;
	}

	// ---- TCP ----

	static void listen(String host, int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(host, port));
		StandInServer.daemon("standin-feeder", () -> {
			while (true) {
				try {
					final Socket s = server.accept();
					StandInServer.daemon("standin-feeder-conn", () -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	/** Runs the plan the device was given: each meal once a day, within 5 minutes of its time. */
	static void startClock() {
		StandInServer.daemon(StandInServer.OWNER_THREAD, () -> {
			while (true) {
				synchronized (LOCK) {
					long now = now(), day = dayStart(now);
					for (Map<String, String> meal : dev.plan) {
						String[] hms = meal.get("timeconvert").split(":");
						long at = day + (Long.parseLong(hms[0]) * 60 + Long.parseLong(hms[1])) * MINUTE + num(hms[2], 0) * 1000;
						String key = day + "/" + meal.get("timeconvert");
						if (now >= at && now - at < 5 * MINUTE && dev.done.add(key)) {
							feed((int) num(meal.get("feed_weight"), 0));
						}
					}
				}
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	private static void serve(Socket socket) {
		String[] conn = new String[1]; // the user bound with UUID_USERID
		synchronized (LOCK) {
			dev.connections++;
		}
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) {
				if (b != 0) {
					buf.write(b);
					continue;
				}
				String req = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
				buf.reset();
				if (!req.isEmpty()) {
					out.write((command(req, conn) + "\0").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the app closed or dropped the socket
		} finally {
			synchronized (LOCK) {
				dev.connections--;
			}
		}
	}

	private static String reply(String cmd, String status, String describe) {
		return StandInServer.GSON.toJson(m("cmd", cmd, "status", status, "describe", describe));
	}

	static String command(String req, String[] conn) {
		synchronized (LOCK) {
			lastCommand = req;
			JsonObject q;
			try {
				q = JsonParser.parseString(req).getAsJsonObject();
			} catch (RuntimeException e) {
				return reply("", "101", "failed");
			}
			String cmd = str(q, "cmd");
			if (failNext != null) {
				String[] f = failNext;
				failNext = null;
				return reply(cmd, f[0], f[1]);
			}
			switch (cmd) {
			case "UUID_USERID":
				conn[0] = str(q, "userid");
				return reply(cmd, "100", "OK");
			case "RESET_MCU":
				eat();
				dev.bowl = 0; // the scale under the bowl reads zero again
				return reply(cmd, "100", "Reset OK");
			case "EXE_FEED": {
				int grams = (int) num(str(q, "feed_weight"), -1);
				if (grams <= 0) {
					return reply(cmd, "101", "failed");
				}
				return feed(grams) ? reply(cmd, "100", "Feed OK") : reply(cmd, "102", "No enough food!");
			}
			case "UPDATE_FEED_PLAN": {
				User u = user(empty(conn[0]) ? str(q, "userid") : conn[0]);
				if (u == null) {
					u = first(users.values(), o -> !empty(o.uuid) && o.uuid.equals(str(q, "uuid")));
				}
				if (u == null) {
					return reply(cmd, "101", "failed");
				}
				dev.plan = new ArrayList<>(u.plan);
				return reply(cmd, "100", "Plan updated");
			}
			default:
				return reply(cmd, "104", "Unknown command!");
			}
		}
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	// ---- HTTP side ----

	private static Stage stage(User u) {
		List<Stage> table = seed.plans.get(u.breedid);
		long age = num(age(u), -1);
		if (table == null || age < 0) {
			return null;
		}
		for (Stage s : table) {
			if (age <= s.maxAge) {
				return s;
			}
		}
		return table.get(table.size() - 1);
	}

	private static String kg(double w) {
		return w == Math.rint(w) ? String.valueOf((long) w) : String.format(Locale.ROOT, "%.1f", w);
	}

	/** RecommendPlanBean for the pet in the profile (breed, age, weight), from the plan tables. */
	private static Map<String, Object> recommend(User u) {
		Stage s = stage(u);
		double w;
		try {
			w = Double.parseDouble(u.weight);
		} catch (RuntimeException e) {
			return null;
		}
		if (s == null || w <= 0) {
			return null;
		}
		PetType t = petType(u.breedid, u.pettypeid);
		double adult = t != null ? t.adult : breed(u.breedid).defaultAdult;
		double standard = adult * s.growth, ratio = w / standard;
		String type = ratio < 0.85 ? "1" : ratio > 1.15 ? "3" : "2";
		String desc = ratio < 0.85 ? "体型偏瘦，需要适当增加食量" : ratio > 1.15 ? "体型偏胖，需要适当控制食量" : "体型标准，请继续保持";
		long daily = Math.round(s.gramsPerKg * w * (ratio < 0.85 ? 1.15 : ratio > 1.15 ? 0.85 : 1.0));
		List<Object> meals = new ArrayList<>();
		int n = s.meals.size();
		for (int i = 0; i < n; i++) {
			String time = s.meals.get(i);
			meals.add(m("planid", String.valueOf(i + 1), "feed_time", time.substring(0, 5), "timeconvert", time,
					"feed_weight", String.valueOf(daily / n + (i < daily % n ? 1 : 0))));
		}
		return m("labelid", s.id, "name", s.name, "desc", s.desc, "age", age(u), "type", type, "weight", kg(w),
				"futureWeight", kg(w / s.growth), "standardWeight", kg(standard), "futureStandardWeight", kg(adult),
				"weightdesc", desc, "feedplanlist", meals);
	}

	static Reply call(String name, Map<String, String> p, User me) {
		switch (name) {
		case "scienceRecommend": {
			Map<String, Object> r = recommend(me);
			return r == null ? fail("请先完善宠物资料（种族、年龄、体重）！") : list(Collections.singletonList(r));
		}
		case "checkRecommend": {
			Stage s = me == null ? null : stage(me);
			if (s == null) {
				return fail("暂无新的推荐方案");
			}
			boolean changed = me.lastStage != null && !me.lastStage.equals(s.id);
			me.lastStage = s.id;
			return changed ? ok("宠物进入" + s.name + "，有新的喂食方案推荐") : fail("暂无新的推荐方案");
		}
		case "getFeedPlan":
			return list(me.plan);
		case "createFeedPlan": {
			List<Map<String, String>> in;
			try {
				Map<String, List<Map<String, String>>> plan = StandInServer.GSON.fromJson(p.get("plan"),
						new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
				in = plan.get("planlist");
			} catch (RuntimeException e) {
				return fail("喂食方案格式错误！");
			}
			if (in == null || in.isEmpty()) {
				return fail("喂食方案不能为空！");
			}
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> meal : in) {
				String time = meal.get("feedtime");
				if (time == null || !time.matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d") || num(meal.get("feed_weight"), 0) <= 0) {
					return fail("喂食时间或食量不正确！");
				}
				Map<String, String> b = new LinkedHashMap<>();
				b.put("feed_time", time.substring(0, 5));
				b.put("timeconvert", time);
				b.put("feed_weight", String.valueOf(num(meal.get("feed_weight"), 0)));
				out.add(b);
			}
			out.sort((a, b) -> a.get("timeconvert").compareTo(b.get("timeconvert")));
			for (int i = 0; i < out.size(); i++) {
				out.get(i).put("planid", String.valueOf(i + 1));
			}
			me.plan = out;
			return ok("喂食方案保存成功");
		}
		case "bindDevice":
			if (empty(p.get("uuid"))) {
				return fail("设备号不能为空！");
			}
			me.uuid = p.get("uuid").trim();
			dev.uuid = me.uuid;
			return ok("绑定成功");
		case "searchDevice": {
			if (empty(me.uuid)) {
				return fail("您还没有绑定设备！");
			}
			eat();
			long today = dayStart(now()), fed = 0;
			for (long[] f : dev.feeds) {
				fed += f[0] >= today ? f[1] : 0;
			}
			return obj(m("uuid", me.uuid, "feeded", String.valueOf(fed), "feedback", String.valueOf(Math.round(dev.bowl)),
					"feedremain", String.valueOf(Math.round(dev.bin)), "capacity", String.valueOf(dev.capacity),
					"online", dev.connections > 0 ? "1" : "0"));
		}
		case "getFeedHistory": {
			if (empty(me.uuid)) {
				return fail("您还没有绑定设备！");
			}
			List<Object> l = new ArrayList<>();
			for (int i = dev.feeds.size() - 1; i >= 0; i--) {
				long[] f = dev.feeds.get(i);
				l.add(m("feeded", String.valueOf(f[1]), "feedtimestamp", f[0], "feedtime", date(f[0], "yyyy-MM-dd HH:mm:ss")));
			}
			return list(page(l, p));
		}
		default:
			return null;
		}
	}
}
