// A small in-memory stand-in for the app's own HTTP server, used by tests and the start command.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's url_* templates on 127.0.0.1 and keeps everything in memory. Every answer is
 * built from what clients sent. SMS, voice calls and GCM pushes are not sent: they are appended to outboxes
 * that tests read through {@link #smsOutbox()}, {@link #voiceOutbox()} and {@link #pushOutbox(String)}.
 */
public class ReplacementServer {
	public static final int DEFAULT_PORT = 18080;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final Map<Integer, ReplacementServer> RUNNING = new HashMap<Integer, ReplacementServer>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer http;
	private final int port;
	private final String base;
	private final List<Route> routes = new ArrayList<Route>();

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, String> byEi = new HashMap<String, String>();
	private final TreeMap<Long, Packet> packets = new TreeMap<Long, Packet>();
	private final Map<String, Long> dedupe = new HashMap<String, Long>();
	private final List<Map<String, String>> sms = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> calls = new ArrayList<Map<String, String>>();
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
	private int[] release;
	private long nextUser, nextPacket, nextPic;

	private ReplacementServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		this.port = http.getAddress().getPort();
		base = "http://localhost:" + this.port;
		route("HEAD", "/api/login", false, c -> login(c, false));
		route("HEAD", "/api/register", false, c -> login(c, true));
		route("POST", "/api/verify/sms/([^/]+)/([^/]+)/([^/]+)/([^/]+)", true, this::verifySms);
		route("POST", "/api/verify/voice/([^/]+)", true, this::verifyVoice);
		route("POST", "/api/numbers/add/([^/]+)/([^/]+)/([^/]+)", true, this::addNumber);
		route("POST", "/api/users/([^/]+)/numbers/delete/([^/]+)", true, this::deleteNumber);
		route("GET", "/api/users/([^/]+)", true, this::userData);
		route("POST", "/api/users/([^/]+)/update", true, this::updateUserData);
		route("POST", "/api/users/([^/]+)/profilepic", true, this::uploadPic);
		route("GET", "/api/profilepic/remove", true, this::removePic);
		route("POST", "/api/users/([^/]+)/status", true, this::updateStatus);
		route("POST", "/api/users/([^/]+)/gcm", true, this::registrationId);
		route("GET", "/api/users/([^/]+)/packets/since/([^/]+)", true, this::getUpdates);
		route("POST", "/api/users/([^/]+)/packets", true, this::pushUpdate);
		route("GET", "/api/packets/delivered", true, c -> sentList(c, "delivered"));
		route("GET", "/api/packets/missed", true, c -> sentList(c, "missed"));
		route("GET", "/api/packets/notified", true, c -> sentList(c, "notified"));
		route("GET", "/api/packets/([^/]+)/missed", true, this::missedCall);
		route("GET", "/api/packets/([^/]+)/notified/([^/]+)", true, this::pushNotified);
		route("GET", "/api/users/([^/]+)/blocked", true, this::blockedUsers);
		route("POST", "/api/block/([^/]+)", true, c -> block(c, true));
		route("POST", "/api/unblock/([^/]+)", true, c -> block(c, false));
		route("GET", "/api/account/delete", true, this::deleteAccount);
		route("POST", "/api/lastseen", true, this::lastSeen);
		route("GET", "/api/version/update", true, this::updateVersion);
		route("GET", "/api/version", true, this::version);
		route("GET", "/media/([^/]+)/[^/]+", false, this::media);
		http.createContext("/", this::handle);
		reset();
	}

	/** Starts a server on 127.0.0.1:port, or returns the one this JVM already runs there. */
	public static ReplacementServer start(int port) {
		synchronized (ReplacementServer.class) {
			ReplacementServer running = RUNNING.get(port);
			if (running != null) {
				return running;
			}
			try {
				ReplacementServer server = new ReplacementServer(port);
				server.http.start();
				RUNNING.put(port, server);
				return server;
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on 127.0.0.1:" + port + " (" + e + ")", e);
			}
		}
	}

	/** The one server of this JVM on port 18080, started on first use. */
	public static synchronized ReplacementServer shared() {
		return start(DEFAULT_PORT);
	}

	public void stop() {
		synchronized (ReplacementServer.class) {
			RUNNING.remove(port);
			http.stop(0);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("ReplacementServer listening on " + server.base);
		new CountDownLatch(1).await();
	}

	/** Forgets every user, key, packet, outbox entry and published version. */
	public synchronized void reset() {
		users.clear();
		keys.clear();
		byEi.clear();
		packets.clear();
		dedupe.clear();
		sms.clear();
		calls.clear();
		pushes.clear();
		release = null;
		nextUser = 1;
		nextPacket = 1;
		nextPic = 1;
	}

	/** SMS the server was asked to send: userid, mobile, countrycode, code, api, at. */
	public synchronized List<Map<String, String>> smsOutbox() {
		return copy(sms);
	}

	/** Verification calls the server was asked to place: userid, mobile, caller, at. */
	public synchronized List<Map<String, String>> voiceOutbox() {
		return copy(calls);
	}

	/** GCM data messages for a user: message, packetid / timeofnotification / version / priority, regid, at. */
	public synchronized List<Map<String, String>> pushOutbox(String userId) {
		List<Map<String, String>> list = pushes.get(userId);
		return copy(list == null ? Collections.<Map<String, String>>emptyList() : list);
	}

	/** A user's record as user_data returns it, plus ei, fbtoken, gcmregid, appversion and blocked; null if unknown. */
	public synchronized Map<String, Object> user(String userId) {
		User u = users.get(userId);
		if (u == null) {
			return null;
		}
		Map<String, Object> o = record(u, null, false);
		o.put("ei", u.ei);
		o.put("fbtoken", u.fbToken);
		o.put("gcmregid", u.regid);
		o.put("appversion", u.appVersion);
		o.put("blocked", new ArrayList<String>(u.blocked));
		return o;
	}

	public synchronized String userIdForEi(String ei) {
		return byEi.get(ei);
	}

	/** Publishes a new app version: url_getversion answers it and every user gets a VersionData push. */
	public synchronized void publishVersion(int version, int priority) {
		release = new int[] {version, priority};
		for (User u : users.values()) {
			push(u.id, "VersionData", "version", String.valueOf(version), "priority", String.valueOf(priority));
		}
	}

	/** Suspends a user's account: url_user_data then answers userstatus false. */
	public synchronized void suspend(String userId) {
		users.get(userId).suspended = true;
	}

	/** Disables one of a user's numbers: url_user_data then answers its no1status or no2status false. */
	public synchronized void disableNumber(String userId, String number) {
		users.get(userId).disabledNumbers.add(digits(number));
	}

	// ---- endpoints (all run holding the server's lock) ----

	private Object login(Call c, boolean registration) {
		Headers h = c.ex.getRequestHeaders();
		String ei = h.getFirst("X-EI"), pw = h.getFirst("X-PW");
		if (ei == null || ei.isEmpty() || pw == null) {
			throw new Fail(401, "Unauthorized");
		}
		User u = byEi.containsKey(ei) ? users.get(byEi.get(ei)) : null;
		if (u == null || !pw.equals(u.pw)) {
			// a first login makes the account with the password it sends; another password is a new install,
			// which gets a new account of its own: the old one keeps its data, but no login reaches it
			byte[] key = new byte[16];
			RANDOM.nextBytes(key);
			u = new User(String.valueOf(nextUser++), ei, hex(key), pw);
			users.put(u.id, u);
			byEi.put(ei, u.id);
			keys.put(u.key, u.id);
		}
		if (h.getFirst("X-AT") != null) {
			u.fbToken = h.getFirst("X-AT");
		}
		if (h.getFirst("X-GT") != null) {
			u.googleToken = h.getFirst("X-GT");
		}
		// Headers normalises names on the wire ("X-key", "X-me"); Volley's header map ignores case.
		c.ex.getResponseHeaders().set(registration ? "X-Key" : "X-KEY", u.key);
		c.ex.getResponseHeaders().set(registration ? "X-Me" : "X-ME", u.id);
		return new Reply(200, null, null);
	}

	private Object verifySms(Call c) {
		String mobile = digits(c.p[0]);
		if (mobile.isEmpty() || c.p[2].isEmpty()) {
			throw new Fail(400, "Bad number or code");
		}
		Map<String, String> sent = strings("userid", c.me.id, "mobile", mobile, "countrycode", digits(c.p[1]),
				"code", c.p[2], "api", c.p[3], "at", now());
		sms.add(sent);
		return sent;
	}

	private Object verifyVoice(Call c) {
		String mobile = digits(c.p[0]);
		if (mobile.isEmpty()) {
			throw new Fail(400, "Bad number");
		}
		String caller = String.format(Locale.US, "15553450%03d", calls.size() % 1000);
		calls.add(strings("userid", c.me.id, "mobile", mobile, "caller", caller, "at", now()));
		return map("result", caller);
	}

	private Object addNumber(Call c) {
		String mobile = digits(c.p[0]);
		boolean primary = flag(c.p[2]);
		if (mobile.isEmpty()) {
			throw new Fail(400, "Bad number");
		}
		// the latest verified owner of a number wins
		for (User u : users.values()) {
			if (u.primary != null && u.primary[0].equals(mobile)) {
				u.primary = null;
			}
			if (u.secondary != null && u.secondary[0].equals(mobile)) {
				u.secondary = null;
			}
		}
		String[] slot = {mobile, digits(c.p[1])};
		if (primary) {
			c.me.primary = slot;
		} else {
			c.me.secondary = slot;
		}
		return record(c.me, null, false);
	}

	private Object deleteNumber(Call c) {
		self(c);
		if (flag(c.p[1])) {
			c.me.primary = null;
		} else {
			c.me.secondary = null;
		}
		return record(c.me, null, false);
	}

	private Object userData(Call c) {
		if (c.p[0].equals(c.me.id)) {
			return record(c.me, null, false);
		}
		User other = users.get(c.p[0]);
		if (other == null) {
			throw new Fail(404, "No such user");
		}
		Map<String, Object> o = record(other, null, false);
		for (String hidden : new String[] {"mobilenumber", "alternatenumber", "no1status", "no2status", "userstatus"}) {
			o.remove(hidden);
		}
		o.put("isblocked", String.valueOf(c.me.blocked.contains(other.id)));
		return o;
	}

	private Object updateUserData(Call c) {
		self(c);
		Map<String, Object> in = c.object();
		String name = text(in.get("name")), email = text(in.get("email")), organisation = text(in.get("organisation"));
		if (name != null) {
			c.me.name = name;
		}
		if (email != null) {
			c.me.email = email;
		}
		if (organisation != null) {
			c.me.organisation = organisation;
		}
		return record(c.me, null, false);
	}

	private Object uploadPic(Call c) {
		self(c);
		byte[] pic = filePart(c.body, c.ex.getRequestHeaders().getFirst("Content-Type"), "fileContents");
		if (pic == null || pic.length == 0) {
			throw new Fail(400, "No fileContents part");
		}
		boolean png = pic.length > 3 && (pic[0] & 0xff) == 0x89 && pic[1] == 'P' && pic[2] == 'N' && pic[3] == 'G';
		c.me.pic = pic;
		c.me.picType = png ? "image/png" : "image/jpeg";
		c.me.picPath = "/media/" + c.me.id + "/" + nextPic++ + (png ? ".png" : ".jpg");
		return record(c.me, null, false);
	}

	private Object removePic(Call c) {
		c.me.pic = null;
		c.me.picType = null;
		c.me.picPath = null;
		return record(c.me, null, false);
	}

	private Object updateStatus(Call c) {
		self(c);
		Map<String, Object> in = c.object();
		if (!in.containsKey("status")) {
			throw new Fail(400, "No status");
		}
		c.me.status = in.get("status") == null ? "" : String.valueOf(in.get("status"));
		return record(c.me, null, false);
	}

	private Object registrationId(Call c) {
		self(c);
		String regid = text(c.object().get("gcmregid"));
		if (regid == null) {
			throw new Fail(400, "No gcmregid");
		}
		c.me.regid = regid;
		return map("updated", true);
	}

	private Object getUpdates(Call c) {
		self(c);
		long since;
		try {
			since = Long.parseLong(c.p[1]);
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad packet id");
		}
		List<Object> out = new ArrayList<Object>();
		String tops = now();
		for (Packet p : packets.tailMap(since, false).values()) {
			if (!p.receiver.equals(c.me.id) || c.me.blocked.contains(p.sender)) {
				continue;
			}
			User sender = users.get(p.sender);
			out.add(map("packetid", String.valueOf(p.id), "sourcenumber", p.sourcenumber,
					"destinationnumber", p.destinationnumber, "contactname", p.contactname,
					"callduration", p.callduration, "toc", p.toc, "tops", tops,
					"sourceuser", record(sender, p.sourcenumber.isEmpty() ? null : p.sourcenumber, true)));
			if (p.deliveredAt == null) {
				p.deliveredAt = tops;
				push(p.sender, "Delivered", "packetid", String.valueOf(p.id));
			}
		}
		return out;
	}

	private Object pushUpdate(Call c) {
		self(c);
		Object in = c.json();
		if (!(in instanceof List)) {
			throw new Fail(400, "Expected a JSON array");
		}
		List<Object> out = new ArrayList<Object>();
		for (Object element : (List<?>) in) {
			out.add(storePacket(c.me, element));
		}
		return out;
	}

	private Map<String, Object> storePacket(User sender, Object element) {
		Map<?, ?> in = element instanceof Map ? (Map<?, ?>) element : Collections.emptyMap();
		Map<String, Object> result = map("updated", false, "packetid", "-1", "localid", str(in.get("localid")), "user", null);
		String dest = str(in.get("destinationnumber")), unique = str(in.get("uniquecode")), toc = str(in.get("toc"));
		if (dest == null || digits(dest).isEmpty() || unique == null || toc == null) {
			return result;
		}
		result.put("updated", true);
		Long known = dedupe.get(sender.id + " " + unique);
		Packet p = known == null ? null : packets.get(known);
		if (p == null) {
			User receiver = owner(digits(dest));
			if (receiver == null) {
				return result;
			}
			p = new Packet(nextPacket++, sender.id, receiver.id);
			p.localid = str(in.get("localid"));
			p.uniquecode = unique;
			p.sourcenumber = orEmpty(str(in.get("sourcenumber")));
			p.destinationnumber = dest;
			p.contactname = orEmpty(str(in.get("contactname")));
			p.callduration = orEmpty(str(in.get("callduration")));
			p.toc = toc;
			p.tops = str(in.get("tops"));
			p.receivedAt = now();
			packets.put(p.id, p);
			dedupe.put(sender.id + " " + unique, p.id);
			if (!receiver.blocked.contains(sender.id)) {
				push(receiver.id, "Update");
			}
		}
		result.put("packetid", String.valueOf(p.id));
		result.put("user", record(users.get(p.receiver), p.destinationnumber, true));
		return result;
	}

	private Object sentList(Call c, String which) {
		List<Object> out = new ArrayList<Object>();
		for (Packet p : packets.values()) {
			if (!p.sender.equals(c.me.id)) {
				continue;
			}
			String at = which.equals("delivered") ? p.deliveredAt : which.equals("missed") ? p.missedAt : p.notifiedAt;
			if (at == null) {
				continue;
			}
			Map<String, Object> item = map("packetid", String.valueOf(p.id));
			if (which.equals("notified")) {
				item.put("timeofnotification", at);
			}
			out.add(item);
		}
		return out;
	}

	private Object missedCall(Call c) {
		Packet p = received(c);
		if (p.missedAt == null) {
			p.missedAt = now();
		}
		return map("packetid", String.valueOf(p.id));
	}

	private Object pushNotified(Call c) {
		Packet p = received(c);
		if (!p.sender.equals(c.p[1])) {
			throw new Fail(404, "Packet not from that user");
		}
		if (p.notifiedAt == null) {
			p.notifiedAt = now();
			push(p.sender, "PushNotified", "packetid", String.valueOf(p.id), "timeofnotification", p.notifiedAt);
		}
		return map("packetid", String.valueOf(p.id), "timeofnotification", p.notifiedAt);
	}

	private Object blockedUsers(Call c) {
		self(c);
		List<Object> out = new ArrayList<Object>();
		for (String id : c.me.blocked) {
			User u = users.get(id);
			out.add(map("userid", u.id, "name", u.name, "profilepic", picUrl(u), "sourcenumber", orEmpty(activeNumber(u))));
		}
		return out;
	}

	private Object block(Call c, boolean block) {
		if (block && !users.containsKey(c.p[0])) {
			throw new Fail(404, "No such user");
		}
		if (block) {
			c.me.blocked.add(c.p[0]);
		} else {
			c.me.blocked.remove(c.p[0]);
		}
		return map("userid", c.p[0], "isblocked", String.valueOf(block));
	}

	private Object deleteAccount(Call c) {
		Map<String, Object> gone = record(c.me, null, false);
		users.remove(c.me.id);
		keys.remove(c.me.key);
		byEi.remove(c.me.ei, c.me.id);
		for (User u : users.values()) {
			u.blocked.remove(c.me.id);
		}
		for (Iterator<Packet> it = packets.values().iterator(); it.hasNext(); ) {
			Packet p = it.next();
			if (p.sender.equals(c.me.id) || p.receiver.equals(c.me.id)) {
				dedupe.remove(p.sender + " " + p.uniquecode);
				it.remove();
			}
		}
		return gone;
	}

	private Object lastSeen(Call c) {
		String lastseen = text(c.object().get("lastseen"));
		if (lastseen == null) {
			throw new Fail(400, "No lastseen");
		}
		c.me.lastseen = lastseen;
		return record(c.me, null, false);
	}

	private Object updateVersion(Call c) {
		try {
			c.me.appVersion = Integer.valueOf(String.valueOf(c.ex.getRequestHeaders().getFirst("X-VER")).trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad X-VER");
		}
		return record(c.me, null, false);
	}

	private Object version(Call c) {
		if (release != null) {
			return map("version", release[0], "priority", release[1]);
		}
		// nothing published: the newest version any client reported
		Integer newest = null;
		for (User u : users.values()) {
			if (u.appVersion != null && (newest == null || u.appVersion > newest)) {
				newest = u.appVersion;
			}
		}
		return map("version", newest, "priority", newest == null ? null : 0);
	}

	private Object media(Call c) {
		User u = users.get(c.p[0]);
		if (u == null || u.pic == null || !c.ex.getRequestURI().getPath().equals(u.picPath)) {
			throw new Fail(404, "Not found");
		}
		return new Reply(200, u.picType, u.pic);
	}

	// ---- state helpers ----

	/** A user object as the app reads it. blanks: unset strings become "" (sourceuser/user) instead of null. */
	private Map<String, Object> record(User u, String number, boolean blanks) {
		if (number == null) {
			number = activeNumber(u);
		}
		String[] slot = u.primary != null && u.primary[0].equals(digits(number)) ? u.primary
				: u.secondary != null && u.secondary[0].equals(digits(number)) ? u.secondary
				: u.primary != null ? u.primary : u.secondary;
		String blank = blanks ? "" : null;
		Map<String, Object> o = map("userid", u.id, "name", u.name == null ? blank : u.name,
				"email", u.email == null ? blank : u.email,
				"organisation", u.organisation == null ? blank : u.organisation,
				"profilepic", picUrl(u), "bigimage", picUrl(u),
				"countrycode", slot == null ? blank : slot[1], "sourcenumber", number == null ? blank : number);
		o.put("mobilenumber", u.primary == null ? null : u.primary[0]);
		o.put("no1status", u.primary != null && !u.disabledNumbers.contains(u.primary[0]));
		o.put("alternatenumber", u.secondary == null ? null : u.secondary[0]);
		o.put("no2status", u.secondary != null && !u.disabledNumbers.contains(u.secondary[0]));
		o.put("userstatus", !u.suspended);
		o.put("status", u.status);
		o.put("lastseen", u.lastseen == null ? "" : u.lastseen);
		return o;
	}

	private String picUrl(User u) {
		return u.picPath == null ? null : base + u.picPath;
	}

	private static String activeNumber(User u) {
		return u.primary != null ? u.primary[0] : u.secondary != null ? u.secondary[0] : null;
	}

	private User owner(String number) {
		for (User u : users.values()) {
			if (u.primary != null && u.primary[0].equals(number) || u.secondary != null && u.secondary[0].equals(number)) {
				return u;
			}
		}
		return null;
	}

	/** The packet named by the path, when the caller is its receiver. */
	private Packet received(Call c) {
		Packet p = null;
		try {
			p = packets.get(Long.parseLong(c.p[0]));
		} catch (NumberFormatException ignored) {
		}
		if (p == null || !p.receiver.equals(c.me.id)) {
			throw new Fail(404, "No such packet for this user");
		}
		return p;
	}

	private static void self(Call c) {
		if (!c.p[0].equals(c.me.id)) {
			throw new Fail(403, "Forbidden");
		}
	}

	private void push(String userId, String message, String... extras) {
		Map<String, String> data = strings(extras);
		data.put("message", message);
		User u = users.get(userId);
		if (u != null && u.regid != null) {
			data.put("regid", u.regid);
		}
		data.put("at", now());
		List<Map<String, String>> list = pushes.get(userId);
		if (list == null) {
			pushes.put(userId, list = new ArrayList<Map<String, String>>());
		}
		list.add(data);
	}

	// ---- HTTP plumbing ----

	private void route(String method, String path, boolean auth, Action action) {
		routes.add(new Route(method, Pattern.compile(path), auth, action));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			Route route = null;
			Matcher m = null;
			boolean known = false;
			for (Route r : routes) {
				Matcher rm = r.path.matcher(path);
				if (rm.matches()) {
					known = true;
					if (r.method.equals(ex.getRequestMethod())) {
						route = r;
						m = rm;
						break;
					}
				}
			}
			if (route == null) {
				throw known ? new Fail(405, "Method not allowed") : new Fail(404, "Not found");
			}
			Call c = new Call(ex, m, readAll(ex.getRequestBody()));
			Object out;
			synchronized (this) {
				if (route.auth) {
					String id = keys.get(ex.getRequestHeaders().getFirst("X-KEY"));
					c.me = id == null ? null : users.get(id);
					if (c.me == null) {
						throw new Fail(401, "Unauthorized");
					}
				}
				out = route.action.run(c);
			}
			reply = out instanceof Reply ? (Reply) out
					: new Reply(200, JSON_TYPE, Json.write(out).getBytes(StandardCharsets.UTF_8));
		} catch (Fail f) {
			reply = new Reply(f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		Headers h = ex.getResponseHeaders();
		h.set("Cache-Control", "no-store");
		if (reply.type != null) {
			h.set("Content-Type", reply.type);
		}
		boolean empty = reply.body == null || reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
		if (!empty) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	/** The bytes of the named file part of a multipart/form-data body, or null. */
	static byte[] filePart(byte[] body, String contentType, String name) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!b.find()) {
			return null;
		}
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Pattern named = Pattern.compile("(?i)[;\\s]name=\"?" + Pattern.quote(name) + "[\";\\s]");
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
			if (next < 0) {
				return null;
			}
			if (named.matcher(new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1) + ";").find()) {
				byte[] part = new byte[next - headEnd - 4];
				System.arraycopy(data, headEnd + 4, part, 0, part.length);
				return part;
			}
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- small value helpers ----

	private static String now() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(TIME);
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static boolean flag(String s) {
		if (!s.equals("true") && !s.equals("false")) {
			throw new Fail(400, "Expected true or false");
		}
		return s.equals("true");
	}

	private static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	/** A non-empty string value, else null (empty fields are not overwritten). */
	private static String text(Object o) {
		return o instanceof String && !((String) o).isEmpty() ? (String) o : null;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, String> strings(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : list) {
			out.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(m)));
		}
		return Collections.unmodifiableList(out);
	}

	// ---- types ----

	private interface Action {
		Object run(Call c);
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final boolean auth;
		final Action action;

		Route(String method, Pattern path, boolean auth, Action action) {
			this.method = method;
			this.path = path;
			this.auth = auth;
			this.action = action;
		}
	}

	private static final class Call {
		final HttpExchange ex;
		final String[] p;
		final byte[] body;
		User me;

		Call(HttpExchange ex, Matcher m, byte[] body) {
			this.ex = ex;
			this.body = body;
			p = new String[m.groupCount()];
			for (int i = 0; i < p.length; i++) {
				p[i] = m.group(i + 1);
			}
		}

		Object json() {
			try {
				return Json.parse(new String(body, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				throw new Fail(400, "Bad JSON: " + e.getMessage());
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> object() {
			Object o = json();
			if (!(o instanceof Map)) {
				throw new Fail(400, "Expected a JSON object");
			}
			return (Map<String, Object>) o;
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class User {
		final String id, ei, key, pw;
		String fbToken, googleToken, name, email, organisation, status = "", lastseen, regid, picType, picPath;
		String[] primary, secondary; // {number, countrycode}
		Integer appVersion;
		byte[] pic;
		final Set<String> blocked = new LinkedHashSet<String>();
		/** An account is active and its numbers enabled until suspend and disableNumber say otherwise. */
		boolean suspended;
		final Set<String> disabledNumbers = new HashSet<String>();

		User(String id, String ei, String key, String pw) {
			this.id = id;
			this.ei = ei;
			this.key = key;
			this.pw = pw;
		}
	}

	private static final class Packet {
		final long id;
		final String sender, receiver;
		String localid, uniquecode, sourcenumber, destinationnumber, contactname, callduration, toc, tops, receivedAt;
		String deliveredAt, missedAt, notifiedAt;

		Packet(long id, String sender, String receiver) {
			this.id = id;
			this.sender = sender;
			this.receiver = receiver;
		}
	}

	/** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static final class Json {
		private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object value = j.value();
			j.space();
			if (j.i != s.length()) {
				throw j.error();
			}
			return value;
		}

		private Object value() {
			space();
			if (i >= s.length()) {
				throw error();
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				if (!next('}')) {
					do {
						space();
						if (i >= s.length() || s.charAt(i) != '"') {
							throw error();
						}
						String key = string();
						expect(':');
						m.put(key, value());
					} while (next(','));
					expect('}');
				}
				return m;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				if (!next(']')) {
					do {
						list.add(value());
					} while (next(','));
					expect(']');
				}
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			Matcher m = NUMBER.matcher(s).region(i, s.length());
			if (!m.lookingAt()) {
				throw error();
			}
			i = m.end();
			if (m.group(2) == null && m.group(3) == null) {
				try {
					return Long.parseLong(m.group());
				} catch (NumberFormatException tooBig) {
					// falls through to Double
				}
			}
			return Double.parseDouble(m.group());
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			i++;
			while (true) {
				if (i >= s.length()) {
					throw error();
				}
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c < 0x20) {
					throw error();
				}
				if (c != '\\') {
					b.append(c);
					continue;
				}
				if (i >= s.length()) {
					throw error();
				}
				char e = s.charAt(i++);
				int at = "\"\\/bfnrt".indexOf(e);
				if (at >= 0) {
					b.append("\"\\/\b\f\n\r\t".charAt(at));
				} else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else {
					throw error();
				}
			}
		}

		private void space() {
			while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
		}

		private boolean next(char c) {
			space();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw error();
			}
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("unexpected input at " + i);
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		private static void write(Object v, StringBuilder b) {
			if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					int at = "\"\\\b\f\n\r\t".indexOf(c);
					if (at >= 0) {
						b.append('\\').append("\"\\bfnrt".charAt(at));
					} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			} else if (v instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					b.append(sep);
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (v instanceof Collection) {
				b.append('[');
				String sep = "";
				for (Object o : (Collection<?>) v) {
					b.append(sep);
					write(o, b);
					sep = ",";
				}
				b.append(']');
			} else if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()) || v == null) {
				b.append("null");
			} else {
				b.append(v);
			}
		}
	}
}
