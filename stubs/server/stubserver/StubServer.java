package stubserver;

/*
 * Replaces the app's servers: the content API (GET /widgets/vgg/json.asp?action=..., with the images, sounds and
 * photos under /widgets/vgg/) and the push API (POST /widgets/push_platform/index.asp/index.asp). Content comes from
 * the JSON files of a data folder (see stubs/data/README.md); what the app writes (deal claims, push devices, My
 * Greece uploads) is kept in memory, uploads also as files in the folder's mygreece/.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

	/** Radius of the "near me" searches (hotels, beaches), in km. */
	static final double NEAR_KM = 50;
	static final String PHOTOS = "http://photos.example/widgets/vgg/";
	static final Pattern IMAGE = Pattern.compile("images/((?:beaches/)?(?:\\d+x\\d+/)?)(?:image_)?(\\d+)\\.jpg");
	static final Pattern SOUND = Pattern.compile("sounds/sound_(\\d+)_(\\d+)\\.mp3");
	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	static final Map<String, JsonElement> data = new HashMap<>();
	static HttpServer server;
	static File dir;

	/** A failure told to the app: {"error":message} on the content API, {"ok":false,"error":{code,message}} on push. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Args: data folder, optional port (80). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(new File(args[0]), port);
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + port);
	}

	/** Loads every *.json of dataDir and serves it on 127.0.0.1:port, in place of a server already started. */
	public static synchronized HttpServer start(File dataDir, int port) throws IOException {
		stop();
		dir = dataDir;
		data.clear();
		for (File f : dataDir.listFiles((d, n) -> n.endsWith(".json")))
			data.put(f.getName().replace(".json", ""), JsonParser.parseString(Files.readString(f.toPath())));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		return server;
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int code = 200;
		byte[] out = null;
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, UTF_8)));
			if (ct.startsWith("multipart/form-data")) multipart(ct, body, q);
			JsonElement reply = null;
			if (path.equals("/widgets/vgg/json.asp")) {
				try {
					reply = content(q.getOrDefault("action", ""), q.getOrDefault("lang", "2"), q);
				} catch (Exception e) {
					reply = obj("error", String.valueOf(e.getMessage()));
				}
			} else if (path.startsWith("/widgets/push_platform/")) {
				try {
					reply = push(q.getOrDefault("action", ""), q);
				} catch (Exception e) {
					reply = obj("ok", false, "error", obj("code", e instanceof Fail ? ((Fail) e).code : 1, "message", String.valueOf(e.getMessage())));
				}
			} else {
				File f = file(path);
				if (f == null) throw new Fail(404, "Not found: " + path);
				String n = f.getName();
				type = n.endsWith(".png") ? "image/png" : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
				out = Files.readAllBytes(f.toPath());
			}
			if (reply != null) out = gson.toJson(reply).getBytes(UTF_8);
		} catch (Exception e) {
			code = 404;
			out = gson.toJson(obj("error", String.valueOf(e.getMessage()))).getBytes(UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	// ### content API ###

	static JsonElement content(String action, String lang, Map<String, String> q) throws IOException {
		String id = q.get("id");
		switch (action) {
		case "cities":
			return obj("cities", list(all("cities"), lang, "id", "name_el", "name_en", "longitude", "latitude"));
		case "languages":
			return obj("languages", list(all("languages"), lang, "id", "name", "locale"));
		case "article": {
			JsonObject a = id != null ? find(all("articles"), "id", id, "article")
					: find(all("articles").filter(r -> str(r, "type").matches("[15]")), "city_id", q.get("city_id"), "city page");
			JsonObject r = pick(a, lang, "id", "city_id", "type", "showexodus", "title", "body");
			r.addProperty("city_name", cityName(str(a, "city_id"), lang));
			JsonArray images = new JsonArray();
			for (JsonElement i : a.getAsJsonArray("images"))
				images.add(obj("image_id", i, "img_caption", caption(i.getAsString(), lang)));
			r.add("images", images);
			return obj("article", r);
		}
		case "weather":
			return obj("weather", str(find(all("weather"), "city_id", q.get("city_id"), "weather for city"), "weather"));
		case "articles": {
			String type = q.get("type"), sub = q.getOrDefault("subtype", "9");
			JsonArray r = new JsonArray();
			all("articles").filter(a -> str(a, "type").equals(type) && (sub.equals("9") || str(a, "subtype").equals(sub)))
					.sorted(Comparator.comparing(a -> type.equals("2") ? cityName(str(a, "city_id"), lang) : type.equals("3") ? loc(a.get("title"), lang).getAsString() : ""))
					.forEach(a -> {
						JsonObject e = pick(a, lang, "id", "city_id", "poi_id", "title", "history_date");
						JsonArray im = a.getAsJsonArray("images");
						String image = im.size() > 0 ? im.get(0).getAsString() : "0";
						e.addProperty("image_id", Integer.parseInt(image));
						e.addProperty("img_caption", caption(image, lang));
						e.addProperty("city_name", cityName(str(a, "city_id"), lang));
						r.add(e);
					});
			return obj("articles", r);
		}
		case "category": {
			JsonObject c = find(all("categories"), "id", id, "category"), r = obj("current", pick(c, lang, "name"));
			if (!str(c, "main").equals("0")) r.add("main", pick(find(all("articles"), "id", str(c, "main"), "article"), lang, "id", "body"));
			r.add("subcategories", list(all("categories").filter(s -> str(s, "parent").equals(id)), lang, "id", "name"));
			JsonArray rows = list(all("articles").filter(a -> str(a, "category_id").equals(id)), lang, "id", "title", "body");
			for (JsonElement a : rows) // a row shows its text plain; the article page gets the HTML
				a.getAsJsonObject().addProperty("body", str(a.getAsJsonObject(), "body").replaceAll("<[^>]*>", ""));
			r.add("articles", rows);
			return r;
		}
		case "image":
			find(all("images"), "id", id, "image");
			return obj("caption", caption(id, lang));
		case "beaches":
			if (id != null) {
				JsonObject b = find(beaches(), "id", id, "beach");
				return obj("caption", loc(b.has("caption") ? b.get("caption") : b.get(lang.equals("1") ? "name_gr" : "name_en"), lang));
			}
			return obj("beaches", list(near(beaches(), q.get("location")), lang, "id", "latitude", "longitude", "blueflag"));
		case "hotels":
			return hotels(id, lang, q);
		case "deals":
			return deals(lang, q);
		case "mydeals": {
			JsonArray r = new JsonArray();
			all("claims").filter(c -> str(c, "userid").equals(q.get("userid"))).forEach(c -> {
				JsonObject d = pick(find(all("deals", "deals"), "deal_id", str(c, "deal_id"), "deal"), lang, "deal_id", "title", "text", "thumburl");
				d.add("code", c.get("code"));
				d.add("valid_until", c.get("valid_until"));
				r.add(d);
			});
			return obj("deals", r);
		}
		case "events":
			return events(id, lang, q);
		case "pois": {
			double[] from = point(q.get("from")), to = point(q.get("to"));
			long mask = Long.parseLong(q.get("filter_id"));
			Stream<JsonObject> in = all("pois", "pois").filter(p -> (mask >> (long) num(p, "filter_id") & 1) == 1
					&& between(num(p, "latitude"), from[0], to[0]) && between(num(p, "longitude"), from[1], to[1]));
			return obj("showexodus", data.get("pois").getAsJsonObject().get("showexodus"),
					"pois", list(in.limit(Long.parseLong(q.getOrDefault("limit", "100"))), lang, "id", "filter_id", "latitude", "longitude"));
		}
		case "poi":
			return obj("poi", pick(find(all("pois", "pois"), "id", id, "point of interest"), lang, "id", "category", "subcategory", "name_gr", "name_en",
					"address_gr", "address_en", "area_gr", "area_en", "zipcode", "fax", "website", "email", "telephone", "latitude", "longitude",
					"filter_id", "related_article", "hotel_min_rate", "hotel_review_score"));
		case "sounds": {
			JsonArray r = new JsonArray();
			all("sounds").forEach(c -> {
				JsonObject e = pick(c, lang, "id", "name");
				e.add("sounds", list(all(c.getAsJsonArray("sounds")), lang, "id", "text_en", "text_gr"));
				r.add(e);
			});
			return obj("categories", r);
		}
		case "mygreece": {
			JsonArray r = new JsonArray();
			all("mygreece").sorted(Comparator.comparing(p -> -num(p, "id"))).forEach(p -> {
				JsonObject e = pick(p, lang, "id", "caption", "latitude", "longitude", "username", "timestamp");
				for (String k : new String[] { "photo", "thumb", "mapicon" })
					e.addProperty(k, PHOTOS + str(p, k));
				r.add(e);
			});
			return obj("vg_photos", r);
		}
		case "mygreece_upload":
			return upload(q);
		case "g4a_languages":
			return obj("languages", list(all("greece4all", "languages"), lang, "id", "language"));
		case "g4a_cities": {
			JsonArray r = new JsonArray();
			all("greece4all", "cities").forEach(c -> {
				JsonObject e = pick(c, lang, "id", "name");
				e.add("categories", list(all(c.getAsJsonArray("categories")), lang, "id", "name"));
				r.add(e);
			});
			return obj("cities", r);
		}
		case "g4a_pois":
			return obj("pois", list(all("greece4all", "pois").filter(p -> str(p, "category_id").equals(q.get("category_id"))
					&& (!q.containsKey("city_id") || str(p, "city_id").equals(q.get("city_id")))), lang, "poi_id", "title", "thumb_url", "user_review"));
		case "g4a_poi":
			return obj("poi", pick(find(all("greece4all", "pois"), "poi_id", id, "point of interest"), lang, "poi_id", "title", "images", "url",
					"description", "accessibility", "contact_info", "location", "rating"));
		case "videos": {
			JsonArray r = new JsonArray();
			all("videos").forEach(p -> {
				JsonObject e = pick(p, lang, "id", "name");
				e.add("videos", list(all(p.getAsJsonArray("videos")), lang, "id", "title", "thumb_url", "video_url"));
				r.add(e);
			});
			return obj("playlists", r);
		}
		default:
			throw new Fail(0, "Unknown action: " + action);
		}
	}

	static JsonObject hotels(String id, String lang, Map<String, String> q) {
		if (id != null) {
			JsonObject h = pick(find(all("hotels"), "id", id, "hotel"), lang, "id", "name", "category", "longitude", "latitude", "description",
					"thumb_url", "address_1", "address_2", "review_score", "booking_url", "photos", "minrate");
			// The hotel page shows a price only when minrate is present
			if (h.get("minrate").getAsString().isEmpty()) h.remove("minrate");
			return obj("hotel", h);
		}
		Stream<JsonObject> hotels, cities = Stream.empty();
		String s = q.get("search");
		if (s != null) {
			// A city's name also finds its hotels, so a city search lists both the city and its hotels
			hotels = all("hotels").filter(h -> has(str(h, "name"), s) || all("cities").anyMatch(c -> str(c, "id").equals(str(h, "city_id"))
					&& (has(str(c, "name_en"), s) || has(str(c, "name_el"), s))));
			cities = all("cities").filter(c -> has(str(c, "name_en"), s) || has(str(c, "name_el"), s));
		} else if (q.containsKey("city_name")) {
			String c = str(all("cities").filter(r -> str(r, "name_en").equalsIgnoreCase(q.get("city_name")) || str(r, "name_el").equalsIgnoreCase(q.get("city_name")))
					.findFirst().orElseThrow(() -> new Fail(0, "No city " + q.get("city_name"))), "id");
			hotels = all("hotels").filter(h -> str(h, "city_id").equals(c));
		} else if (q.containsKey("city_id"))
			hotels = all("hotels").filter(h -> str(h, "city_id").equals(q.get("city_id")));
		else if (q.containsKey("location"))
			hotels = near(all("hotels"), q.get("location"));
		else
			throw new Fail(0, "No search, city or location given");
		JsonArray r = new JsonArray();
		cities.forEach(c -> {
			long n = all("hotels").filter(h -> str(h, "city_id").equals(str(c, "id"))).count();
			if (n > 0) r.add(obj("id", c.get("id"), "name", cityName(str(c, "id"), lang), "hotels_number", n));
		});
		return obj("hotels", list(hotels, lang, "id", "category", "name", "address_1", "address_2", "thumb_url", "type"), "cities", r);
	}

	static JsonObject deals(String lang, Map<String, String> q) {
		if ("1".equals(q.get("claim"))) {
			JsonObject d = find(all("deals", "deals"), "deal_id", q.get("deal_id"), "deal");
			String user = q.getOrDefault("userid", "");
			if (user.isEmpty()) throw new Fail(0, "No user id");
			if (all("claims").anyMatch(c -> str(c, "userid").equals(user) && str(c, "deal_id").equals(str(d, "deal_id"))))
				throw new Fail(0, "This coupon has already been claimed");
			JsonObject c = obj("userid", user, "deal_id", d.get("deal_id"), "code", UUID.randomUUID().toString().substring(0, 8).toUpperCase(),
					"valid_until", LocalDate.now().plusDays((long) num(d, "valid_days")).toString());
			array("claims").add(c);
			return pick(c, lang, "deal_id", "code", "valid_until");
		}
		if (q.containsKey("deal_id"))
			return obj("deal", pick(find(all("deals", "deals"), "deal_id", q.get("deal_id"), "deal"), lang, "deal_id", "title", "text", "thumburl",
					"location", "lat", "lng", "codeword", "send_sms"));
		JsonArray r = new JsonArray();
		all("deals", "categories").forEach(c -> {
			JsonArray d = list(all("deals", "deals").filter(e -> str(e, "category_id").equals(str(c, "id"))), lang, "deal_id", "thumburl", "title",
					"location", "lat", "lng");
			if (d.size() > 0) r.add(obj("name", loc(c.get("name"), lang), "deals", d));
		});
		return obj("categories", r, "min_nearme_radius", data.get("deals").getAsJsonObject().get("min_nearme_radius"));
	}

	static JsonObject events(String id, String lang, Map<String, String> q) {
		if (id != null)
			return obj("event", pick(find(all("events", "events"), "id", id, "event"), lang, "id", "title", "image", "summary", "address",
					"multiplex_name", "ticket", "phones", "latitude", "longitude", "youtube", "times"));
		if (q.containsKey("list")) {
			JsonArray r = new JsonArray();
			List<JsonObject> cities = new ArrayList<>();
			all("cities").forEach(c -> {
				JsonArray cats = list(all("events", "categories")
						.filter(k -> all("events", "events").anyMatch(e -> str(e, "city_id").equals(str(c, "id")) && str(e, "category_id").equals(str(k, "id")))),
						lang, "id", "name");
				if (cats.size() == 0) return;
				cities.add(c);
				r.add(obj("id", c.get("id"), "name", cityName(str(c, "id"), lang), "categories", cats));
			});
			JsonObject closer = new JsonObject();
			if (q.containsKey("my_lat") && !cities.isEmpty())
				closer.add("city_id", near(cities.stream(), q.get("my_lat") + "_" + q.get("my_lng"), Double.MAX_VALUE).findFirst().get().get("id"));
			return obj("v2", r, "closer_info", closer);
		}
		String s = q.get("search");
		return obj("events", list(all("events", "events").filter(s != null ? e -> has(loc(e.get("title"), lang).getAsString(), s)
				: e -> str(e, "city_id").equals(q.get("city")) && str(e, "category_id").equals(q.get("category"))), lang, "id", "image", "title"));
	}

	static JsonObject upload(Map<String, String> q) throws IOException {
		BufferedImage img = q.containsKey("\0file") ? ImageIO.read(new ByteArrayInputStream(q.get("\0file").getBytes(ISO_8859_1))) : null;
		if (img == null) throw new Fail(0, "No picture uploaded");
		double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
		int id = 1 + (int) all("mygreece").mapToDouble(p -> num(p, "id")).max().orElse(0);
		File d = new File(dir, "mygreece");
		d.mkdirs();
		Files.write(new File(d, id + ".jpg").toPath(), q.get("\0file").getBytes(ISO_8859_1));
		int w = img.getWidth(), h = img.getHeight(), side = Math.min(w, h);
		ImageIO.write(scale(img, 0, 0, w, h, 150, Math.max(1, 150 * h / w)), "jpg", new File(d, id + "_thumb.jpg"));
		ImageIO.write(scale(img, (w - side) / 2, (h - side) / 2, side, side, 48, 48), "png", new File(d, id + "_icon.png"));
		array("mygreece").add(obj("id", id, "photo", "mygreece/" + id + ".jpg", "thumb", "mygreece/" + id + "_thumb.jpg", "mapicon", "mygreece/" + id + "_icon.png",
				"caption", q.getOrDefault("caption", ""), "latitude", lat, "longitude", lng, "username", q.getOrDefault("username", ""),
				"timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		return obj("image_url", PHOTOS + "mygreece/" + id + ".jpg");
	}

	/** The part x, y, w, h of src drawn into a new tw x th picture. */
	static BufferedImage scale(BufferedImage src, int x, int y, int w, int h, int tw, int th) {
		BufferedImage r = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = r.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, tw, th, x, y, x + w, y + h, null);
		g.dispose();
		return r;
	}

	/** The file a /widgets/vgg/ path names: as it is in the data folder, else the shared default.jpg of its image folder
	 * (for a known image or beach id), else the file of the phrase at that position of sounds.json. */
	static File file(String path) {
		if (!path.startsWith("/widgets/vgg/") || path.contains("..")) return null;
		String rest = path.substring(13);
		File f = new File(dir, rest);
		Matcher m = IMAGE.matcher(rest), s = SOUND.matcher(rest);
		if (f.isFile()) return rest.contains("/") ? f : null;
		if (m.matches() && (m.group(1).startsWith("beaches") ? beaches() : all("images")).anyMatch(r -> str(r, "id").equals(m.group(2))))
			f = new File(dir, "images/" + m.group(1) + "default.jpg");
		else if (s.matches())
			f = all("sounds").skip(Long.parseLong(s.group(1)) - 1).findFirst()
					.flatMap(c -> all(c.getAsJsonArray("sounds")).skip(Long.parseLong(s.group(2)) - 1).findFirst())
					.map(p -> new File(dir, "sounds/" + str(p, "file"))).orElse(f);
		return f.isFile() ? f : null;
	}

	// ### push API ###

	static JsonElement push(String action, Map<String, String> q) throws Exception {
		JsonObject app = all("push", "apps").filter(r -> str(r, "app_id").equals(q.get("app_id"))).findFirst()
				.orElseThrow(() -> new Fail(10, "Unknown application"));
		if (action.equals("register_device")) {
			if (!str(app, "app_secret").equals(q.get("app_secret"))) throw new Fail(11, "Wrong application secret");
			if (q.getOrDefault("uuid", "").isEmpty()) throw new Fail(12, "No uuid");
			JsonObject d = all("devices").filter(r -> str(r, "app_id").equals(q.get("app_id")) && str(r, "uuid").equals(q.get("uuid"))).findFirst().orElse(null);
			if (d == null) {
				d = obj("id", array("devices").size() + 1, "app_id", q.get("app_id"), "uuid", q.get("uuid"), "device_secret", UUID.randomUUID().toString().replace("-", ""),
						"alias", "", "opt", "in", "tags", new JsonObject(), "locations", new JsonArray(), "read", new JsonArray(), "deleted", new JsonArray());
				array("devices").add(d);
			}
			d.addProperty("token", q.getOrDefault("token", ""));
			return obj("ok", true, "details", obj("id", d.get("id"), "device_secret", d.get("device_secret")));
		}
		JsonObject d = all("devices").filter(r -> str(r, "id").equals(q.get("device_id")) && str(r, "app_id").equals(q.get("app_id"))
				&& str(r, "uuid").equals(q.get("uuid"))).findFirst().orElseThrow(() -> new Fail(20, "Unknown device"));
		byte[] md5 = MessageDigest.getInstance("MD5").digest((action + q.get("t") + str(d, "device_secret")).getBytes(UTF_8));
		if (!String.format("%032x", new java.math.BigInteger(1, md5)).equalsIgnoreCase(q.get("s"))) throw new Fail(21, "Wrong signature");
		JsonArray read = d.getAsJsonArray("read"), deleted = d.getAsJsonArray("deleted");
		switch (action) {
		case "configuration":
			return obj("ok", true, "configuration", app.get("configuration").toString());
		case "locations":
			d.getAsJsonArray("locations").addAll(JsonParser.parseString(q.get("locations")).getAsJsonArray());
			return obj("ok", true);
		case "device":
			return obj("alias", d.get("alias"), "opt", d.get("opt"), "badge",
					all(app.getAsJsonArray("inbox")).filter(m -> !read.contains(m.get("id")) && !deleted.contains(m.get("id"))).count());
		case "freetags": {
			JsonObject tags = d.getAsJsonObject("tags");
			String[] ops = { "add", "override", "delete" };
			for (int i = 0; i < 3; i++)
				if (q.containsKey(ops[i]))
					for (Map.Entry<String, JsonElement> e : JsonParser.parseString(q.get(ops[i])).getAsJsonObject().entrySet()) {
						JsonArray now = i == 1 ? new JsonArray() : values(tags.get(e.getKey()));
						for (JsonElement v : values(e.getValue())) {
							while (i == 2 && now.remove(v));
							if (i < 2 && !now.contains(v)) now.add(v);
						}
						if (now.size() == 0) tags.remove(e.getKey());
						else tags.add(e.getKey(), now.size() == 1 ? now.get(0) : now);
					}
			return tags.deepCopy();
		}
		case "inbox": {
			String sub = q.getOrDefault("subaction", "");
			if (sub.equals("list")) {
				JsonArray r = new JsonArray();
				all(app.getAsJsonArray("inbox")).filter(m -> !deleted.contains(m.get("id"))).sorted(Comparator.comparing(m -> -num(m, "created_on"))).forEach(m -> {
					JsonObject e = pick(m, "2", "id", "created_on", "content_type", "title", "thumb_url", "notification_sent");
					e.addProperty("status", read.contains(m.get("id")) ? 10 : 0);
					r.add(e);
				});
				return obj("inbox", r);
			}
			boolean byId = q.containsKey("i_id");
			JsonObject m = all(app.getAsJsonArray("inbox")).filter(r -> str(r, byId ? "id" : "delivery_id").equals(q.get(byId ? "i_id" : "d_id"))
					&& !deleted.contains(r.get("id"))).findFirst().orElseThrow(() -> new Fail(30, "Unknown message"));
			if (sub.equals("delete")) {
				deleted.add(m.get("id"));
				return obj("ok", true);
			}
			if (!sub.equals("get")) throw new Fail(31, "Unknown subaction: " + sub);
			if (!read.contains(m.get("id"))) read.add(m.get("id"));
			JsonObject r = pick(m, "2", "id", "title", "body", "content_type");
			r.addProperty("status", 10);
			return obj("inbox_message", r);
		}
		case "report":
			return obj("ok", true);
		default:
			throw new Fail(1, "Unknown action: " + action);
		}
	}

	/** A tag value (one string or an array of them) as an array. */
	static JsonArray values(JsonElement e) {
		JsonArray a = new JsonArray();
		if (e != null && e.isJsonArray()) a.addAll(e.getAsJsonArray());
		else if (e != null) a.add(e);
		return a;
	}

	// ### helpers ###

	/** The records of a data file, or of one array member of a data file that holds an object. */
	static Stream<JsonObject> all(String file, String... member) {
		return all(member.length == 0 ? array(file) : data.get(file).getAsJsonObject().getAsJsonArray(member[0]));
	}

	static Stream<JsonObject> all(JsonArray a) {
		return StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsJsonObject);
	}

	/** A top-level array, made empty when its file is absent (claims, devices and mygreece start so). */
	static JsonArray array(String file) {
		return data.computeIfAbsent(file, k -> new JsonArray()).getAsJsonArray();
	}

	static JsonObject find(Stream<JsonObject> records, String key, String value, String what) {
		return records.filter(r -> str(r, key).equals(value)).findFirst().orElseThrow(() -> new Fail(0, "No " + what + " " + value));
	}

	static Stream<JsonObject> beaches() {
		return all("pois", "pois").filter(p -> str(p, "filter_id").equals("6"));
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double num(JsonObject o, String key) {
		return Double.parseDouble(str(o, key));
	}

	static boolean has(String text, String part) {
		return text.toLowerCase().contains(part.toLowerCase());
	}

	static boolean between(double v, double a, double b) {
		return v >= Math.min(a, b) && v <= Math.max(a, b);
	}

	static double[] point(String latLng) {
		if (latLng == null) throw new Fail(0, "No position given");
		String[] p = latLng.split("_");
		return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
	}

	static Stream<JsonObject> near(Stream<JsonObject> records, String latLng) {
		return latLng == null ? records : near(records, latLng, NEAR_KM);
	}

	/** The records within km of "lat_lng", nearest first. */
	static Stream<JsonObject> near(Stream<JsonObject> records, String latLng, double km) {
		double[] p = point(latLng);
		Map<JsonObject, Double> d = new IdentityHashMap<>();
		records.forEach(r -> {
			double a = Math.pow(Math.sin(Math.toRadians(num(r, "latitude") - p[0]) / 2), 2) + Math.cos(Math.toRadians(p[0]))
					* Math.cos(Math.toRadians(num(r, "latitude"))) * Math.pow(Math.sin(Math.toRadians(num(r, "longitude") - p[1]) / 2), 2);
			d.put(r, 12742 * Math.asin(Math.sqrt(a)));
		});
		return d.keySet().stream().filter(r -> d.get(r) <= km).sorted(Comparator.comparing(d::get));
	}

	static String cityName(String id, String lang) {
		return all("cities").filter(c -> str(c, "id").equals(id)).map(c -> str(c, lang.equals("1") ? "name_el" : "name_en")).findFirst().orElse("");
	}

	static String caption(String imageId, String lang) {
		return all("images").filter(i -> str(i, "id").equals(imageId)).map(i -> loc(i.get("caption"), lang).getAsString()).findFirst().orElse("");
	}

	/** e in language lang: a text object keyed by language ids ({"1":"...","2":"..."}) gives its text in lang, else
	 * English (2), else its first; objects and arrays are copied with their members so; a missing value gives "". */
	static JsonElement loc(JsonElement e, String lang) {
		if (e == null || e.isJsonNull()) return new JsonPrimitive("");
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(v -> a.add(loc(v, lang)));
			return a;
		}
		if (!e.isJsonObject()) return e;
		JsonObject o = e.getAsJsonObject(), r = new JsonObject();
		if (!o.isEmpty() && o.entrySet().stream().allMatch(v -> v.getKey().matches("\\d+") && v.getValue().isJsonPrimitive()))
			return o.has(lang) ? o.get(lang) : o.has("2") ? o.get("2") : o.entrySet().iterator().next().getValue();
		o.entrySet().forEach(v -> r.add(v.getKey(), loc(v.getValue(), lang)));
		return r;
	}

	static JsonObject pick(JsonObject o, String lang, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys)
			r.add(k, loc(o.get(k), lang));
		return r;
	}

	static JsonArray list(Stream<JsonObject> records, String lang, String... keys) {
		JsonArray a = new JsonArray();
		records.forEach(r -> a.add(pick(r, lang, keys)));
		return a;
	}

	static JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2)
			o.add((String) keyValues[i], gson.toJsonTree(keyValues[i + 1]));
		return o;
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String p : s.split("&")) {
			int e = p.indexOf('=');
			if (!p.isEmpty()) m.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), UTF_8));
		}
		return m;
	}

	/** Adds the text parts of a multipart body to q, and the part that has a filename as "\0file" (bytes as ISO-8859-1). */
	static void multipart(String contentType, byte[] body, Map<String, String> q) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), value = part.substring(h + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			Matcher n = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
			if (head.toLowerCase().contains("filename=")) q.put("\0file", value);
			else if (n.find()) q.put(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
		}
	}
}
