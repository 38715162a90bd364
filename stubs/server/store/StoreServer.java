/*
 * The store stand-in (see README): answers the store calls of the app on 127.0.0.1:80 (stubs/hosts
 * maps the app's hosts there). The catalogue is the folders of stubs/store, one wallpaper each,
 * keyed by folder name (oslw.xml and its files, meta.properties, preview.png); users.properties
 * holds the accounts and avatar.png the picture every user shows. Sign-ups, ratings, comments and
 * download/install/usage counts live in memory; every reply is computed from that state.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {
	/** The host replies name for downloads and images. */
	private static final String HOST = "www.skinstore.example";
	private static final int COMMENT_PAGE = 10;

	public static class Wallpaper {
		final String key, name, user, description;
		final int category;
		final boolean featured;
		final long created;
		final File folder;
		public volatile int downloads, installs, uninstalls;
		public volatile long usage;
		/** user -> stars */
		public final Map<String, Integer> ratings = new ConcurrentHashMap<String, Integer>();
		/** newest first: user, comment, stars, time */
		final List<String[]> comments = new ArrayList<String[]>();

		Wallpaper(File folder, Properties meta) {
			this.folder = folder;
			key = folder.getName();
			name = meta.getProperty("name", key);
			user = meta.getProperty("user", "");
			description = meta.getProperty("description", "");
			category = Integer.parseInt(meta.getProperty("category", "0"));
			featured = "1".equals(meta.getProperty("featured"));
			created = Long.parseLong(meta.getProperty("created", "0"));
		}

		int points() {
			int sum = 0;
			for (int r : ratings.values())
				sum += r;
			return sum;
		}
	}

	private final File root;
	private final Map<String, Wallpaper> wallpapers = new HashMap<String, Wallpaper>();
	private final Properties users = new Properties();
	private volatile String broadcast;
	private HttpServer server;

	public StoreServer(File root) throws IOException {
		this.root = root;
		for (File f : root.listFiles()) {
			if (new File(f, "meta.properties").isFile())
				wallpapers.put(f.getName(), new Wallpaper(f, load(new File(f, "meta.properties"))));
		}
		if (new File(root, "users.properties").isFile())
			users.putAll(load(new File(root, "users.properties")));
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	public static void main(String[] args) throws IOException {
		new StoreServer(new File(args.length > 0 ? args[0] : "stubs/store")).start();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public Wallpaper wallpaper(String key) {
		return wallpapers.get(key);
	}

	/** The broadcast every list reply carries from now on (OSLWBroadcast's action and style); a null msg clears it. */
	public void setBroadcast(int action, String msg, String ok, String cancel, int id, int style) {
		broadcast = msg == null ? null : "<broadcast action=\"" + action + "\" msg=\"" + esc(msg) + "\" ok=\"" + esc(ok)
				+ "\" cancel=\"" + esc(cancel) + "\" id=\"" + id + "\" style=\"" + style + "\"/>";
	}

	private synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		q.putAll(params(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
		Wallpaper w = wallpapers.get(q.containsKey("key") ? q.get("key") : q.get("k"));
		String u = q.containsKey("username") ? q.get("username") : q.get("u");
		byte[] body = null;
		String type = "text/xml";
		if (path.equals("/lwp_phone_listcatlwp.jsp"))
			body = list(q).getBytes("UTF-8");
		else if (path.equals("/lwp_phone_login.jsp"))
			body = reply("loginrsp", login(u, q.get("password")) ? 0 : 1);
		else if (path.equals("/lwp_phone_signup.jsp")) {
			body = reply("signuprsp", users.containsKey(u) ? 1 : 0);
			users.putIfAbsent(u, q.get("password"));
		} else if (path.startsWith("/avatar/")) {
			body = Files.readAllBytes(new File(root, "avatar.png").toPath());
			type = "image/png";
		} else if (path.startsWith("/preview/")) {
			w = wallpapers.get(path.substring(9).replace(".png", ""));
			if (w != null)
				body = Files.readAllBytes(new File(w.folder, "preview.png").toPath());
			type = "image/png";
		} else if (w != null) {
			if (path.equals("/lwp_phone_getwpdetail.jsp"))
				body = detail(w).getBytes("UTF-8");
			else if (path.equals("/lwp_phone_commentlist.jsp"))
				body = comments(w, Integer.parseInt(q.get("p"))).getBytes("UTF-8");
			else if (path.equals("/lwp_phone_getuserrate.jsp"))
				body = reply("userrate", w.ratings.containsKey(u) ? w.ratings.get(u) : 0);
			else if (path.equals("/lwp_phone_rate.jsp"))
				body = reply("ratersp", rate(w, u, q) ? 0 : 1);
			else if (path.equals("/lwp_phone_download.jsp")) {
				body = download(w);
				type = "application/zip";
			} else if (path.equals("/lwp_phone_install.jsp"))
				body = reply("installrsp", ++w.installs);
			else if (path.equals("/lwp_phone_uninstall.jsp"))
				body = reply("uninstallrsp", ++w.uninstalls);
			else if (path.equals("/lwp_phone_updateusage.jsp"))
				body = reply("usagersp", w.usage += Long.parseLong(q.get("t")));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null && s.length() > 0)
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static byte[] reply(String tag, long value) throws IOException {
		return ("<" + tag + ">" + value + "</" + tag + ">").getBytes("UTF-8");
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String tag(String tag, Object value) {
		return "<" + tag + ">" + esc(String.valueOf(value)) + "</" + tag + ">";
	}

	private boolean login(String user, String password) {
		return user != null && password != null && password.equals(users.getProperty(user));
	}

	/** o: 0 by me (u, up), 1 featured, 2 new and popular, 3 all time, 4 just in, 5 search k, 6 by creator u; c category. */
	private String list(Map<String, String> q) {
		final int o = Integer.parseInt(q.get("o"));
		int c = Integer.parseInt(q.get("c"));
		int page = Integer.parseInt(q.get("p"));
		int size = Integer.parseInt(q.get("ps"));
		String u = q.get("u");
		String k = q.containsKey("k") ? q.get("k").toLowerCase() : "";
		final long now = System.currentTimeMillis() / 1000;
		List<Wallpaper> found = new ArrayList<Wallpaper>();
		for (Wallpaper w : wallpapers.values()) {
			if ((o == 0 && !(w.user.equals(u) && login(u, q.get("up")))) || (o == 1 && !w.featured)
					|| (o == 5 && !(w.name + " " + w.description).toLowerCase().contains(k))
					|| (o == 6 && !w.user.equals(u)) || (c != 0 && w.category != c))
				continue;
			found.add(w);
		}
		Collections.sort(found, new Comparator<Wallpaper>() {
			public int compare(Wallpaper a, Wallpaper b) {
				// all time: most downloads; new and popular: most downloads a day of age; else newest
				double d = o == 3 ? b.downloads - a.downloads
						: o == 2 ? b.downloads / (now - b.created + 86400.0) - a.downloads / (now - a.created + 86400.0)
						: b.created - a.created;
				return d != 0 ? (d > 0 ? 1 : -1) : a.key.compareTo(b.key);
			}
		});
		StringBuilder sb = new StringBuilder("<wallpapers total=\"" + found.size() + "\">");
		if (broadcast != null)
			sb.append(broadcast);
		for (Wallpaper w : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size)))
			sb.append("<wallpaper>").append(tag("lwpkey", w.key)).append(tag("name", w.name)).append(tag("host", HOST))
					.append(tag("user", w.user)).append(tag("ago", now - w.created)).append(tag("ratecount", w.ratings.size()))
					.append(tag("rate", w.points()))
					.append(tag("download", w.downloads)).append(tag("preview", "http://" + HOST + "/preview/" + w.key + ".png"))
					.append("</wallpaper>");
		return sb.append("</wallpapers>").toString();
	}

	private String detail(Wallpaper w) throws IOException {
		String xml = new String(Files.readAllBytes(new File(w.folder, "oslw.xml").toPath()), "UTF-8");
		Matcher screen = Pattern.compile("<screen\\s+w=\"(\\d+)\"\\s+h=\"(\\d+)\"").matcher(xml);
		screen.find();
		// screenlets: the elements one level inside <oslw>, after <screen>
		int depth = 0, screenlets = -1;
		Matcher t = Pattern.compile("<(/?)\\w[^>]*?(/?)>").matcher(xml.substring(xml.indexOf("<oslw")));
		while (t.find()) {
			if (t.group(1).length() > 0)
				depth--;
			else {
				if (depth == 1)
					screenlets++;
				if (t.group(2).length() == 0)
					depth++;
			}
		}
		String avatar = "http://" + HOST + "/avatar/" + w.user;
		return "<wallpaper>" + tag("name", w.name) + tag("category", w.category) + tag("description", w.description)
				+ tag("username", w.user) + tag("host", HOST) + tag("preview", "http://" + HOST + "/preview/" + w.key + ".png")
				+ tag("createtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(w.created * 1000)))
				+ tag("width", screen.group(1)) + tag("height", screen.group(2)) + tag("slcount", screenlets)
				+ tag("filesize", LwpPacker.pack(w.folder).length) + tag("usecount", w.installs - w.uninstalls)
				+ tag("usesec", w.usage) + tag("ratepoint", w.points()) + tag("ratecount", w.ratings.size())
				+ tag("commentcount", w.comments.size()) + tag("avatartbn", avatar + ".png")
				+ tag("avatarbig", avatar + "_big.png") + "</wallpaper>";
	}

	private String comments(Wallpaper w, int page) {
		StringBuilder sb = new StringBuilder("<usercomments total=\"" + w.comments.size() + "\">");
		List<String[]> all = w.comments;
		for (String[] c : all.subList(Math.min(all.size(), (page - 1) * COMMENT_PAGE), Math.min(all.size(), page * COMMENT_PAGE)))
			sb.append("<usercomment>").append(tag("username", c[0])).append(tag("comment", c[1])).append(tag("rate", c[2]))
					.append(tag("ratetime", c[3])).append("</usercomment>");
		return sb.append("</usercomments>").toString();
	}

	/** A signed-in user's stars for a wallpaper (one rating each, the last counts), with an optional comment. */
	private boolean rate(Wallpaper w, String user, Map<String, String> q) {
		if (!login(user, q.get("password")))
			return false;
		int stars = Math.round(Float.parseFloat(q.get("rate")));
		w.ratings.put(user, stars);
		if (q.get("comment").length() > 0)
			w.comments.add(0, new String[] { user, q.get("comment"), String.valueOf(stars),
					new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) });
		return true;
	}

	/** A zip of o.lwp (the package), p.png (its preview) and n.txt (its name). */
	private byte[] download(Wallpaper w) throws IOException {
		w.downloads++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("o.lwp"));
			zip.write(LwpPacker.pack(w.folder));
			zip.putNextEntry(new ZipEntry("p.png"));
			zip.write(Files.readAllBytes(new File(w.folder, "preview.png").toPath()));
			zip.putNextEntry(new ZipEntry("n.txt"));
			zip.write(w.name.getBytes("UTF-8"));
		}
		return out.toByteArray();
	}
}
