package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server, which can't be had here. It answers every call the app makes
 * (see BACKEND.md) on this machine, http on port 80 and https on 443, from state it keeps in
 * memory and starts empty: artists, art and drawings with their images and votes, critics,
 * password reminders and GCM registrations. The hosts file beside it points the app's host names
 * here; its TLS key is the trust store the test JVM is given.
 */
public final class Backend {

	public static final String IMAGE_URL = "http://www.paintshare.example/images/";
	public static final int ART = 1;
	public static final int DRAWING = 3;

	public static final class User {
		public final String user, name, password;

		User(String user, String name, String password) {
			this.user = user;
			this.name = name;
			this.password = password;
		}
	}

	public static final class Publication {
		public final int id, type;
		public final String name, scrawl;
		public final byte[] image;
		public int artistVotes, pretenderVotes;
		final Set<String> voters = new HashSet<>();

		Publication(int id, int type, String name, String scrawl, byte[] image) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.scrawl = scrawl;
			this.image = image;
		}

		int artistPercent() {
			int votes = artistVotes + pretenderVotes;
			return votes == 0 ? 0 : Math.round(100f * artistVotes / votes);
		}

		int pretenderPercent() {
			return artistVotes + pretenderVotes == 0 ? 0 : 100 - artistPercent();
		}
	}

	public static final class Critic {
		public final Publication publication;
		public final String text, author, date;

		Critic(Publication publication, String text, String author, String date) {
			this.publication = publication;
			this.text = text;
			this.author = author;
			this.date = date;
		}
	}

	private static Backend instance;

	public final Map<String, User> users = new LinkedHashMap<>();
	public final List<Publication> publications = new ArrayList<>();
	public final List<Critic> critics = new ArrayList<>();
	public final List<String> reminders = new ArrayList<>();
	/** installation id to {registration id, user or ""} */
	public final Map<String, String[]> registrations = new LinkedHashMap<>();
	/** While set, every call is answered 503, as a server that is down for a while. */
	public volatile boolean down;
	private final Random random = new Random();

	/**
	 * Starts the stand-in once in this JVM and returns it.
	 */
	public static synchronized Backend start() throws Exception {
		if (instance == null) {
			Backend backend = new Backend();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			for (HttpServer server : Arrays.asList(http, https)) {
				server.createContext("/", backend::serve);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			instance = backend;
		}
		return instance;
	}

	private static SSLContext tlsContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Empties the state, as a new server starts. */
	public synchronized void reset() {
		users.clear();
		publications.clear();
		critics.clear();
		reminders.clear();
		registrations.clear();
		down = false;
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json";
		int status = 200;
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> form = form(exchange.getRequestBody());
			String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
			synchronized (this) {
				if (down) {
					status = 503;
					body = "Service Unavailable".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				} else if (path.startsWith("/images/")) {
					Publication p = publication(path.substring(8).replace(".png", ""));
					body = p == null ? null : p.image;
					type = "image/png";
				} else if (path.startsWith("/index.php/")) {
					// Each path segment is decoded on its own, so an encoded "/" stays inside its segment.
					List<String> seg = Arrays.stream(path.substring(11).split("/")).filter(s -> !s.isEmpty())
							.map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8))
							.collect(Collectors.toList());
					String answer = seg.size() < 2 ? null
							: answer(seg.get(0) + "/" + seg.get(1), seg.subList(2, seg.size()), form, caller);
					body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
				} else {
					body = null;
				}
			}
			if (body == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		} catch (RuntimeException e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String call, List<String> args, Map<String, String> form, String caller) {
		switch (call) {
		case "users/login_mobile": {
			User user = args.size() == 2 ? users.get(args.get(0)) : null;
			if (user != null && user.password.equals(sha1(args.get(1)))) {
				return json(map("logged", "OK", "password", user.password));
			}
			return json(map("logged", "NOK"));
		}
		case "users/remaind_password_android": {
			if (args.size() == 1 && users.containsKey(args.get(0))) {
				reminders.add(args.get(0));
				return json(map("return", "OK"));
			}
			return json(map("return", "NOK"));
		}
		case "users/register_android":
			return register(form);
		case "push/set_registration_id":
			registrations.put(form.get("installation"), new String[] { form.get("registrationId"),
					login(form.get("user_id"), form.get("password")) });
			return "1";
		case "users/save_android":
			return upload(ART, null, args, form);
		case "drawings/save_android":
			return args.isEmpty() ? null : upload(DRAWING, args.get(0), args.subList(1, args.size()), form);
		case "value/get_next_publication_mobile":
			return next(ART, args, caller);
		case "value/get_next_drawing_mobile":
			return next(DRAWING, args, caller);
		case "value/get_rand_publication_mobile": {
			List<Publication> art = newestFirst(ART, null);
			if (art.size() > 1 && !args.isEmpty()) {
				art.remove(publication(args.get(0)));
			}
			return art.isEmpty() ? "{}" : json(publicationJson(art.get(random.nextInt(art.size())), caller));
		}
		case "value/valuate_mobile": {
			Publication p = args.size() == 2 ? publication(args.get(0)) : null;
			if (p == null) {
				return null;
			}
			if ("1".equals(args.get(1))) {
				p.artistVotes++;
			} else {
				p.pretenderVotes++;
			}
			p.voters.add(caller);
			return json(map("ARTISTPERCENT", "" + p.artistPercent(), "PRETENDERPERCENT", "" + p.pretenderPercent()));
		}
		case "value/rankings_gallery_mobile":
			return rankings(ART, args);
		case "drawings/get_rankings_mobile":
			return rankings(DRAWING, args);
		case "value/art_gallery_mobile":
			return painters(ART);
		case "value/art_gallery_drawings_mobile":
			return painters(DRAWING);
		case "value/artist_art_gallery_mobile":
			return args.size() == 1 ? gallery(newestFirst(ART, args.get(0))) : null;
		case "value/artist_drawings_gallery_mobile":
			return args.size() == 1 ? gallery(newestFirst(DRAWING, args.get(0))) : null;
		case "value/artist_info_mobile": {
			if (args.isEmpty()) {
				return null;
			}
			int[] votes = votes(newestFirst(args.size() > 1 && "game".equals(args.get(1)) ? DRAWING : ART, args.get(0)));
			return json(map("PERCERTAGE", "" + percent(votes), "TOTAL_ARTIST_VOTES", "" + votes[0],
					"TOTAL_PRETENDER_VOTES", "" + votes[1]));
		}
		case "critics/show_critics": {
			List<Object> list = new ArrayList<>();
			for (Critic c : newestFirst(critics)) {
				if (args.size() == 1 && String.valueOf(c.publication.id).equals(args.get(0))) {
					list.add(map("PUBLICATION_ID", "" + c.publication.id, "CRITIC", c.text,
							"ARTIST_NAME", c.author, "DATE", c.date));
				}
			}
			return json(list);
		}
		case "critics/critic_publication":
			return critic(form);
		case "critics/show_last_critics_mobile":
			return lastCritics(null);
		case "critics/show_my_critics_mobile":
			return args.size() == 1 ? lastCritics(args.get(0)) : null;
		default:
			return null;
		}
	}

	private String register(Map<String, String> form) {
		List<String> errors = new ArrayList<>();
		for (String field : new String[] { "name", "mail", "user", "password1", "password2" }) {
			if (form.getOrDefault(field, "").isEmpty()) {
				errors.add("The field " + field + " is required.");
			}
		}
		String id = form.getOrDefault("user", "");
		if (!form.getOrDefault("password1", "").equals(form.getOrDefault("password2", ""))) {
			errors.add("The passwords do not match.");
		}
		if (users.containsKey(id)) {
			errors.add("The artist id " + id + " is already taken.");
		}
		if (!errors.isEmpty()) {
			return json(map("logged", "NOK", "errors", String.join("\n", errors)));
		}
		User user = new User(id, form.get("name"), sha1(form.get("password1")));
		users.put(id, user);
		return json(map("logged", "OK", "password", user.password));
	}

	private String upload(int type, String scrawl, List<String> login, Map<String, String> form) {
		String image = form.get("image");
		if (image == null) {
			return null;
		}
		String name = login.size() == 2 ? login(login.get(0), login.get(1)) : "";
		publications.add(new Publication(publications.size() + 1, type, name.isEmpty() ? "0" : name, scrawl,
				Base64.getDecoder().decode(image)));
		return "1";
	}

	private String next(int type, List<String> args, String caller) {
		List<Publication> list = newestFirst(type, null);
		if (list.isEmpty()) {
			return "{}";
		}
		Publication found = list.get(0);
		if (!args.isEmpty()) {
			int below = Integer.parseInt(args.get(0));
			found = list.stream().filter(p -> p.id < below).findFirst().orElse(found);
		}
		return json(publicationJson(found, caller));
	}

	private String rankings(int type, List<String> args) {
		boolean artists = !args.isEmpty() && "1".equals(args.get(0));
		List<Publication> list = newestFirst(type, null);
		list.sort(Comparator.comparingInt(p -> -(artists ? p.artistPercent() : p.pretenderPercent())));
		return gallery(list);
	}

	private String painters(int type) {
		List<User> painters = new ArrayList<>();
		Map<User, Integer> percents = new HashMap<>();
		for (User user : users.values()) {
			List<Publication> own = newestFirst(type, user.user);
			if (!own.isEmpty()) {
				painters.add(user);
				percents.put(user, percent(votes(own)));
			}
		}
		painters.sort(Comparator.comparingInt(u -> -percents.get(u)));
		List<Object> list = new ArrayList<>();
		for (User user : painters) {
			list.add(map("name", user.user, "real_name", user.name));
		}
		return json(list);
	}

	private String critic(Map<String, String> form) {
		Publication p = publication(form.getOrDefault("id", ""));
		String author = login(form.get("user_id"), form.get("password"));
		author = author.isEmpty() ? "0" : author;
		for (Critic c : critics) {
			if (c.publication == p && !"0".equals(author) && author.equals(c.author)) {
				return "0";
			}
		}
		if (p == null) {
			return null;
		}
		critics.add(new Critic(p, form.getOrDefault("critic", ""), author,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return "1";
	}

	private String lastCritics(String painter) {
		List<Object> list = new ArrayList<>();
		for (Critic c : newestFirst(critics)) {
			if (painter == null || painter.equals(c.publication.name)) {
				list.add(map("ID", "" + c.publication.id, "CRITIC", c.text, "ARTIST_NAME", c.author,
						"DATE", c.date, "PUBLICATION_TYPE_ID", "" + c.publication.type));
			}
		}
		return json(list.subList(0, Math.min(20, list.size())));
	}

	/** The user whose id and stored password these are, or "". */
	private String login(String user, String password) {
		User u = user == null ? null : users.get(user);
		return u != null && u.password.equals(password) ? u.user : "";
	}

	private Publication publication(String id) {
		for (Publication p : publications) {
			if (String.valueOf(p.id).equals(id)) {
				return p;
			}
		}
		return null;
	}

	private List<Publication> newestFirst(int type, String name) {
		List<Publication> list = new ArrayList<>();
		for (Publication p : publications) {
			if (p.type == type && (name == null || name.equals(p.name))) {
				list.add(0, p);
			}
		}
		return list;
	}

	private static List<Critic> newestFirst(List<Critic> critics) {
		List<Critic> list = new ArrayList<>(critics);
		Collections.reverse(list);
		return list;
	}

	private static int[] votes(List<Publication> list) {
		int[] votes = new int[2];
		for (Publication p : list) {
			votes[0] += p.artistVotes;
			votes[1] += p.pretenderVotes;
		}
		return votes;
	}

	private static int percent(int[] votes) {
		return votes[0] + votes[1] == 0 ? 0 : Math.round(100f * votes[0] / (votes[0] + votes[1]));
	}

	private static Map<String, Object> publicationJson(Publication p, String caller) {
		return map("ID", "" + p.id, "NAME", p.name, "DESCRIPTION", "", "VOTED", p.voters.contains(caller) ? "1" : "0",
				"ARTISTPERCENT", "" + p.artistPercent(), "PRETENDERPERCENT", "" + p.pretenderPercent(),
				"URL", IMAGE_URL + p.id + ".png");
	}

	private static String gallery(List<Publication> list) {
		List<Object> items = new ArrayList<>();
		for (Publication p : list) {
			items.add(map("ID", "" + p.id, "URL", IMAGE_URL + p.id + ".png"));
		}
		return json(items);
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> form = new HashMap<>();
		for (String pair : bytes.toString(StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return form;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static String json(Object value) {
		if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		}
		if (value instanceof List) {
			return ((List<?>) value).stream().map(Backend::json).collect(Collectors.joining(",", "[", "]"));
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				s.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				s.append(String.format("\\u%04x", (int) c));
			} else {
				s.append(c);
			}
		}
		return s.append('"').toString();
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
