/*
 * Stand-in for the app's backend server (and the feeder device), used by the tests and the start
 * command. This part holds the in-memory data (seeded from /standin-seed.json) and answers the
 * account, profile, picture, circle and news endpoints.
 */
package standin.server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class Store {
	static final Object LOCK = Store.class;
	static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	private static final Random RANDOM = new Random();

	// ---- data kinds ----
	static final class Seed {
		List<Province> provinces;
		List<Breed> breeds;
		List<Named> foodBrands;
		List<User> users;
		List<String[]> follows;
		List<Label> labels;
		List<Pic> pictures;
		int decals;
		List<Msg> notices, reminders;
		Map<String, List<Stage>> plans;
		Feeder.Device feeder;
	}
	static final class Province { String provinceid, province; List<City> citylist; }
	static final class City { String cityid, city; }
	static final class Breed { String id, breedname; double defaultAdult; List<PetType> types; }
	static final class PetType { String id, name; double adult; }
	static final class Named { String id, name; }
	static final class Label { String id, name, description; boolean banner; }
	static final class Msg { String title, description, pdudesc, pushtype, username; double hoursAgo; }
	/** A growth stage of a feeding-plan table: up to maxAge months, growth = share of the adult weight. */
	static final class Stage { String id, name, desc; int maxAge; double growth, gramsPerKg; List<String> meals; }
	static final class User {
		String userid, phone, pwd, logintype, threeloginname, nickname, headicon;
		String breedid, pettypeid, cityid, foodbrandid, age, weight, uuid, lastStage;
		double daysAgo;
		long createtime, ageAt;
		List<Map<String, String>> plan = new ArrayList<>();
	}
	static final class Pic { long id; String userid, name, url, labelid; double hoursAgo; long createtime; }
	static final class Comment {
		long id, picId, createtime;
		String fromuserid, touserid, imageurl, content;
		boolean reply;
	}
	static final class Link { String from, to; long time; Link(String f, String t, long ti) { from = f; to = t; time = ti; } }
	static final class Captcha { String serial, phone, code, purpose; long time; }

	// ---- state ----
	static Seed seed;
	static Map<String, User> users;
	static List<Pic> pics;
	static List<Comment> comments;
	static List<Link> follows, praises, reports;
	static Map<String, Set<String>> subs;
	static Map<String, Captcha> captchas;
	/** The last code texted to each phone. */
	static Map<String, String> sms;
	static List<String[]> feedbacks;
	static String lastFeedback;
	static long nextPic, nextComment, nextUser;

	static long now() {
		return System.currentTimeMillis();
	}

	static void load() {
		synchronized (LOCK) {
			Reader in = new InputStreamReader(Store.class.getResourceAsStream("/standin-seed.json"), StandardCharsets.UTF_8);
			Seed s = StandInServer.GSON.fromJson(in, Seed.class);
			long now = now();
			StandInServer.FILES.clear();
			StandInServer.PENDING.clear();
			users = new LinkedHashMap<>();
			pics = new ArrayList<>();
			comments = new ArrayList<>();
			follows = new ArrayList<>();
			praises = new ArrayList<>();
			reports = new ArrayList<>();
			subs = new HashMap<>();
			captchas = new HashMap<>();
			sms = new HashMap<>();
			feedbacks = new ArrayList<>();
			lastFeedback = null;
			nextUser = 10000;
			nextPic = nextComment = 0;
			for (User u : s.users) {
				u.createtime = now - (long) (u.daysAgo * DAY);
				u.ageAt = now;
				u.logintype = "0";
				u.uuid = "";
				u.headicon = "av" + u.userid;
				u.plan = new ArrayList<>();
				StandInServer.seedImage(u.headicon);
				users.put(u.userid, u);
				nextUser = Math.max(nextUser, Long.parseLong(u.userid));
			}
			for (String[] f : s.follows) {
				follows.add(new Link(f[0], f[1], now - DAY));
			}
			for (Pic p : s.pictures) {
				p.id = ++nextPic;
				p.url = "p" + p.id;
				p.createtime = now - (long) (p.hoursAgo * HOUR);
				StandInServer.seedImage(p.url);
				pics.add(p);
			}
			for (Label l : s.labels) {
				StandInServer.seedImage("lb" + l.id);
			}
			for (int i = 1; i <= s.decals; i++) {
				StandInServer.seedImage("dc" + i);
			}
			StandInServer.seedImage("notice");
			seed = s;
			Feeder.load(s.feeder);
		}
	}

	// ---- replies ----
	static final class Reply {
		String status, describe;
		Object obj;
		List<?> objlist;
	}

	static Reply ok(String describe) {
		Reply r = new Reply();
		r.status = "1";
		r.describe = describe;
		return r;
	}

	static Reply fail(String describe) {
		Reply r = new Reply();
		r.status = "0";
		r.describe = describe;
		return r;
	}

	static Reply obj(Object o) {
		return obj(o, "");
	}

	static Reply obj(Object o, String describe) {
		Reply r = ok(describe);
		r.obj = o;
		return r;
	}

	static Reply list(List<?> l) {
		Reply r = ok("");
		r.objlist = l;
		return r;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The page asked for (page from 1, pageSize default 10) of a list. */
	static <T> List<T> page(List<T> l, Map<String, String> p) {
		int page = (int) Math.max(1, num(p.get("page"), 1));
		int size = (int) Math.max(1, num(p.get("pageSize"), 10));
		int from = Math.min(l.size(), (page - 1) * size);
		return new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
	}

	static String date(long t, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	/** Start of the day of t (local time). */
	static long dayStart(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	// ---- lookups ----
	static User user(String id) {
		return id == null ? null : users.get(id);
	}

	static <T> T first(Iterable<T> l, Predicate<T> p) {
		for (T t : l) {
			if (p.test(t)) {
				return t;
			}
		}
		return null;
	}

	static User byPhone(String phone) {
		return first(users.values(), u -> phone.equals(u.phone));
	}

	static Pic pic(String id) {
		return first(pics, p -> p.id == num(id, -1));
	}

	static Label label(String id) {
		return first(seed.labels, l -> l.id.equals(id));
	}

	static Breed breed(String id) {
		return first(seed.breeds, b -> b.id.equals(id));
	}

	static PetType petType(String breedid, String id) {
		Breed b = breed(breedid);
		return b == null ? null : first(b.types, t -> t.id.equals(id));
	}

	static City city(String id) {
		for (Province p : seed.provinces) {
			City c = first(p.citylist, x -> x.cityid.equals(id));
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	static Named brand(String id) {
		return first(seed.foodBrands, n -> n.id.equals(id));
	}

	static boolean has(List<Link> l, String from, String to) {
		return find(l, from, to) != null;
	}

	static Link find(List<Link> l, String from, String to) {
		return first(l, k -> k.from.equals(from) && k.to.equals(to));
	}

	static int count(List<Link> l, String from, String to) {
		int n = 0;
		for (Link k : l) {
			if ((from == null || k.from.equals(from)) && (to == null || k.to.equals(to))) {
				n++;
			}
		}
		return n;
	}

	static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	/** The pet's age in months now: the age set in the profile plus the months since; 17 = older. */
	static String age(User u) {
		long a = num(u.age, -1);
		return a < 0 ? null : String.valueOf(Math.min(17, a + (now() - u.ageAt) / (30 * DAY)));
	}

	/** The pictures that pass the filter, newest first. */
	static List<Pic> pics(Predicate<Pic> filter) {
		return pics.stream().filter(filter).sorted(Comparator.comparing((Pic x) -> -x.createtime).thenComparing(x -> -x.id))
				.collect(Collectors.toList());
	}

	static List<Pic> picsOf(String userid) {
		return pics(x -> x.userid.equals(userid));
	}

	static <T> List<Object> map(List<T> l, Function<T, Object> f) {
		return l.stream().map(f).collect(Collectors.toList());
	}

	// ---- beans ----
	/** AccountBean / UserInfoBean fields. */
	static Map<String, Object> profile(User u) {
		Breed b = breed(u.breedid);
		PetType t = petType(u.breedid, u.pettypeid);
		City c = city(u.cityid);
		Named f = brand(u.foodbrandid);
		return m("id", num(u.userid, 0), "userid", u.userid, "loginname", "0".equals(u.logintype) ? u.phone : u.threeloginname,
				"threeloginname", u.threeloginname, "logintype", u.logintype, "phone", u.phone, "nickname", u.nickname,
				"headicon", u.headicon, "breedid", u.breedid, "breedname", b == null ? null : b.breedname, "pettypeid", t == null ? null : t.id, "pettypename", t == null ? null : t.name,
				"cityid", u.cityid, "cityname", c == null ? null : c.city, "age", age(u), "weight", u.weight,
				"foodbrandid", f == null ? null : f.id, "foodbrandname", f == null ? null : f.name, "uuid", u.uuid, "thirdstatus", "1",
				"photonum", String.valueOf(picsOf(u.userid).size()), "attentionnum", String.valueOf(count(follows, u.userid, null)),
				"fansnum", String.valueOf(count(follows, null, u.userid)));
	}

	/** ComAttentionBean: a picture with its owner, counts and what the viewer did. */
	static Map<String, Object> picBean(Pic p, String viewer) {
		User o = user(p.userid);
		Label l = label(p.labelid);
		long n = comments.stream().filter(c -> c.picId == p.id).count();
		return m("id", String.valueOf(p.id), "name", p.name, "url", p.url, "userid", p.userid, "username", o == null ? null : o.nickname,
				"headicon", o == null ? null : o.headicon, "commentcnt", String.valueOf(n), "praisecnt", count(praises, null, "" + p.id),
				"ispraise", has(praises, viewer == null ? "" : viewer, "" + p.id) ? "1" : "0",
				"isattention", yn(viewer != null && has(follows, viewer, p.userid)), "createtime", p.createtime,
				"labelid", p.labelid, "labelname", l == null ? null : l.name);
	}

	/** ComPersonBean: a user, whether the viewer follows them, and their latest pictures. */
	static Map<String, Object> person(User u, String viewer) {
		PetType t = petType(u.breedid, u.pettypeid);
		City c = city(u.cityid);
		List<Object> emo = map(picsOf(u.userid), Store::emo);
		return m("userid", u.userid, "nickname", u.nickname, "headicon", u.headicon, "pettypename", t == null ? null : t.name,
				"cityname", c == null ? null : c.city, "isattention", yn(has(follows, viewer == null ? "" : viewer, u.userid)), "emolist", emo.subList(0, Math.min(3, emo.size())));
	}

	static Map<String, Object> emo(Pic x) {
		return m("emotionid", "" + x.id, "url", x.url);
	}

	/** A comment (bean.picture / bean.news CommentBean); url is the comment picture or the commented one. */
	static Map<String, Object> commentBean(Comment c, String url) {
		User f = user(c.fromuserid), t = user(c.touserid), o = user(pic("" + c.picId).userid);
		return m("commentid", "" + c.id, "emotionid", "" + c.picId, "userid", o.userid, "username", o.nickname,
				"fromuserid", c.fromuserid, "fromusername", f.nickname, "formusername", f.nickname, "fromheadicon", f.headicon,
				"url", url, "imageurl", c.imageurl, "content", c.content, "isreply", c.reply ? "1" : "0", "touserid", c.touserid,
				"tousername", t.nickname, "createtime", c.createtime);
	}

	/** The comments that pass the filter, newest first. */
	static List<Comment> comments(Predicate<Comment> filter) {
		List<Comment> l = comments.stream().filter(filter).collect(Collectors.toList());
		Collections.reverse(l);
		return l;
	}

	/** The code issued with this serial for this phone and purpose (isregister), if still valid. */
	private static Captcha checkCaptcha(Map<String, String> p, String purpose) {
		Captcha c = captchas.get(p.get("serial"));
		if (c == null || !c.phone.equals(p.get("phone")) || !c.code.equals(p.get("captcha")) || !purpose.equals(c.purpose)
				|| now() - c.time > 30 * MINUTE) {
			return null;
		}
		return c;
	}

	private static boolean nickTaken(String nickname, String except) {
		return first(users.values(), u -> nickname.equals(u.nickname) && !u.userid.equals(except)) != null;
	}

	/** Stores the profile fields that were sent and are valid; age and weight only when numeric. */
	private static void setProfile(User u, Map<String, String> p) {
		if (!empty(p.get("headicon"))) {
			u.headicon = p.get("headicon");
		}
		if (breed(p.get("breedid")) != null) {
			if (!p.get("breedid").equals(u.breedid)) {
				u.pettypeid = null;
			}
			u.breedid = p.get("breedid");
		}
		if (petType(u.breedid, p.get("pettypeid")) != null) {
			u.pettypeid = p.get("pettypeid");
		}
		if (city(p.get("cityid")) != null) {
			u.cityid = p.get("cityid");
		}
		if (brand(p.get("foodbrandid")) != null) {
			u.foodbrandid = p.get("foodbrandid");
		}
		if (num(p.get("age"), -1) >= 0) {
			u.age = String.valueOf(num(p.get("age"), 0));
			u.ageAt = now();
		}
		try {
			double w = Double.parseDouble(p.get("weight"));
			if (w > 0) {
				u.weight = p.get("weight").trim();
			}
		} catch (RuntimeException e) {
			// not a number: the weight stays as it was
		}
	}

	private static final List<String> USER_NEEDED = Arrays.asList("logout", "userInfo", "modifyUserInfo", "saveEmotion", "isSub",
			"scienceRecommend", "getFeedPlan", "createFeedPlan", "bindDevice", "searchDevice", "getFeedHistory");

	/** Answers one endpoint; null when there is no such endpoint. */
	static Reply call(String name, Map<String, String> p) {
		String uid = p.get("userid");
		User me = user(uid);
		long now = now();
		if (me == null && USER_NEEDED.contains(name)) {
			return fail(empty(uid) ? "请先登录！" : "用户不存在！");
		}
		switch (name) {
		// ---- account ----
		case "login": {
			String type = empty(p.get("logintype")) ? "0" : p.get("logintype");
			if (!"0".equals(type)) {
				String three = p.get("threeloginname");
				User u = first(users.values(), o -> type.equals(o.logintype) && !empty(three) && three.equals(o.threeloginname));
				return obj(u == null ? m("thirdstatus", "0") : profile(u));
			}
			User u = byPhone(p.containsKey("loginname") ? p.get("loginname").trim() : "");
			if (u == null) {
				return fail("该账号不存在！");
			}
			if (u.pwd == null || !u.pwd.equals(p.get("pwd"))) {
				return fail(StandInServer.WRONG_PASSWORD);
			}
			return obj(profile(u));
		}
		case "checkPhone":
			if (empty(p.get("phone"))) {
				return fail("请输入手机号码！");
			}
			return byPhone(p.get("phone").trim()) == null ? ok("该手机号可以使用") : fail("该手机号已注册过！");
		case "captcha": {
			String phone = p.containsKey("phone") ? p.get("phone").trim() : "";
			if (!phone.matches("1\\d{10}")) {
				return fail("手机号码格式不正确！");
			}
			boolean signUp = !"2".equals(p.get("isregister"));
			if (signUp && byPhone(phone) != null) {
				return fail("该手机号已注册过！");
			}
			if (!signUp && byPhone(phone) == null) {
				return fail("该手机号不存在！");
			}
			Captcha c = new Captcha();
			c.phone = phone;
			c.code = String.format("%06d", RANDOM.nextInt(1000000));
			c.serial = Long.toString(now, 36) + Integer.toString(RANDOM.nextInt(1 << 20), 36);
			c.purpose = signUp ? "0" : "2";
			c.time = now;
			captchas.put(c.serial, c);
			sms.put(phone, c.code);
			// the code goes by SMS only: register and resetpwd check what the user typed
			return obj(m("serial", c.serial, "phone", phone));
		}
		case "resetpwd": {
			Captcha c = checkCaptcha(p, "2");
			if (c == null) {
				return fail("验证码错误或已过期！");
			}
			User u = byPhone(c.phone);
			if (u == null) {
				return fail("该手机号不存在！");
			}
			if (empty(p.get("pwd"))) {
				return fail("密码不能为空！");
			}
			u.pwd = p.get("pwd");
			captchas.remove(c.serial);
			return ok("密码重置成功");
		}
		case "register": {
			String type = empty(p.get("logintype")) ? "0" : p.get("logintype");
			Captcha c = checkCaptcha(p, "0");
			if (c == null) {
				return fail("验证码错误或已过期！");
			}
			if (byPhone(c.phone) != null) {
				return fail("该手机号已注册过！");
			}
			if (empty(p.get("pwd"))) {
				return fail("密码不能为空！");
			}
			String nick = p.containsKey("nickname") ? p.get("nickname").trim() : "";
			if (nick.isEmpty()) {
				return fail("昵称不能为空！");
			}
			if (nickTaken(nick, null)) {
				return fail("该昵称已被使用！");
			}
			String three = p.get("threeloginname");
			if (!"0".equals(type)) {
				if (empty(three)) {
					return fail("第三方账号信息缺失！");
				}
				if (first(users.values(), o -> type.equals(o.logintype) && three.equals(o.threeloginname)) != null) {
					return fail("该第三方账号已绑定过手机号！");
				}
			}
			User u = new User();
			u.userid = String.valueOf(++nextUser);
			u.phone = c.phone;
			u.pwd = p.get("pwd");
			u.logintype = type;
			u.threeloginname = "0".equals(type) ? null : three;
			u.nickname = nick;
			u.uuid = "";
			u.createtime = u.ageAt = now;
			setProfile(u, p);
			users.put(u.userid, u);
			captchas.remove(c.serial);
			return obj(profile(u), "注册成功");
		}
		case "logout":
			return ok("退出成功");
		case "userFeedback":
			if (empty(p.get("feedback"))) {
				return fail("反馈内容不能为空！");
			}
			lastFeedback = p.get("feedback");
			feedbacks.add(new String[] {uid, lastFeedback, String.valueOf(now)});
			return ok("感谢您的反馈！");
		// ---- profile ----
		case "userInfo":
			return obj(profile(me));
		case "getBreedList":
			return list(map(seed.breeds, b -> m("id", b.id, "breedname", b.breedname)));
		case "getPetType": {
			Breed b = breed(p.get("breedid"));
			List<PetType> l = b == null ? Collections.<PetType>emptyList() : b.types;
			return list(map(l, t -> m("id", t.id, "name", t.name, "seq", "" + (l.indexOf(t) + 1))));
		}
		case "getPlace":
			return list(seed.provinces);
		case "getfoodBrandList":
			return list(seed.foodBrands);
		case "modifyUserInfo": {
			String nick = p.containsKey("nickname") ? p.get("nickname").trim() : "";
			if (nick.isEmpty()) {
				return fail("昵称不能为空！");
			}
			if ("1".equals(p.get("isnickname")) && nickTaken(nick, me.userid)) {
				return fail("该昵称已被使用！");
			}
			if (city(p.get("cityid")) == null) {
				return fail("请选择所在城市！");
			}
			me.nickname = nick;
			setProfile(me, p);
			return ok("修改成功");
		}
		case "userEmotionList":
			return list(map(page(picsOf(uid), p), x -> m("id", x.id, "userid", x.userid, "name", x.name, "activitylabelid", x.labelid,
					"url", x.url, "createtime", x.createtime, "createdate", date(x.createtime, "yyyy-MM-dd"))));
		case "myFansList":
		case "myAttentionList": {
			boolean fans = "myFansList".equals(name);
			List<Link> links = follows.stream().filter(k -> (fans ? k.to : k.from).equals(uid))
					.sorted(Comparator.comparing((Link k) -> -k.time)).collect(Collectors.toList());
			return list(map(page(links, p), k -> {
				User u = user(fans ? k.from : k.to);
				return m("userid", u.userid, "nickname", u.nickname, "headicon", u.headicon,
						"createtime", fans ? (Object) k.time : "" + k.time, "createdate", date(k.time, "yyyy-MM-dd"),
						"isattention", yn(!fans || has(follows, uid, u.userid)));
			}));
		}
		case "addAttention":
		case "quitAttention": {
			String from = p.get("fromuserid"), to = p.get("touserid");
			if (user(from) == null) {
				return fail("请先登录！");
			}
			if (user(to) == null) {
				return fail("用户不存在！");
			}
			Link k = find(follows, from, to);
			if ("quitAttention".equals(name)) {
				if (k == null) {
					return fail("您还没有关注TA！");
				}
				follows.remove(k);
				return ok("取消关注成功");
			}
			if (from.equals(to)) {
				return fail("不能关注自己！");
			}
			if (k != null) {
				return fail("您已经关注过TA了！");
			}
			follows.add(new Link(from, to, now));
			return ok("关注成功");
		}
		// ---- pictures ----
		case "getDecals":
			return list(IntStream.rangeClosed(1, seed.decals).mapToObj(i -> m("id", i, "url", "dc" + i)).collect(Collectors.toList()));
		case "getActivitylabel":
		case "getBannerList": {
			List<Label> labels = new ArrayList<>();
			boolean hot = "1".equals(p.get("type"));
			for (Label l : seed.labels) {
				if (!"getBannerList".equals(name) || hot || l.banner) {
					labels.add(l);
				}
			}
			if ("getBannerList".equals(name) && hot) {
				final Map<String, Integer> joined = new HashMap<>();
				for (Pic x : pics) {
					joined.merge(x.labelid == null ? "" : x.labelid, 1, Integer::sum);
				}
				Collections.sort(labels, Comparator.comparing((Label l) -> -joined.getOrDefault(l.id, 0)));
				labels = labels.subList(0, Math.min(10, labels.size()));
			}
			return list(map(labels, x -> m("id", x.id, "name", x.name, "icon", "lb" + x.id, "description", x.description)));
		}
		case "saveEmotion": {
			String url = p.get("url");
			if (empty(url) || !StandInServer.FILES.containsKey(url)) {
				return fail("图片不存在，请重新上传！");
			}
			String labelid = p.get("activitylabelid");
			if (!empty(labelid) && label(labelid) == null) {
				return fail("活动标签不存在！");
			}
			Pic x = new Pic();
			x.id = ++nextPic;
			x.userid = uid;
			x.name = p.containsKey("name") ? p.get("name") : "";
			x.url = url;
			x.labelid = empty(labelid) ? null : labelid;
			x.createtime = now;
			pics.add(x);
			return obj(m("id", "" + x.id), "发布成功");
		}
		case "getComList":
			return list(map(page(comments(c -> ("" + c.picId).equals(p.get("emotionid"))), p), c -> commentBean(c, c.imageurl)));
		case "pubComment": {
			String from = p.get("fromuserid");
			Pic x = pic(p.get("emotionid"));
			if (user(from) == null) {
				return fail("请先登录！");
			}
			if (x == null) {
				return fail("图片不存在！");
			}
			if (empty(p.get("imageurl"))) {
				return fail("评论内容不能为空！");
			}
			boolean reply = "1".equals(p.get("isreply"));
			if (reply && user(p.get("touserid")) == null) {
				return fail("回复的用户不存在！");
			}
			Comment c = new Comment();
			c.id = ++nextComment;
			c.picId = x.id;
			c.fromuserid = from;
			c.reply = reply;
			c.touserid = reply ? p.get("touserid") : x.userid;
			c.imageurl = p.get("imageurl");
			c.content = p.get("content");
			c.createtime = now;
			comments.add(c);
			return obj(m("commentid", "" + c.id), "评论成功");
		}
		case "getActInfo": {
			Label l = label(p.get("activityid"));
			if (l == null) {
				return fail("活动不存在！");
			}
			Set<String> s = subs.get(uid);
			long joined = pics.stream().filter(x -> l.id.equals(x.labelid)).count();
			return obj(m("id", l.id, "name", l.name, "description", l.description, "icon", "lb" + l.id,
					"issub", s != null && s.contains(l.id) ? "1" : "0", "joinnum", String.valueOf(joined)));
		}
		case "joinActUserList":
			return list(map(page(pics(x -> x.labelid != null && x.labelid.equals(p.get("activityid"))), p), Store::emo));
		case "isSub": {
			Label l = label(p.get("activityid"));
			if (l == null) {
				return fail("活动不存在！");
			}
			Set<String> s = subs.computeIfAbsent(uid, k -> new LinkedHashSet<>());
			if ("Y".equals(p.get("issub"))) {
				return s.add(l.id) ? ok("订阅成功") : fail("您已经订阅过该标签！");
			}
			return s.remove(l.id) ? ok("取消订阅成功") : fail("您还没有订阅该标签！");
		}
		case "getPicDetail": {
			Pic x = pic(p.get("imgId"));
			if (x == null) {
				return fail("图片不存在！");
			}
			Map<String, Object> b = picBean(x, uid);
			b.put("otherpiclist", map(pics(o -> o.userid.equals(x.userid) && o.id != x.id).stream().limit(9).collect(Collectors.toList()),
					o -> m("id", "" + o.id, "url", o.url)));
			return obj(b);
		}
		case "getChoiceList":
		case "getEmotionList":
			return list(map(page(pics(x -> "getChoiceList".equals(name) || has(follows, "" + uid, x.userid)), p), x -> picBean(x, uid)));
		case "praise":
		case "report": {
			boolean praise = "praise".equals(name);
			String from = p.get("fromuserid");
			Pic x = pic(p.get("emotionid"));
			List<Link> l = praise ? praises : reports;
			if (user(from) == null) {
				return fail("请先登录！");
			}
			if (x == null) {
				return fail("图片不存在！");
			}
			if (has(l, from, "" + x.id)) {
				return fail(praise ? "您已经赞过啦！" : "您已经举报过了！");
			}
			l.add(new Link(from, "" + x.id, now));
			return ok(praise ? "点赞成功" : "举报成功");
		}
		// ---- circle ----
		case "recommendList":
		case "nearUserList":
		case "newUserList": {
			List<User> l = users.values().stream().filter(u -> !u.userid.equals(uid)).collect(Collectors.toList());
			if ("recommendList".equals(name)) {
				Collections.sort(l, Comparator.comparing((User u) -> -count(follows, null, u.userid)));
			} else if ("newUserList".equals(name)) {
				Collections.sort(l, (a, b) -> Long.compare(b.createtime, a.createtime));
			} else {
				String cityid = !empty(p.get("cityid")) ? p.get("cityid") : me == null ? "" : me.cityid;
				l.removeIf(u -> u.cityid == null || !u.cityid.equals(cityid));
			}
			return list(map(page(l, p), u -> person(u, uid)));
		}
		case "subLabelList": {
			List<String> ids = new ArrayList<>(subs.getOrDefault(uid, Collections.emptySet()));
			return list(map(page(ids, p), id -> {
				Label l = label(id);
				List<Object> emo = map(pics(x -> id.equals(x.labelid)), Store::emo);
				return m("activityid", l.id, "name", l.name, "icon", "lb" + l.id, "description", l.description,
						"emolist", emo.subList(0, Math.min(4, emo.size())));
			}));
		}
		// ---- news ----
		case "getComtList": {
			List<Comment> cs = comments(c -> !c.fromuserid.equals(uid) && (c.touserid.equals(uid) || pic("" + c.picId).userid.equals(uid)));
			return list(map(page(cs, p), c -> {
				Map<String, Object> b = commentBean(c, pic("" + c.picId).url);
				b.put("createtime", "" + c.createtime);
				return b;
			}));
		}
		case "getNoticeList":
		case "getSysList": {
			boolean notice = "getNoticeList".equals(name);
			List<Object> out = new ArrayList<>();
			List<Msg> msgs = notice ? seed.notices : seed.reminders;
			for (int i = 0; i < msgs.size(); i++) {
				Msg g = msgs.get(i);
				long t = now - (long) (g.hoursAgo * HOUR);
				out.add(notice ? m("userid", i + 1, "title", g.title, "description", g.description, "pdudesc", g.pdudesc,
						"pushtype", g.pushtype, "headicon", "notice", "createtime", t)
						: m("userid", uid, "title", g.title, "headicon", "notice", "username", g.username,
						"description", g.description, "pushtype", g.pushtype, "createtime", t));
			}
			out.sort(Comparator.comparing((Object o) -> -(Long) ((Map<?, ?>) o).get("createtime")));
			return list(page(out, p));
		}
		case "getPraiseList": {
			List<Object> out = new ArrayList<>();
			for (Pic x : picsOf(uid)) {
				List<Link> ps = praises.stream().filter(k -> k.to.equals("" + x.id) && !k.from.equals(uid))
						.sorted(Comparator.comparing((Link k) -> -k.time)).collect(Collectors.toList());
				if (!ps.isEmpty()) {
					out.add(m("userid", uid, "emotionid", "" + x.id, "url", x.url, "_t", ps.get(0).time, "praiselist", map(ps, k -> {
						User f = user(k.from);
						PetType t = petType(f.breedid, f.pettypeid);
						return m("fromuserid", f.userid, "fromusername", f.nickname, "isattention", yn(has(follows, uid, f.userid)),
								"headicon", f.headicon, "pettypename", t == null ? null : t.name, "createtime", "" + k.time);
					})));
				}
			}
			Collections.sort(out, Comparator.comparing((Object o) -> -(Long) ((Map<?, ?>) o).get("_t")));
			for (Object o : out) {
				((Map<?, ?>) o).remove("_t");
			}
			return list(page(out, p));
		}
		default:
			return Feeder.call(name, p, me);
		}
	}
}
