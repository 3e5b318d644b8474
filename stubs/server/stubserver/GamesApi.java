// Stand-in for the games API (/android/taldetor/service.php) and the gallery (/android/gallery/index.php) servers, JDK only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Games API and gallery with their state in memory: users (by email), profiles (at most four per user),
 * apps (by appUID), players (one per app and profile), achievements (per app, sub app, mode and profile),
 * friends and gifts. Answers carry the JSON keys the client's factories read. An app's AppConfig comes
 * from the item of settings.json whose category is its type and itemUri its appUID.
 */
public class GamesApi {

	private static final int PROFILES_LIMIT = 4;
	private static final long WEEK = 7L * 24 * 3600 * 1000;

	private static class Prof {
		int id, userId;
		String name, picUrl;
	}

	private static class App {
		String appUID, type, pkg;
		int users, fans;
	}

	private static class Player {
		int id, profileId;
		boolean fan;
		int plays;
	}

	private static class Ach {
		int level, score, profileId;
		long time;
	}

	private static class Gift {
		int id, from, to;
		String url, category, description;
		boolean gallery; // put on the server (copy or upload), not only sent on
	}

	private final StubServer server;
	private final Map<String, Integer> users = new LinkedHashMap<String, Integer>();
	private final Map<Integer, Prof> profiles = new LinkedHashMap<Integer, Prof>();
	private final Map<String, App> apps = new LinkedHashMap<String, App>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>(); // "appUID/profileId"
	private final Map<String, List<Ach>> achievements = new HashMap<String, List<Ach>>(); // "appUID/sub/mode"
	private final List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
	private final List<Gift> gifts = new ArrayList<Gift>();
	private int nextId = 1;

	private GamesApi(StubServer server) {
		this.server = server;
	}

	static void register(StubServer server) {
		GamesApi api = new GamesApi(server);
		server.context("/android/taldetor/service.php", api::service);
		server.context("/android/gallery/index.php", api::gallery);
	}

	// ---------------------------------------------------------------- games API

	private void service(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		String query = String.valueOf(p.get("query"));
		Object answer;
		synchronized (this) {
			switch (query) {
			case "addUser":
			case "registerUser": answer = addUser(p); break;
			case "getPlayer": answer = getPlayer(p); break;
			case "addFan": answer = addFan(p); break;
			case "getAppCatalog": answer = catalog(); break;
			case "getAchievements": answer = getAchievements(p); break;
			case "getHighestAchievement": answer = getHighestAchievement(p); break;
			case "setAchievements": answer = setAchievements(p); break;
			case "resetAchievements": achievements.getOrDefault(achKey(p), new ArrayList<Ach>()).removeIf(a -> a.profileId == num(p, "profileId")); answer = ok(); break;
			case "getLeaderboad": answer = leaderboard(p); break;
			case "addProfile": answer = addProfile(p); break;
			case "updateUserProfileName": answer = updateProfile(p, "profileName"); break;
			case "uploadUserProfilePic": answer = updateProfile(p, "picUrl"); break;
			case "deleteProfile": answer = deleteProfile(p); break;
			case "suggestFriend": answer = suggestFriend(p); break;
			case "getFriends": answer = getFriends(p); break;
			case "addFriend": answer = addFriend(p); break;
			default:
				StubServer.send(ex, 400, "application/json; charset=utf-8", error("unknown query " + query).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		StubServer.sendJson(ex, answer instanceof String ? (String) answer : StubServer.toJson(answer));
	}

	/** addUser and registerUser: the user by email, its profile (the one sent, else its first, else a new one), the app's player. */
	@SuppressWarnings("unchecked")
	private Object addUser(Map<String, String> p) throws IOException {
		String email = p.get("email");
		String appUID = p.get("appUID");
		if (email == null || email.isEmpty() || appUID == null || appUID.isEmpty())
			return error("email and appUID are required");
		Integer userId = users.get(email);
		if (userId == null)
			users.put(email, userId = nextId++);
		App app = apps.get(appUID);
		if (app == null) {
			app = new App();
			app.appUID = appUID;
			app.type = p.get("appType");
			app.pkg = p.get("appPackage");
			apps.put(appUID, app);
		}
		Prof prof = profiles.get(num(p, "profileId"));
		if (prof == null || prof.userId != userId) {
			prof = null;
			for (Prof each : profiles.values())
				if (each.userId == userId && prof == null)
					prof = each;
		}
		if (prof == null)
			prof = newProfile(userId, p.get("name") == null ? email : p.get("name"), "");
		Player player = player(app, prof.id);
		player.plays++;

		Map<String, Object> answer = ok();
		answer.put("App", appJson(app));
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("userId", userId);
		user.put("email", email);
		answer.put("User", user);
		answer.put("Player", playerJson(player));
		answer.put("AppCatalog", catalog());
		Map<String, Object> data = (Map<String, Object>) StubServer.parseJson(new String(Files.readAllBytes(new File(StubServer.dataDir(), "settings.json").toPath()), StandardCharsets.UTF_8));
		for (Object c : (List<Object>) data.get("categories")) {
			Map<String, Object> category = (Map<String, Object>) c;
			for (Object i : (List<Object>) category.get("categoryItems")) {
				Map<String, Object> item = (Map<String, Object>) i;
				if (category.get("category").equals(app.type) && item.get("itemUri").equals(appUID)) {
					Map<String, Object> config = new LinkedHashMap<String, Object>();
					config.put("versionCode", item.get("versionCode"));
					config.put("adProvider", item.get("adProvider"));
					config.put("marketQuery", category.get("marketQuery"));
					config.put("keyWords", item.get("keyWords"));
					answer.put("AppConfig", config);
				}
			}
		}
		List<Ach> list = achievements.get(achKey(p));
		for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
			if (list.get(i).profileId == prof.id) {
				answer.put("lastAchievment", achJson(list.get(i)));
				break;
			}
		}
		return answer;
	}

	private Object getPlayer(Map<String, String> p) {
		for (Map.Entry<String, Player> e : players.entrySet()) {
			if (e.getValue().id == num(p, "playerId")) {
				Map<String, Object> answer = ok();
				answer.put("Player", playerJson(e.getValue()));
				return answer;
			}
		}
		return error("unknown player");
	}

	private Object addFan(Map<String, String> p) {
		for (Map.Entry<String, Player> e : players.entrySet()) {
			Player player = e.getValue();
			if (player.id == num(p, "playerId")) {
				if (!player.fan)
					apps.get(e.getKey().substring(0, e.getKey().lastIndexOf('/'))).fans++;
				player.fan = true;
				return ok();
			}
		}
		return error("unknown player");
	}

	/** One category per app type, holding the apps of that type. */
	private List<Object> catalog() {
		Map<String, List<Object>> byType = new LinkedHashMap<String, List<Object>>();
		for (App app : apps.values())
			byType.computeIfAbsent(app.type, k -> new ArrayList<Object>()).add(appJson(app));
		List<Object> catalog = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> e : byType.entrySet()) {
			Map<String, Object> category = new LinkedHashMap<String, Object>();
			category.put("name", e.getKey());
			category.put("applications", e.getValue());
			catalog.add(category);
		}
		return catalog;
	}

	private Object getAchievements(Map<String, String> p) {
		List<Object> list = new ArrayList<Object>();
		for (Ach a : achievements.getOrDefault(achKey(p), new ArrayList<Ach>()))
			if (a.profileId == num(p, "profileId"))
				list.add(achJson(a));
		return list;
	}

	/** The profile's highest level (then score); {} when it has none. */
	private Object getHighestAchievement(Map<String, String> p) {
		Ach best = null;
		for (Ach a : achievements.getOrDefault(achKey(p), new ArrayList<Ach>()))
			if (a.profileId == num(p, "profileId") && (best == null || a.level > best.level || a.level == best.level && a.score > best.score))
				best = a;
		return best == null ? new LinkedHashMap<String, Object>() : achJson(best);
	}

	@SuppressWarnings("unchecked")
	private Object setAchievements(Map<String, String> p) {
		if (!profiles.containsKey(num(p, "profileId")) || p.get("achievements") == null)
			return error("unknown profile or no achievements");
		List<Object> sent = (List<Object>) StubServer.parseJson(p.get("achievements"));
		List<Ach> list = achievements.computeIfAbsent(achKey(p), k -> new ArrayList<Ach>());
		for (Object o : sent) {
			Map<String, Object> json = (Map<String, Object>) o;
			Ach a = new Ach();
			a.level = ((Number) json.get("level")).intValue();
			a.score = json.get("score") == null ? 0 : ((Number) json.get("score")).intValue();
			a.profileId = num(p, "profileId");
			a.time = System.currentTimeMillis();
			list.add(a);
		}
		Map<String, Object> answer = ok();
		answer.put("achievements", list.size());
		return answer;
	}

	/**
	 * Each profile's best score (then level) ranked high to low: leaderBoadType weekly counts the last seven
	 * days only, friends only the asking profile and those it added; limit caps the list (0: all).
	 */
	private Object leaderboard(Map<String, String> p) {
		int me = num(p, "profileId");
		String type = String.valueOf(p.get("leaderBoadType"));
		Map<Integer, Ach> best = new LinkedHashMap<Integer, Ach>();
		for (Ach a : achievements.getOrDefault(achKey(p), new ArrayList<Ach>())) {
			if ("weekly".equals(type) && a.time < System.currentTimeMillis() - WEEK)
				continue;
			if ("friends".equals(type) && a.profileId != me && !isFriend(me, a.profileId))
				continue;
			Ach b = best.get(a.profileId);
			if (b == null || a.score > b.score || a.score == b.score && a.level > b.level)
				best.put(a.profileId, a);
		}
		List<Ach> ranked = new ArrayList<Ach>(best.values());
		ranked.sort((a, b) -> a.score != b.score ? b.score - a.score : b.level - a.level);
		int limit = num(p, "limit");
		List<Object> leaders = new ArrayList<Object>();
		Map<String, Object> board = new LinkedHashMap<String, Object>();
		board.put("position", -1);
		for (int i = 0; i < ranked.size(); i++) {
			Ach a = ranked.get(i);
			Map<String, Object> leader = new LinkedHashMap<String, Object>();
			Player player = players.get(p.get("appUID") + "/" + a.profileId);
			leader.put("playerId", player == null ? 0 : player.id);
			leader.put("fan", player != null && player.fan);
			leader.put("achievement", achJson(a));
			if (limit <= 0 || i < limit)
				leaders.add(leader);
			if (a.profileId == me) {
				board.put("achievement", leader);
				board.put("position", i + 1);
			}
		}
		board.put("achievements", leaders);
		Map<String, Object> answer = ok();
		answer.put("leaderboard", board);
		return answer;
	}

	private Object addProfile(Map<String, String> p) {
		int userId = num(p, "userId");
		if (!users.containsValue(userId) || p.get("profileName") == null)
			return error("unknown user or no profileName");
		if (userProfiles(userId).size() >= PROFILES_LIMIT)
			return error("at most " + PROFILES_LIMIT + " profiles");
		newProfile(userId, p.get("profileName"), p.get("picUrl"));
		return profilesAnswer(userId);
	}

	/** Sets the profile's name (param profileName) or picture (param picUrl) when it is the user's. */
	private Object updateProfile(Map<String, String> p, String param) {
		Prof prof = profiles.get(num(p, "profileId"));
		if (prof == null || prof.userId != num(p, "userId") || p.get(param) == null)
			return error("no such profile of the user");
		if (param.equals("picUrl"))
			prof.picUrl = p.get(param);
		else
			prof.name = p.get(param);
		return profilesAnswer(prof.userId);
	}

	private Object deleteProfile(Map<String, String> p) {
		Prof prof = profiles.get(num(p, "profileId"));
		if (prof == null || prof.userId != num(p, "userId"))
			return error("no such profile of the user");
		profiles.remove(prof.id);
		return profilesAnswer(prof.userId);
	}

	/** The emails sent (comma separated) that have an account. */
	private Object suggestFriend(Map<String, String> p) {
		List<Object> known = new ArrayList<Object>();
		for (String email : String.valueOf(p.get("emailsStr")).split(","))
			if (users.containsKey(email.trim()))
				known.add(email.trim());
		Map<String, Object> answer = ok();
		answer.put("emails", known);
		return answer;
	}

	private Object getFriends(Map<String, String> p) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> f : friends) {
			if (f.get("fromUserProfileId").equals(String.valueOf(num(p, "userProfileId")))) {
				Map<String, Object> friend = new LinkedHashMap<String, Object>(f);
				Prof to = profiles.get(Integer.valueOf((String) f.get("toUserProfileId")));
				friend.put("toUserProfileName", to == null ? "" : to.name);
				friend.put("toUserProfilePic", to == null ? "" : to.picUrl);
				list.add(friend);
			}
		}
		return list;
	}

	private Object addFriend(Map<String, String> p) {
		Prof from = profiles.get(num(p, "fromUserProfileId"));
		Prof to = profiles.get(num(p, "toUserProfileId"));
		if (from == null || to == null || from == to)
			return error("two known profiles are required");
		if (!isFriend(from.id, to.id)) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("fromUserId", String.valueOf(from.userId));
			f.put("fromUserProfileId", String.valueOf(from.id));
			f.put("toUserId", String.valueOf(to.userId));
			f.put("toUserProfileId", String.valueOf(to.id));
			f.put("dateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			friends.add(f);
		}
		return ok();
	}

	// ---------------------------------------------------------------- gallery

	@SuppressWarnings("unchecked")
	private void gallery(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		URI uri = ex.getRequestURI();
		p.put("host", uri.isAbsolute() ? uri.getScheme() + "://" + uri.getRawAuthority() : "http://" + ex.getRequestHeaders().getFirst("Host"));
		Object answer;
		byte[] image = type != null && type.startsWith("multipart/form-data") ? uploadedFile(ex, type, p) : null;
		synchronized (this) {
			if (image != null) {
				answer = newGift(p, null, image);
			} else {
				switch (String.valueOf(p.get("query"))) {
				case "loadgifts":
					List<Object> uploaded = new ArrayList<Object>();
					List<Object> received = new ArrayList<Object>();
					for (Gift g : gifts) {
						if (g.from == num(p, "profileId"))
							uploaded.add(giftJson(g));
						if (g.to == num(p, "profileId"))
							received.add(giftJson(g));
					}
					Map<String, Object> lists = new LinkedHashMap<String, Object>();
					lists.put("uploaded", uploaded);
					lists.put("received", received);
					answer = ok();
					((Map<String, Object>) answer).put("gifts", lists);
					break;
				case "loadgallery":
					List<Object> gallery = new ArrayList<Object>();
					for (Gift g : gifts)
						if (g.gallery)
							gallery.add(giftJson(g));
					answer = ok();
					((Map<String, Object>) answer).put("gallery", gallery);
					break;
				case "sendgift":
					Gift sent = null;
					for (Gift g : gifts)
						if (g.id == num(p, "giftId"))
							sent = g;
					answer = sent == null ? error("unknown gift") : newGift(p, sent.url, null);
					break;
				case "copygift":
					answer = p.get("giftUrl") == null || p.get("giftUrl").isEmpty() ? error("giftUrl is required") : newGift(p, p.get("giftUrl"), null);
					break;
				default:
					answer = error(p.containsKey("upload") ? "no image uploaded" : "unknown query " + p.get("query"));
				}
			}
		}
		StubServer.sendJson(ex, answer instanceof String ? (String) answer : StubServer.toJson(answer));
	}

	/** Sent on (url of an existing gift), copied (giftUrl) or uploaded (image, stored under galleryUploaded/). */
	private Object newGift(Map<String, String> p, String url, byte[] image) {
		if (!profiles.containsKey(num(p, "fromProfileId")) || !profiles.containsKey(num(p, "toProfileId")))
			return error("unknown profile");
		Gift g = new Gift();
		g.id = nextId++;
		g.from = num(p, "fromProfileId");
		g.to = num(p, "toProfileId");
		g.category = p.get("giftCategory");
		g.description = p.get("giftDesctiption");
		g.gallery = !"sendgift".equals(p.get("query"));
		g.url = url;
		if (image != null) {
			String path = "/android/gallery/galleryUploaded/gift_" + g.id + p.get("ext");
			server.files.put(path, image);
			g.url = p.get("host") + path;
		}
		gifts.add(g);
		Map<String, Object> answer = ok();
		answer.put("gift", giftJson(g));
		return answer;
	}

	/** The bytes of the multipart body's file part (null when there is none or it is empty); its extension goes to p as "ext". */
	private static byte[] uploadedFile(HttpExchange ex, String type, Map<String, String> p) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		int part = text.indexOf("filename=\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
		int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
		if (end <= start + 4)
			return null;
		String name = text.substring(part + 10, text.indexOf('"', part + 10));
		p.put("ext", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')));
		byte[] file = new byte[end - start - 4];
		System.arraycopy(body, start + 4, file, 0, file.length);
		return file;
	}

	// ---------------------------------------------------------------- helpers

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Achievements are kept per app, sub app (the app itself when none is sent) and mode (none sent as "null"). */
	private static String achKey(Map<String, String> p) {
		String sub = p.get("subAppUID");
		String mode = p.get("appMode");
		return p.get("appUID") + "/" + (sub == null || sub.isEmpty() ? p.get("appUID") : sub) + "/" + (mode == null || mode.equals("null") ? "" : mode);
	}

	private boolean isFriend(int from, int to) {
		for (Map<String, Object> f : friends)
			if (f.get("fromUserProfileId").equals(String.valueOf(from)) && f.get("toUserProfileId").equals(String.valueOf(to)))
				return true;
		return false;
	}

	private Prof newProfile(int userId, String name, String picUrl) {
		Prof prof = new Prof();
		prof.id = nextId++;
		prof.userId = userId;
		prof.name = name;
		prof.picUrl = picUrl == null ? "" : picUrl;
		profiles.put(prof.id, prof);
		return prof;
	}

	private List<Object> userProfiles(int userId) {
		List<Object> list = new ArrayList<Object>();
		for (Prof prof : profiles.values())
			if (prof.userId == userId)
				list.add(profileJson(prof));
		return list;
	}

	private Object profilesAnswer(int userId) {
		Map<String, Object> answer = ok();
		answer.put("userProfiles", userProfiles(userId));
		return answer;
	}

	private Player player(App app, int profileId) {
		Player player = players.get(app.appUID + "/" + profileId);
		if (player == null) {
			player = new Player();
			player.id = nextId++;
			player.profileId = profileId;
			players.put(app.appUID + "/" + profileId, player);
			app.users++;
		}
		return player;
	}

	private Map<String, Object> profileJson(Prof prof) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("profileId", prof.id);
		json.put("name", prof.name);
		json.put("picUrl", prof.picUrl);
		return json;
	}

	private Map<String, Object> playerJson(Player player) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("playerId", player.id);
		json.put("fan", player.fan);
		json.put("totalPlays", player.plays);
		Prof prof = profiles.get(player.profileId);
		json.put("userProfile", prof == null ? new LinkedHashMap<String, Object>() : profileJson(prof));
		return json;
	}

	private Map<String, Object> appJson(App app) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("appUID", app.appUID);
		json.put("type", app.type);
		json.put("package", app.pkg);
		json.put("name", app.appUID);
		json.put("icon", "");
		json.put("totalUsers", app.users);
		json.put("totalFans", app.fans);
		json.put("maxLevel", 0);
		return json;
	}

	private Map<String, Object> achJson(Ach a) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("level", a.level);
		json.put("score", a.score);
		Prof prof = profiles.get(a.profileId);
		if (prof != null)
			json.put("userProfile", profileJson(prof));
		return json;
	}

	private Map<String, Object> giftJson(Gift g) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("giftId", g.id);
		json.put("giftUrl", g.url);
		json.put("giftDescription", g.description);
		json.put("giftCategory", g.category);
		json.put("fromProfileId", g.from);
		json.put("toProfileId", g.to);
		return json;
	}

	private static Map<String, Object> ok() {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", "ok");
		return answer;
	}

	private static String error(String message) {
		return "{\"status\":\"error\",\"message\":" + StubServer.quote(message) + "}";
	}
}
