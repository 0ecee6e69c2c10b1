/*
 * Stand-in for the XDCC Manager server, which can't be had here. It keeps its state in memory
 * (downloads, settings, the personal channel list, the last search) and answers the pages that
 * the app reads from that state, written to what the app's parsers read. It fetches nothing from
 * IRC: an active download advances one step each time the download list is reloaded, and a search
 * looks in the small catalogue of packs below.
 *
 * Start: java stubs/xdcc-manager/xdccmanager/XdccManagerServer.java [--port 8080]
 *        [--user NAME --password WORD] [--version 1.3.7]
 * With --user and --password, every page but /login answers only a client that logged in.
 */
package xdccmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XdccManagerServer {

	/** The packs a search finds: server, channel, bot, pack, size, file name. */
	static final String[][] CATALOGUE = {
		{"irc.example.net", "#example", "ExampleBot", "1", "700 MB", "Open.Movie.2008.avi"},
		{"irc.example.net", "#example", "ExampleBot", "2", "1.2 GB", "Open.Movie.2008.1080p.mkv"},
		{"irc.example.net", "#example", "ExampleBot", "3", "9 MB", "Open.Movie.Soundtrack.mp3"},
		{"irc.sample.org", "#books", "ShelfBot", "7", "3 MB", "Networking.Handbook.pdf"},
		{"irc.sample.org", "#books", "ShelfBot", "8", "45 MB", "Networking.Handbook.Examples.zip"},
		{"irc.sample.org", "#linux", "DistroBot", "12", "2.1 GB", "Debian.Live.Image.iso"},
	};

	/** The settings: key in /save_config_json, field of /get_settings, kind, first value. */
	static final String[][] FIELDS = {
		{"DB_URL", "url_list", "text", "http://lists.example.net/xdcc.txt"},
		{"SEARCH_POWERSCRIPT_URL", "url_powerscript", "text", "http://search.example.net/find"},
		{"NEWS_URL", "url_news", "text", "http://news.example.net/"},
		{"DB_FILE", "list_cache", "text", "/var/lib/xdcc/list.db"},
		{"CUSTOM_DB_FILE", "personal_list", "text", "/var/lib/xdcc/personal.db"},
		{"USERNAME", "username", "text", "xdccuser"},
		{"NICKSERV_MAIL", "nickserv_mail", "text", "nick@example.net"},
		{"NICKSERV_PW", "nickserv_pw", "text", "nickword"},
		{"SSL", "ssl", "flag", "false"},
		{"DOWNLOAD_PATH", "save_path", "text", "/home/xdcc/downloads"},
		{"SIM_DOWNLOAD", "cuncurrent_downloads", "text", "3"},
		{"RESUME_DOWNLOADS", "restore_downloads", "flag", "true"},
		{"SCHEDULER", "enable_scheduler", "flag", "false"},
		{"SCHEDULER_START", "time_start_downloads", "text", "01:00"},
		{"SCHEDULER_END", "time_stop_downloads", "text", "07:00"},
		{"SEARCH_CACHE", "gfind_search", "flag", "true"},
		{"SEARCH_POWERSCRIPT", "search_powerscript", "flag", "false"},
		{"SEARCH_CUSTOM_CACHE", "gfind_custom_search", "flag", "true"},
		{"SEARCH_XDCC_IT", "xdccfinderit_search", "flag", "false"},
		{"SEARCH_SUNXDCC", "sunxdcc_search", "flag", "false"},
		{"SEARCH_PROTINUS", "protinus_search", "flag", "false"},
		{"SEARCH_IXIRC", "ixirc_search", "flag", "true"},
		{"SEARCH_IRCBOT", "ircbot_search", "flag", "false"},
		{"AUTHENTICATION", "enable_authentication", "flag", "false"},
		{"END_DOWNLOAD_ACTION", "end_download_action", "text", "none"},
		{"WEB_USERNAME", "web_username", "text", ""},
		{"WEB_PASSWORD", "web_password", "text", ""},
		{"HTTPS", "enable_https", "flag", "false"},
		{"ENABLE_MAIL", "enable_mail", "flag", "false"},
		{"MAIL_USER", "mail_user", "text", "xdcc@example.net"},
		{"MAIL_PASSWORD", "mail_password", "text", "mailword"},
		{"MAIL_TO", "mail_to", "text", "me@example.net"},
		{"SMTP_SERVER", "smtp_server", "text", "smtp.example.net"},
		{"SMTP_PORT", "smtp_port", "text", "587"},
	};

	static final int STEP = 25;

	/** One download and its state. */
	public static class Download {
		public final int id;
		public final String server, channel, bot, pack, size, file;
		public int progress;
		/** active, paused, failed or done */
		public String state = "active";
		boolean started;

		Download(int id, String server, String channel, String bot, String pack, String size, String file) {
			this.id = id;
			this.server = server;
			this.channel = channel;
			this.bot = bot;
			this.pack = pack;
			this.size = size;
			this.file = file;
		}
	}

	public String version;
	public final Map<String, String> settings = new LinkedHashMap<>();
	public final List<Download> downloads = new ArrayList<>();
	/** The personal channel list: server name, channel, server url, list url. */
	public final List<String[]> channels = new ArrayList<>();
	final List<String[]> results = new ArrayList<>();
	final Set<String> sessions = new HashSet<>();
	int nextId = 1;
	HttpServer http;

	public XdccManagerServer(String version, String user, String password) {
		this.version = version;
		for (String[] field : FIELDS) {
			settings.put(field[0], field[3]);
		}
		if (user != null) {
			settings.put("AUTHENTICATION", "true");
			settings.put("WEB_USERNAME", user);
			settings.put("WEB_PASSWORD", password);
		}
	}

	/** Listens on this machine's loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
		form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));

		if (path.equals("/login")) {
			if (form.getOrDefault("username", "").equals(settings.get("WEB_USERNAME"))
					&& form.getOrDefault("password", "").equals(settings.get("WEB_PASSWORD"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			}
			// no body either way, so that a client may send its next request on the same connection
			exchange.sendResponseHeaders(204, -1);
			return;
		}
		if (settings.get("AUTHENTICATION").equals("true") && !loggedIn(exchange)) {
			send(exchange, 401, "<form action=\"../login\" method=\"post\">Login</form>");
			return;
		}

		String id = form.get("id");
		switch (path) {
			case "/download_list":
				send(exchange, 200, "<div id=\"footer\">\n<span id=\"current-version\">Versione " + version + "</span>\n</div>");
				break;
			case "/download_list_reload":
				advance();
				send(exchange, 200, downloadList());
				break;
			case "/download_json":
				send(exchange, addLink(form.getOrDefault("query", "")) ? 200 : 400, "");
				break;
			case "/stop_download":
			case "/pause_download":
			case "/resume_download":
			case "/erase_download":
				send(exchange, operate(path.substring(1, path.indexOf('_')), id) ? 200 : 404, "");
				break;
			case "/erase_complete_downloads":
				downloads.removeIf(d -> d.state.equals("done"));
				send(exchange, 200, "");
				break;
			case "/erase_error_downloads":
				downloads.removeIf(d -> d.state.equals("failed"));
				send(exchange, 200, "");
				break;
			case "/search":
				search(form.getOrDefault("query", ""));
				send(exchange, 200, "");
				break;
			case "/search_page":
				// the search runs at once, so it is always complete
				send(exchange, 200, "<progress id=\"searchProgressBar\" max=\"100\" value=\"100\"><div class=\"bar\"></div></progress>");
				break;
			case "/search_reload":
				send(exchange, 200, searchTable());
				break;
			case "/get_settings":
				send(exchange, 200, settingsForm());
				break;
			case "/save_config_json":
				saveSettings(form.getOrDefault("query", ""));
				send(exchange, 200, "");
				break;
			case "/customdb_edit":
				send(exchange, 200, channelTable());
				break;
			case "/save_customdb_json":
				saveChannels(form.getOrDefault("query", ""));
				send(exchange, 200, "");
				break;
			default:
				send(exchange, 404, "");
		}
	}

	boolean loggedIn(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("session") && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}

	/** A new download waits at 0% for one reload; an active one then advances a step a reload. */
	void advance() {
		for (Download d : downloads) {
			if (!d.state.equals("active")) {
				continue;
			}
			if (d.started) {
				d.progress = Math.min(100, d.progress + STEP);
				if (d.progress == 100) {
					d.state = "done";
				}
			}
			d.started = true;
		}
	}

	String downloadList() {
		StringBuilder page = new StringBuilder("<ul id=\"dialog-user\">\n");
		for (Download d : downloads) {
			String speed = !d.state.equals("active") ? "0" : d.progress == 0 ? "sconosciuto" : "128";
			page.append("<li>\n<div class=\"filename\">").append(d.file).append("</div>\n")
				.append("<div>Server: ").append(d.server).append(", Canale: ").append(d.channel).append(",\n")
				.append("Bot: ").append(d.bot).append("</div>\n");
			if (d.state.equals("done")) {
				page.append("<div class=\"message\">Download terminato</div>\n");
			} else if (d.state.equals("paused")) {
				page.append("<div class=\"message\">Download sospeso</div>\n");
			} else if (d.state.equals("failed")) {
				page.append("<div class=\"error_msg\">Download fermato</div>\n");
			}
			page.append("<div class=\"speed\">").append(d.size).append(", ").append(speed)
				.append(" KB&#47;s (").append(d.progress).append("&#37;)</div>\n")
				.append("<a href=\"#\" onclick=\"location.href='../erase_download?id=").append(d.id)
				.append("'\" title=\"Cancella\">x</a>\n</li>\n");
		}
		return page.append("</ul>").toString();
	}

	/** Adds the download that an xdcc link names: xdcc://server/channel/bot/pack. */
	public boolean addLink(String query) {
		Matcher cmd = Pattern.compile("\"cmd\"\\s*:\\s*\"([^\"]*)\"").matcher(query);
		if (!cmd.find() || !cmd.group(1).contains("xdcc:")) {
			return false;
		}
		String link = cmd.group(1);
		String[] parts = link.substring(link.indexOf("xdcc:") + 5).replaceFirst("^/+", "").split("/");
		if (parts.length != 4) {
			return false;
		}
		String pack = parts[3].replace("#", "");
		String size = "sconosciuto";
		String file = "pack." + pack;
		for (String[] entry : CATALOGUE) {
			if (entry[0].equals(parts[0]) && entry[1].equals(parts[1]) && entry[2].equals(parts[2]) && entry[3].equals(pack)) {
				size = entry[4];
				file = entry[5];
			}
		}
		downloads.add(new Download(nextId++, parts[0], parts[1], parts[2], pack, size, file));
		return true;
	}

	boolean operate(String operation, String id) {
		for (Download d : downloads) {
			if (String.valueOf(d.id).equals(id)) {
				if (operation.equals("erase")) {
					downloads.remove(d);
				} else if (!d.state.equals("done")) {
					d.state = operation.equals("stop") ? "failed" : operation.equals("pause") ? "paused" : "active";
				}
				return true;
			}
		}
		return false;
	}

	/** Keeps the packs whose file name holds every posted word. */
	void search(String query) {
		results.clear();
		for (String[] entry : CATALOGUE) {
			boolean all = true;
			for (String word : query.toLowerCase().split("[+\\s]+")) {
				all &= entry[5].toLowerCase().contains(word);
			}
			if (all) {
				results.add(entry);
			}
		}
	}

	String searchTable() {
		StringBuilder page = new StringBuilder("<table>\n<thead><tr><th>Server</th><th>Canale</th><th>Bot</th><th>File</th><th>Dimensione</th><th>Pack</th></tr></thead>\n<tbody>\n");
		for (String[] r : results) {
			page.append("<tr>\n<td>").append(r[0]).append("</td>\n<td>").append(r[1]).append("</td>\n<td>").append(r[2]).append("</td>\n")
				.append("<td><a href=\"#\" onclick=\"download('xdcc://").append(r[0]).append('/').append(r[1]).append('/').append(r[2]).append('/').append(r[3])
				.append("')\">").append(r[5]).append("</a></td>\n<td>").append(r[4]).append("</td>\n<td>#").append(r[3]).append("</td>\n</tr>\n");
		}
		return page.append("</tbody>\n</table>").toString();
	}

	String settingsForm() {
		StringBuilder page = new StringBuilder("<form id=\"settings\" action=\"../set_settings\" method=\"post\">\n");
		for (String[] field : FIELDS) {
			String value = settings.get(field[0]);
			if (field[2].equals("flag")) {
				page.append("<input type=\"checkbox\" id=\"").append(field[1]).append("\" name=\"").append(field[1]).append('"')
					.append(value.equals("true") ? " checked=\"checked\"" : "").append("/>\n");
			} else {
				page.append(field[1].equals("url_list") ? "Url lista: " : field[1].equals("username") ? "Username: " : "")
					.append("<input id=\"").append(field[1]).append("\" name=\"").append(field[1]).append("\" value=\"").append(value).append("\"/>\n");
			}
		}
		return page.append("</form>").toString();
	}

	void saveSettings(String json) {
		Matcher pair = Pattern.compile("\"([A-Z_]+)\"\\s*:\\s*(?:" + STRING + "|(true|false))").matcher(json);
		while (pair.find()) {
			if (settings.containsKey(pair.group(1))) {
				settings.put(pair.group(1), pair.group(2) != null ? unescape(pair.group(2)) : pair.group(3));
			}
		}
	}

	String channelTable() {
		StringBuilder page = new StringBuilder("<form action=\"../save_customdb\" method=\"post\">\n<table>\n<tr><th>Server</th><th>Canale</th><th>Url server</th><th>Url lista</th><th>Rimuovi</th></tr>\n");
		String[] names = {"server_name", "channel", "server_url", "list_url"};
		for (int i = 0; i <= channels.size(); i++) {
			page.append("<tr>\n");
			for (int f = 0; f < names.length; f++) {
				page.append("<td><input name=\"").append(i + 1).append('_').append(names[f]).append('"');
				if (i < channels.size()) {
					page.append(" value=\"").append(channels.get(i)[f]).append('"');
				}
				page.append("/></td>\n");
			}
			page.append("<td><input type=\"checkbox\" name=\"").append(i + 1).append("_remove_list\"/></td>\n</tr>\n");
		}
		return page.append("</table>\n</form>").toString();
	}

	/** Replaces the list with the posted rows, less those marked for removal or with no server name. */
	void saveChannels(String json) {
		Map<Integer, Map<String, String>> rows = new TreeMap<>();
		Matcher pair = Pattern.compile("\"name\"\\s*:\\s*\"(\\d+)_(\\w+)\"\\s*,\\s*\"value\"\\s*:\\s*" + STRING).matcher(json);
		while (pair.find()) {
			rows.computeIfAbsent(Integer.valueOf(pair.group(1)), n -> new HashMap<>()).put(pair.group(2), unescape(pair.group(3)));
		}
		channels.clear();
		for (Map<String, String> row : rows.values()) {
			if (!row.getOrDefault("server_name", "").isEmpty() && !"on".equals(row.get("remove_list"))) {
				channels.add(new String[] {row.get("server_name"), row.getOrDefault("channel", ""),
					row.getOrDefault("server_url", ""), row.getOrDefault("list_url", "")});
			}
		}
	}

	/** A JSON string; its group is the text between the quotes, escapes and all. */
	static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";

	/** The text that a JSON string's escapes stand for. */
	static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\') {
				out.append(c);
			} else if (text.charAt(++i) == 'u') {
				out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				int escape = "bfnrt".indexOf(text.charAt(i));
				out.append(escape >= 0 ? "\b\f\n\r\t".charAt(escape) : text.charAt(i));
			}
		}
		return out.toString();
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> form = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String html) throws IOException {
		byte[] body = ("<html><body>\n" + html + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		XdccManagerServer server = new XdccManagerServer(options.getOrDefault("--version", "1.3.7"),
			options.get("--user"), options.getOrDefault("--password", ""));
		int port = server.start(Integer.parseInt(options.getOrDefault("--port", "8080")));
		System.out.println("XDCC Manager stand-in on localhost:" + port + ", version " + server.version);
	}
}
