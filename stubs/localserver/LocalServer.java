/*
 * Stands in for the outside servers the viewer talks to, on this machine: the distribution
 * (fulfillment) server with its edge and exploded content service, the entitlement server, the
 * direct entitlement sign-in, the configuration service and the client event logging service.
 * It also serves the stand-in pages that the settings name (privacy policy, sign-in links).
 *
 * It serves a folder of exploded folios: each folio is a folder holding its top-level Folio.xml
 * and one folder per article with the article's Folio.xml; preview_portrait.* and
 * preview_landscape.* (png or jpg) in the folio folder are its preview images. Part archives are
 * zipped from the article folders on request.
 *
 * Sign-in accepts only the credentials the server was started with and returns a token. Store
 * receipts that are registered entitle their products; the store stand-ins answer unpaid, so paid
 * folios stay unentitled and only free folios are entitled.
 *
 * Plain JDK only (com.sun.net.httpserver). Run: java localserver.LocalServer FOLIOS_DIR USER
 * PASSWORD [PORT]; it prints its base URL. Tests call LocalServer.start(...) in-process.
 */
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocalServer {

	/**
	 * The port main uses when none is given; res/raw/application_settings.xml points here.
	 */
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer _server;
	private final File _foliosDir;
	private final String _userName;
	private final String _password;
	/** Last-Modified of the configuration. */
	private final long _startTime = System.currentTimeMillis() / 1000 * 1000;
	private final SecureRandom _random = new SecureRandom();

	/** Signed-in tokens and their user. */
	private final Map<String, String> _tokens = new ConcurrentHashMap<String, String>();
	/** Open download complete nonces and their folio id. */
	private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
	/** Products with a registered receipt, per subscriber (user or device). */
	private final Map<String, Set<String>> _receipts = new ConcurrentHashMap<String, Set<String>>();
	/** Subscribers with a registered subscription receipt. */
	private final Set<String> _subscribers = Collections.synchronizedSet(new HashSet<String>());
	/** Folios whose download completed. */
	private final List<String> _completedDownloads = Collections.synchronizedList(new ArrayList<String>());
	/** What the logging endpoint received, one map of parameters per event. */
	private final List<Map<String, String>> _loggedEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** When a sign-in or receipt last changed what someone is entitled to (a whole second, rounded up). */
	private volatile long _entitlementsChanged = 0;
	/** Part archives, by folder and its content stamp. */
	private final Map<String, Archive> _archives = new ConcurrentHashMap<String, Archive>();

	private LocalServer(File foliosDir, String userName, String password, int port) throws IOException {
		_foliosDir = foliosDir;
		_userName = userName;
		_password = password;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "LocalServer");
			thread.setDaemon(true);
			return thread;
		}));
	}

	/**
	 * Starts a server on 127.0.0.1.
	 * @param foliosDir the folder of exploded folios.
	 * @param userName the only user name sign-in accepts.
	 * @param password its password.
	 */
	public static LocalServer start(File foliosDir, String userName, String password, int port) throws IOException {
		LocalServer server = new LocalServer(foliosDir, userName, password, port);
		server._server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java localserver.LocalServer FOLIOS_DIR USER PASSWORD [PORT]");
			System.exit(2);
		}
		int port = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_PORT;
		LocalServer server = start(new File(args[0]), args[1], args[2], port);
		System.out.println(server.getBaseUrl());
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * http://127.0.0.1:PORT, without a trailing slash.
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	/**
	 * The client events the logging endpoint received, oldest first; each is its query parameters.
	 */
	public List<Map<String, String>> getLoggedEvents() {
		synchronized (_loggedEvents) {
			return new ArrayList<Map<String, String>>(_loggedEvents);
		}
	}

	/**
	 * The folio ids whose download completed with a valid nonce, oldest first.
	 */
	public List<String> getCompletedDownloads() {
		synchronized (_completedDownloads) {
			return new ArrayList<String>(_completedDownloads);
		}
	}

	// ------------------------------------------------------------------ routing

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			String path = request.path;
			if (path.startsWith("/config/1")) {
				config(request);
			} else if (path.endsWith("/SignInWithCredentials")) {
				signIn(request);
			} else if (path.endsWith("/logClientEvent")) {
				Map<String, String> event = new LinkedHashMap<String, String>();
				for (Map.Entry<String, List<String>> entry : request.params.entrySet()) {
					event.put(entry.getKey(), entry.getValue().get(0));
				}
				_loggedEvents.add(event);
				request.send(200, "text/plain", new byte[0]);
			} else if (path.equals("/fulfillment/folios")) {
				folios(request);
			} else if (path.equals("/fulfillment/downloadAllowed")) {
				request.send(checkTicket(request) == Subscriber.REFUSED ? 401 : 200, "text/plain", new byte[0]);
			} else if (path.equals("/fulfillment/verifyEntitlement")) {
				verifyEntitlement(request);
			} else if (path.equals("/fulfillment/downloadComplete")) {
				downloadComplete(request);
			} else if (path.startsWith("/edge/folios/") || path.startsWith("/content/folios/")) {
				folioFile(request);
			} else if (path.equals("/entitlement/entitlements")) {
				entitlements(request);
			} else if (path.equals("/entitlement/receipts") || path.equals("/entitlement/subscriptionReceipts")) {
				receipt(request, path.endsWith("subscriptionReceipts"));
			} else if (path.equals("/entitlement/registerDevice")) {
				request.sendXml(200, "<result httpResponseCode=\"200\"/>");
			} else if (path.equals("/entitlement/renewAuthToken")) {
				renewAuthToken(request);
			} else if (path.startsWith("/pages/")) {
				String name = escape(path.substring("/pages/".length()));
				request.send(200, "text/html; charset=utf-8", ("<html><body><h1>" + name
						+ "</h1><p>Stand-in page of the local server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				request.send(404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			try {
				exchange.sendResponseHeaders(500, message.length);
				exchange.getResponseBody().write(message);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			exchange.close();
		}
	}

	// ------------------------------------------------------------------ configuration

	/**
	 * GET /config/1[/accounts/{id}]?role=viewer: every endpoint is this server's base URL, which
	 * the viewer combines with the path of its local setting.
	 */
	private void config(Request request) throws IOException {
		String ifModifiedSince = request.exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (ifModifiedSince != null) {
			Date since = parseHttpDate(ifModifiedSince);
			if (since != null && since.getTime() >= _startTime) {
				request.send(304, null, null);
				return;
			}
		}
		String base = getBaseUrl();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>\n<endpoints>\n");
		for (String name : Arrays.asList("origin", "edge", "entitlement", "exploded_content", "logging")) {
			xml.append("<").append(name).append(">").append(base).append("</").append(name).append(">\n");
		}
		xml.append("</endpoints>\n<apis>\n<api version=\"2\"><serviceAuthURL>").append(base)
				.append("</serviceAuthURL></api>\n</apis>\n</result>\n");
		request.exchange.getResponseHeaders().set("Last-Modified", formatHttpDate(_startTime));
		request.sendXml(200, xml.toString());
	}

	// ------------------------------------------------------------------ sign-in and entitlements

	/**
	 * GET ?emailAddress=&amp;password= or POST &lt;credentials&gt;&lt;emailAddress/&gt;&lt;password/&gt;&lt;/credentials&gt;.
	 */
	private void signIn(Request request) throws Exception {
		String email = request.param("emailAddress");
		String password = request.param("password");
		if ("POST".equals(request.method) && request.body.length > 0) {
			Element credentials = parseXml(request.body).getDocumentElement();
			email = childText(credentials, "emailAddress");
			password = childText(credentials, "password");
		}
		if (_userName.equals(email) && _password.equals(password)) {
			String token = newToken();
			_tokens.put(token, email);
			entitlementsChanged();
			request.sendXml(200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
		} else {
			request.sendXml(200, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
		}
	}

	/** GET ?authToken=: a new token for a known one. */
	private void renewAuthToken(Request request) throws IOException {
		String token = request.param("authToken");
		String user = token == null ? null : _tokens.remove(token);
		if (user == null) {
			request.sendXml(200, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
			return;
		}
		String renewed = newToken();
		_tokens.put(renewed, user);
		request.sendXml(200, "<result httpResponseCode=\"200\"><authToken>" + renewed + "</authToken></result>");
	}

	/**
	 * POST productId, type, marketplace, receipt[, folioId]: the product (or, for a subscription,
	 * every paid folio) becomes entitled to the signed-in user, or to the device.
	 */
	private void receipt(Request request, boolean subscription) throws IOException {
		Subscriber subscriber = checkToken(request, "authToken");
		if (subscriber == Subscriber.REFUSED) {
			request.sendXml(200, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
			return;
		}
		String productId = request.param("productId");
		if (productId == null || request.param("receipt") == null) {
			request.sendXml(200, "<result httpResponseCode=\"400\" errorCode=\"InvalidPurchase\"/>");
			return;
		}
		if (subscription) {
			_subscribers.add(subscriber.key);
		} else {
			if (findFolio(f -> productId.equals(f.productId)) == null) {
				request.sendXml(200, "<result httpResponseCode=\"404\" errorCode=\"NotFound\"/>");
				return;
			}
			_receipts.computeIfAbsent(subscriber.key, k -> Collections.synchronizedSet(new HashSet<String>())).add(productId);
		}
		entitlementsChanged();
		request.sendXml(200, "<result httpResponseCode=\"200\"/>");
	}

	/** GET [productId=...]: the entitled folios among those asked about (all when none is named). */
	private void entitlements(Request request) throws IOException {
		Subscriber subscriber = checkToken(request, "authToken");
		if (subscriber == Subscriber.REFUSED) {
			request.send(401, "text/plain", new byte[0]);
			return;
		}
		List<String> asked = request.params.get("productId");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<entitlements>\n");
		for (FolioInfo folio : readFolios()) {
			if (asked != null && !asked.contains(folio.productId)) {
				continue;
			}
			String type = entitlementType(folio, subscriber);
			if (type == null) {
				continue;
			}
			boolean free = type.equals("free");
			xml.append("<entitlement><productId>").append(escape(folio.productId)).append("</productId><type>")
					.append(type).append("</type><subscriberId>").append(free ? "" : escape(subscriber.id))
					.append("</subscriberId><subscriberType>").append(free ? "" : subscriber.type)
					.append("</subscriberType></entitlement>\n");
		}
		xml.append("</entitlements>\n");
		request.sendXml(200, xml.toString());
	}

	/**
	 * "free", "subscription" or "receipt", or null when the folio is not entitled.
	 */
	private String entitlementType(FolioInfo folio, Subscriber subscriber) {
		if (folio.isFree) {
			return "free";
		}
		for (String key : subscriber.keys()) {
			if (_subscribers.contains(key)) {
				return "subscription";
			}
		}
		for (String key : subscriber.keys()) {
			Set<String> products = _receipts.get(key);
			if (products != null && products.contains(folio.productId)) {
				return "receipt";
			}
		}
		return null;
	}

	/**
	 * Who asks: the user of the token in the named parameter, else the device (uuid).
	 * REFUSED when a token is sent that the server did not give.
	 */
	private Subscriber checkToken(Request request, String tokenParam) {
		String token = request.param(tokenParam);
		String uuid = request.param("uuid");
		if (token != null) {
			String user = _tokens.get(token);
			return user == null ? Subscriber.REFUSED : new Subscriber(user, "user", uuid);
		}
		return new Subscriber(uuid == null ? "" : uuid, "device", uuid);
	}

	private Subscriber checkTicket(Request request) {
		return checkToken(request, "ticket");
	}

	private static class Subscriber {
		static final Subscriber REFUSED = new Subscriber(null, null, null);

		final String id;
		final String type;
		final String key;
		final String device;

		Subscriber(String id, String type, String device) {
			this.id = id;
			this.type = type;
			this.key = type + ":" + id;
			this.device = device;
		}

		/** The user's and the device's receipts both count. */
		List<String> keys() {
			List<String> keys = new ArrayList<String>();
			keys.add(key);
			if (device != null) {
				keys.add("device:" + device);
			}
			return keys;
		}
	}

	// ------------------------------------------------------------------ distribution

	/**
	 * GET [productId=][&amp;targetDimensions=WxH,...][&amp;ticket=]: the folio list; 401 for a
	 * ticket the server did not give; honours If-Modified-Since.
	 */
	private void folios(Request request) throws IOException {
		if (checkTicket(request) == Subscriber.REFUSED) {
			request.send(401, "text/plain", new byte[0]);
			return;
		}
		List<FolioInfo> folios = readFolios();
		long lastModified = _foliosDir.lastModified(); // a folio folder removed changes the list too
		for (FolioInfo folio : folios) {
			lastModified = Math.max(lastModified, folio.lastModified);
		}
		// Whole seconds, rounded up; a Last-Modified not yet past is not sent, so that a change
		// within the second of an earlier answer still counts as newer.
		lastModified = Math.max(Math.max(toNextSecond(lastModified), _startTime), _entitlementsChanged);
		String productId = request.param("productId");
		String ifModifiedSince = request.exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (productId == null && ifModifiedSince != null) {
			Date since = parseHttpDate(ifModifiedSince);
			if (since != null && since.getTime() >= lastModified) {
				request.send(304, null, null);
				return;
			}
		}
		String renditions = request.param("targetDimensions");
		List<String> dimensions = renditions == null ? null : Arrays.asList(renditions.split(","));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<folios>\n");
		for (FolioInfo folio : folios) {
			if (productId != null && !productId.equals(folio.productId)) {
				continue;
			}
			if (dimensions != null && folio.targetDimensions != null && !dimensions.contains(folio.targetDimensions)) {
				continue;
			}
			appendFolio(xml, folio, false, false);
		}
		xml.append("</folios>\n");
		if (lastModified <= System.currentTimeMillis()) {
			request.exchange.getResponseHeaders().set("Last-Modified", formatHttpDate(lastModified));
		}
		request.sendXml(200, xml.toString());
	}

	/**
	 * GET folioId=[&amp;ticket=]: for an entitled folio, the folio and a new download complete
	 * nonce; 403 otherwise.
	 */
	private void verifyEntitlement(Request request) throws IOException {
		Subscriber subscriber = checkTicket(request);
		if (subscriber == Subscriber.REFUSED) {
			request.send(401, "text/plain", new byte[0]);
			return;
		}
		String folioId = request.param("folioId");
		FolioInfo folio = findFolio(f -> f.id.equals(folioId));
		if (folio == null) {
			request.send(404, "text/plain", new byte[0]);
			return;
		}
		if (entitlementType(folio, subscriber) == null) {
			request.send(403, "text/plain", new byte[0]);
			return;
		}
		String nonce = newToken();
		_nonces.put(nonce, folio.id);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<entitlementVerification>\n<downloadCompleteNonce>")
				.append(nonce).append("</downloadCompleteNonce>\n");
		appendFolio(xml, folio, false, false);
		xml.append("</entitlementVerification>\n");
		request.sendXml(200, xml.toString());
	}

	/** GET folioId=&amp;nonce=: 200 when the nonce was given for that folio (once), else 403. */
	private void downloadComplete(Request request) throws IOException {
		String folioId = request.param("folioId");
		String nonce = request.param("nonce");
		if (folioId != null && nonce != null && _nonces.remove(nonce, folioId)) {
			_completedDownloads.add(folioId);
			request.send(200, "text/plain", new byte[0]);
		} else {
			request.send(403, "text/plain", new byte[0]);
		}
	}

	/**
	 * /edge/folios/{id}/metadata, /edge/folios/{id}/preview/{portrait|landscape},
	 * /content/folios/{id}/manifest and /content/folios/{id}/parts/{part id}.
	 */
	private void folioFile(Request request) throws IOException {
		boolean edge = request.path.startsWith("/edge/");
		String[] segments = request.path.substring(edge ? "/edge/folios/".length() : "/content/folios/".length()).split("/");
		String folioId = decode(segments[0]);
		FolioInfo folio = findFolio(f -> f.id.equals(folioId));
		if (folio == null || segments.length < 2) {
			request.send(404, "text/plain", new byte[0]);
			return;
		}
		String what = segments[1];
		if (edge && what.equals("metadata")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			appendFolio(xml, folio, true, false);
			request.sendXml(200, xml.toString());
		} else if (edge && what.equals("preview") && segments.length == 3) {
			File image = folio.preview(segments[2].equals("landscape"));
			if (image == null) {
				request.send(404, "text/plain", new byte[0]);
			} else {
				String name = image.getName().toLowerCase(Locale.US);
				request.send(200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(image.toPath()));
			}
		} else if (!edge && what.equals("manifest")) {
			if (checkTicket(request) == Subscriber.REFUSED) {
				request.send(401, "text/plain", new byte[0]);
				return;
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			appendFolio(xml, folio, true, true);
			request.sendXml(200, xml.toString());
		} else if (!edge && what.equals("parts") && segments.length == 3) {
			String partId = decode(segments[2]);
			ArticleInfo article = null;
			for (ArticleInfo candidate : folio.articles) {
				if (candidate.id.equals(partId)) {
					article = candidate;
				}
			}
			if (article == null) {
				request.send(404, "text/plain", new byte[0]);
				return;
			}
			sendRange(request, archive(article.dir).data);
		} else {
			request.send(404, "text/plain", new byte[0]);
		}
	}

	/**
	 * Answers a "Range: bytes=N-" request with 206 from N, 416 when N is at or past the end, and
	 * 200 with everything otherwise.
	 */
	private void sendRange(Request request, byte[] data) throws IOException {
		String range = request.exchange.getRequestHeaders().getFirst("Range");
		long start = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			try {
				start = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
			} catch (NumberFormatException e) {
				start = 0;
			}
		}
		if (start <= 0) {
			request.send(200, "application/zip", data);
		} else if (start >= data.length) {
			request.exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			request.send(416, "text/plain", new byte[0]);
		} else {
			request.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
			request.send(206, "application/zip", Arrays.copyOfRange(data, (int) start, data.length));
		}
	}

	/**
	 * Writes a folio element whose children are named after the viewer's folio descriptor fields.
	 * The list and verification replies carry the summary; metadata adds the sections; the
	 * manifest adds the articles (parts) with their archive sizes and MD5s.
	 */
	private void appendFolio(StringBuilder xml, FolioInfo folio, boolean withSections, boolean withArticles) throws IOException {
		xml.append("<folio>\n");
		element(xml, "id", folio.id);
		element(xml, "productId", folio.productId);
		element(xml, "issueId", folio.issueId);
		element(xml, "magazineTitle", folio.magazineTitle);
		element(xml, "folioNumber", folio.folioNumber);
		element(xml, "issueTitle", folio.issueTitle);
		element(xml, "description", folio.description);
		element(xml, "filter", folio.filter);
		element(xml, "date", folio.date);
		element(xml, "coverDate", folio.coverDate);
		element(xml, "lastUpdated", formatIsoDate(folio.lastModified));
		element(xml, "isFree", String.valueOf(folio.isFree));
		element(xml, "serverVersion", String.valueOf(folio.version));
		element(xml, "downloadSize", String.valueOf(folio.downloadSize()));
		element(xml, "hasSections", String.valueOf(!folio.sections.isEmpty()));
		element(xml, "formatVersion", folio.formatVersion);
		element(xml, "targetViewerVersion", folio.targetViewerVersion);
		element(xml, "orientation", folio.orientation);
		element(xml, "isRightBinding", String.valueOf(folio.isRightBinding));
		element(xml, "targetDimensions", folio.targetDimensions);
		element(xml, "distributionState", "production");
		element(xml, "portraitPreviewVersion", folio.preview(false) == null ? null : String.valueOf(folio.version));
		element(xml, "landscapePreviewVersion", folio.preview(true) == null ? null : String.valueOf(folio.version));
		if (withSections) {
			xml.append("<sections>\n");
			for (Map.Entry<String, Integer> section : folio.sections.entrySet()) {
				xml.append("<section>");
				element(xml, "name", section.getKey());
				element(xml, "serverVersion", String.valueOf(section.getValue()));
				xml.append("</section>\n");
			}
			xml.append("</sections>\n");
		}
		if (withArticles) {
			xml.append("<articles>\n");
			for (ArticleInfo article : folio.articles) {
				Archive archive = archive(article.dir);
				xml.append("<article>");
				element(xml, "id", article.id);
				element(xml, "serverVersion", String.valueOf(article.version));
				element(xml, "downloadSize", String.valueOf(archive.data.length));
				element(xml, "uncompressedSize", String.valueOf(archive.uncompressedSize));
				element(xml, "md5", archive.md5);
				element(xml, "index", article.index < 0 ? null : String.valueOf(article.index));
				element(xml, "section", article.section);
				element(xml, "downloadPriority", article.downloadPriority != null ? article.downloadPriority : article.index == 0 ? "high" : "medium");
				element(xml, "title", article.title);
				element(xml, "description", article.description);
				element(xml, "author", article.author);
				element(xml, "kicker", article.kicker);
				element(xml, "isAdvertisement", article.isAdvertisement);
				element(xml, "hideFromToc", article.hideFromToc);
				xml.append("</article>\n");
			}
			xml.append("</articles>\n");
		}
		xml.append("</folio>\n");
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append("<").append(name).append(">").append(escape(value)).append("</").append(name).append(">");
		}
	}

	// ------------------------------------------------------------------ the folios folder

	private FolioInfo findFolio(Predicate<FolioInfo> test) throws IOException {
		for (FolioInfo folio : readFolios()) {
			if (test.test(folio)) {
				return folio;
			}
		}
		return null;
	}

	/**
	 * Reads the folios folder afresh: every folder holding a Folio.xml (any letter case).
	 */
	private List<FolioInfo> readFolios() throws IOException {
		List<FolioInfo> folios = new ArrayList<FolioInfo>();
		File[] dirs = _foliosDir.listFiles(File::isDirectory);
		if (dirs == null) {
			return folios;
		}
		Arrays.sort(dirs);
		for (File dir : dirs) {
			File xml = findFolioXml(dir);
			if (xml != null) {
				folios.add(new FolioInfo(dir, xml));
			}
		}
		return folios;
	}

	private static File findFolioXml(File dir) {
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().equalsIgnoreCase("Folio.xml"));
		return files == null || files.length == 0 ? null : files[0];
	}
	/**
	 * One folio folder, read from its top-level Folio.xml: the folio element's attributes, its
	 * article entries (in order; each article's folder is its root attribute, else its id) and its
	 * section entries. Without article entries, every subfolder holding a Folio.xml is an article,
	 * by folder name. Other subfolders (such as HTMLResources) are parts that are not articles.
	 * Two attributes are this server's own: isFree (default true) and serverVersion (default 1).
	 */
	private class FolioInfo {
		final File dir;
		final String id;
		final String productId;
		final String issueId;
		final String magazineTitle;
		final String folioNumber;
		final String issueTitle;
		final String description;
		final String filter;
		final String date;
		final String coverDate;
		final boolean isFree;
		final int version;
		final String formatVersion;
		final String targetViewerVersion;
		final String orientation;
		final boolean isRightBinding;
		final String targetDimensions;
		final long lastModified;
		final List<ArticleInfo> articles = new ArrayList<ArticleInfo>();
		/** Section names and server versions, declared ones first. */
		final Map<String, Integer> sections = new LinkedHashMap<String, Integer>();

		FolioInfo(File dir, File xml) throws IOException {
			this.dir = dir;
			Element root = readRoot(xml);
			id = attribute(root, "id", dir.getName());
			productId = attribute(root, "productId", id);
			issueId = attribute(root, "issueId", id);
			magazineTitle = attribute(root, "magazineTitle", null);
			folioNumber = attribute(root, "folioNumber", null);
			issueTitle = attribute(root, "issueTitle", null);
			description = attribute(root, "description", null);
			filter = attribute(root, "filter", null);
			date = toIsoDate(attribute(root, "date", null));
			coverDate = toIsoDate(attribute(root, "coverDate", null));
			isFree = Boolean.parseBoolean(attribute(root, "isFree", "true"));
			version = toInt(attribute(root, "serverVersion", null), 1);
			formatVersion = attribute(root, "formatVersion", "2.0");
			targetViewerVersion = attribute(root, "targetViewerVersion", "20.0");
			orientation = attribute(root, "orientation", "portrait");
			isRightBinding = Boolean.parseBoolean(attribute(root, "isRightBinding", "false"));
			targetDimensions = toDimensions(attribute(root, "targetDimensions", null));

			Set<String> articleFolders = new HashSet<String>();
			for (Element entry : children(root)) {
				if (entry.getTagName().equals("article") && entry.hasAttribute("id")) {
					ArticleInfo article = new ArticleInfo(entry, new File(dir, attribute(entry, "root", entry.getAttribute("id"))), version);
					article.index = articles.size();
					articles.add(article);
					articleFolders.add(article.dir.getName());
				} else if (entry.getTagName().equals("section") && entry.hasAttribute("name")) {
					sections.put(entry.getAttribute("name"), toInt(attribute(entry, "serverVersion", null), version));
				}
			}
			File[] subfolders = dir.listFiles(File::isDirectory);
			if (subfolders == null) {
				subfolders = new File[0];
			}
			Arrays.sort(subfolders);
			if (articles.isEmpty()) {
				for (File subfolder : subfolders) {
					File articleXml = findFolioXml(subfolder);
					if (articleXml != null) {
						ArticleInfo article = new ArticleInfo(readRoot(articleXml), subfolder, version);
						article.index = articles.size();
						articles.add(article);
						articleFolders.add(subfolder.getName());
					}
				}
			}
			for (File subfolder : subfolders) {
				if (!articleFolders.contains(subfolder.getName())) {
					articles.add(new ArticleInfo(subfolder, version));
				}
			}
			for (ArticleInfo article : articles) {
				if (article.section != null && !sections.containsKey(article.section)) {
					sections.put(article.section, version);
				}
			}
			lastModified = newestModification(dir);
		}

		long downloadSize() throws IOException {
			long size = 0;
			for (ArticleInfo article : articles) {
				size += archive(article.dir).data.length;
			}
			return size;
		}

		/**
		 * preview_landscape.* or preview_portrait.* (png, jpg, jpeg), else the other one.
		 */
		File preview(boolean landscape) {
			File image = findImage(landscape ? "preview_landscape" : "preview_portrait");
			return image != null ? image : findImage(landscape ? "preview_portrait" : "preview_landscape");
		}

		private File findImage(String baseName) {
			File[] files = dir.listFiles(f -> {
				String name = f.getName().toLowerCase(Locale.US);
				return f.isFile() && (name.equals(baseName + ".png") || name.equals(baseName + ".jpg") || name.equals(baseName + ".jpeg"));
			});
			return files == null || files.length == 0 ? null : files[0];
		}
	}

	/**
	 * One part of a folio: an article (with an index), read from its entry in the folio's
	 * Folio.xml or from its own Folio.xml, or another folder (index -1).
	 */
	private static class ArticleInfo {
		final File dir;
		final String id;
		final int version;
		final String section;
		final String title;
		final String description;
		final String author;
		final String kicker;
		final String isAdvertisement;
		final String hideFromToc;
		final String downloadPriority;
		int index = -1;

		ArticleInfo(Element entry, File dir, int folioVersion) {
			this.dir = dir;
			id = attribute(entry, "id", dir.getName());
			version = toInt(attribute(entry, "serverVersion", null), folioVersion);
			section = attribute(entry, "section", null);
			title = attribute(entry, "title", null);
			description = attribute(entry, "description", null);
			author = attribute(entry, "author", null);
			kicker = attribute(entry, "kicker", null);
			isAdvertisement = attribute(entry, "isAdvertisement", null);
			hideFromToc = attribute(entry, "hideFromToc", null);
			downloadPriority = attribute(entry, "downloadPriority", null);
		}

		ArticleInfo(File dir, int folioVersion) {
			this.dir = dir;
			id = dir.getName();
			version = folioVersion;
			section = null;
			title = null;
			description = null;
			author = null;
			kicker = null;
			isAdvertisement = null;
			hideFromToc = null;
			downloadPriority = "high";
		}
	}

	private static Element readRoot(File xml) throws IOException {
		try {
			return parseXml(Files.readAllBytes(xml.toPath())).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read " + xml + ": " + e, e);
		}
	}

	/** The attribute's value, or the default when it is absent or empty. */
	private static String attribute(Element element, String name, String defaultValue) {
		String value = element.getAttribute(name).trim();
		return value.isEmpty() ? defaultValue : value;
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	// ------------------------------------------------------------------ part archives

	private static class Archive {
		final String stamp;
		final byte[] data;
		final String md5;
		final long uncompressedSize;

		Archive(String stamp, byte[] data, String md5, long uncompressedSize) {
			this.stamp = stamp;
			this.data = data;
			this.md5 = md5;
			this.uncompressedSize = uncompressedSize;
		}
	}

	/**
	 * The folder zipped, its entries relative to it, made again only when its files change.
	 */
	private Archive archive(File dir) throws IOException {
		List<File> files = new ArrayList<File>();
		listFiles(dir, files);
		StringBuilder stamp = new StringBuilder();
		for (File file : files) {
			stamp.append(file.getPath()).append(':').append(file.length()).append(':').append(file.lastModified()).append(';');
		}
		String key = dir.getAbsolutePath();
		Archive archive = _archives.get(key);
		if (archive != null && archive.stamp.equals(stamp.toString())) {
			return archive;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		long uncompressedSize = 0;
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String root = dir.getAbsolutePath();
			for (File file : files) {
				String name = file.getAbsolutePath().substring(root.length() + 1).replace(File.separatorChar, '/');
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(0);
				zip.putNextEntry(entry);
				byte[] content = Files.readAllBytes(file.toPath());
				zip.write(content);
				zip.closeEntry();
				uncompressedSize += content.length;
			}
		}
		byte[] data = bytes.toByteArray();
		archive = new Archive(stamp.toString(), data, md5(data), uncompressedSize);
		_archives.put(key, archive);
		return archive;
	}

	private static void listFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				listFiles(child, files);
			} else {
				files.add(child);
			}
		}
	}

	private static long newestModification(File dir) {
		long newest = dir.lastModified();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				newest = Math.max(newest, child.isDirectory() ? newestModification(child) : child.lastModified());
			}
		}
		return newest;
	}

	// ------------------------------------------------------------------ values

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long toNextSecond(long time) {
		return (time + 999) / 1000 * 1000;
	}

	/** The folio list counts as changed: entitlements depend on it. */
	private void entitlementsChanged() {
		_entitlementsChanged = toNextSecond(System.currentTimeMillis());
	}

	private String newToken() {
		return Long.toHexString(_random.nextLong()) + Long.toHexString(_random.nextLong());
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** WxH with the wide edge first, or null when absent or not two numbers. */
	private static String toDimensions(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.split("x");
		int first = parts.length == 2 ? toInt(parts[0], 0) : 0;
		int second = parts.length == 2 ? toInt(parts[1], 0) : 0;
		if (first <= 0 || second <= 0) {
			return null;
		}
		return Math.max(first, second) + "x" + Math.min(first, second);
	}

	private static String toIsoDate(String value) {
		if (value == null) {
			return null;
		}
		for (String pattern : Arrays.asList("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd")) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return formatIsoDate(format.parse(value).getTime());
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	private static String formatIsoDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String formatHttpDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static Date parseHttpDate(String value) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document parseXml(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data));
	}

	private static String childText(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	// ------------------------------------------------------------------ requests

	/**
	 * A request: path, method, query and form parameters, body.
	 */
	private static class Request {
		final HttpExchange exchange;
		final String path;
		final String method;
		final byte[] body;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			path = exchange.getRequestURI().getRawPath();
			method = exchange.getRequestMethod();
			try (InputStream input = exchange.getRequestBody()) {
				body = input.readAllBytes();
			}
			addParams(exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				addParams(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void addParams(String encoded) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				String name = decode(equals < 0 ? pair : pair.substring(0, equals));
				String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
				params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}

		/** The first value, or null when absent or empty. */
		String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.get(0).isEmpty() ? null : values.get(0);
		}

		void sendXml(int status, String xml) throws IOException {
			send(status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		/** A null body sends no body (for 304). */
		void send(int status, String contentType, byte[] data) throws IOException {
			Headers headers = exchange.getResponseHeaders();
			if (contentType != null) {
				headers.set("Content-Type", contentType);
			}
			if (data == null) {
				exchange.sendResponseHeaders(status, -1);
				return;
			}
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				try (OutputStream output = exchange.getResponseBody()) {
					output.write(data);
				}
			}
		}
	}
}
