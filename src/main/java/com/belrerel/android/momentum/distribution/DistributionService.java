package com.belrerel.android.momentum.distribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.DirectEntitlementParser;
import com.belrerel.android.momentum.entitlement.DirectEntitlementResponse;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.library.operation.exceptions.DistributionException;
import com.belrerel.android.momentum.model.DistributionState;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.DownloadPriority;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.model.vo.SectionDescriptor;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.BaseXmlParser;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.SharedPreferencesFactory;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.Version;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the distribution (fulfillment) server: the folio list, one folio, the download
 * checks and files of a folio, and its preview images. When the viewer runs without an account
 * (content viewer mode) it is also the authentication provider, and signs in against the
 * fulfillment origin; otherwise the entitlement service's token is sent as the ticket.
 * <p/>
 * Endpoints come from the settings: Endpoints/FulfillmentOrigin (list, checks, sign-in),
 * Endpoints/FulfillmentEdge (metadata, previews) and Endpoints/ExplodedContentService (manifest,
 * part archives). Replies are XML whose element names are the descriptor field names.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

	/**
	 * The folio list or one folio. descriptors stays null when the request failed or the server
	 * answered 304.
	 */
	public static class GetFoliosResponse {
		public List<FolioDescriptor> descriptors = null;

		/**
		 * The HTTP status, or -1 when no answer came.
		 */
		public int responseCode = -1;

		/**
		 * Set when the server refused the ticket sent (HTTP 401).
		 */
		public boolean ticketIsExpired = false;

		/**
		 * The Last-Modified header of the folio list, to send back as If-Modified-Since.
		 */
		public String lastModifiedDate = null;

		@Override
		public String toString() {
			return String.format((Locale) null, "[responseCode=%d, ticketIsExpired=%b, folios=%s, lastModified=%s]",
					responseCode, ticketIsExpired, descriptors == null ? null : descriptors.size(), lastModifiedDate);
		}
	}

	private static final String PREFERENCES_NAME = "DistributionPrefs";
	private static final String TICKET_KEY = "ticket";

	private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
	private final HttpUtils _httpUtils;
	private final SettingsService _settingsService;
	private final DeviceUtils _deviceUtils;
	private final BitmapFactory _bitmapFactory;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private final DirectEntitlementParser _signInParser;
	private final EntitlementService _entitlementService;

	/**
	 * The ticket of the content viewer sign-in, or null when signed out.
	 */
	private String _ticket = null;

	@Inject
	public DistributionService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService,
			DeviceUtils deviceUtils, BitmapFactory bitmapFactory, SharedPreferencesFactory sharedPreferencesFactory,
			DirectEntitlementParser signInParser, EntitlementService entitlementService) {
		_authenticationChangedSignal = signalFactory.createSignal();
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_bitmapFactory = bitmapFactory;
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_signInParser = signInParser;
		_entitlementService = entitlementService;
		_ticket = getPreferences().getString(TICKET_KEY, null);
	}

	// region AuthenticationProvider

	@Override
	public synchronized boolean isAuthenticated() {
		return _ticket != null;
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	@Override
	public void logout() {
		if (setTicket(null)) {
			_authenticationChangedSignal.dispatch(false);
		}
	}

	/**
	 * Signs in against {FulfillmentOrigin}/SignInWithCredentials, sending the credentials as the XML
	 * payload of the direct entitlement sign-in. The third argument is not used.
	 * @return true when the server gave a ticket, false when it refused the credentials.
	 * @throws DistributionException marked temporary, when the server could not be reached.
	 */
	@Override
	public boolean authenticate(String userId, String password, String integratorId) throws Exception {
		String origin = _settingsService.getString("Endpoints/FulfillmentOrigin");
		if (Strings.isNullOrEmpty(origin) || Strings.isNullOrEmpty(userId) || Strings.isNullOrEmpty(password)) {
			DpsLog.e(DpsLogCategory.AUTHENTICATION, "Sign in needs a fulfillment origin, a user name and a password");
			return false;
		}

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Accept", "application/xml"));
		DirectEntitlementResponse response;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, "/SignInWithCredentials"),
					getDeviceParams(), _signInParser.createCredentialsPayload(userId, password), headers,
					"application/xml", "POST", 0L);
			if (connection == null) {
				throw new IOException("No connection to " + origin);
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode)) {
				response = _signInParser.parseSignInResponse(connection.getInputStream());
			} else {
				response = new DirectEntitlementResponse();
				response.httpResponseCode = responseCode;
			}
		} catch (IOException e) {
			DistributionException exception = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
					"Could not reach the sign in service", e, null, -1);
			exception.temporary = true;
			throw exception;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token)) {
			if (setTicket(response.token)) {
				_authenticationChangedSignal.dispatch(true);
			}
			return true;
		}

		DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign in refused: code %d, error %s", response.httpResponseCode, response.errorCode);
		return false;
	}

	// endregion

	// region Folios

	/**
	 * Gets every folio from {FulfillmentOrigin}/folios.
	 * @param ifModifiedSince the Last-Modified value of an earlier list; may be null. When the list
	 * has not changed since, the response has code 304 and no descriptors.
	 */
	public GetFoliosResponse getFolios(String ifModifiedSince) {
		return requestFolios(null, ifModifiedSince);
	}

	/**
	 * Gets the one folio with this product id from {FulfillmentOrigin}/folios. An unknown product
	 * gives a successful response with an empty list.
	 */
	public GetFoliosResponse getFolio(String productId) {
		return requestFolios(productId, null);
	}

	private GetFoliosResponse requestFolios(String productId, String ifModifiedSince) {
		GetFoliosResponse result = new GetFoliosResponse();
		String origin = _settingsService.getString("Endpoints/FulfillmentOrigin");
		if (Strings.isNullOrEmpty(origin)) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, "No fulfillment origin is set");
			return result;
		}

		List<NameValuePair> params = getTicketParams();
		if (productId != null) {
			params.add(new BasicNameValuePair("productId", productId));
		}
		String renditions = _settingsService.getSupportedRenditionsAsServerString();
		if (renditions != null) {
			params.add(new BasicNameValuePair("targetDimensions", renditions));
		}

		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, "folios"), params);
			if (connection == null) {
				return result;
			}
			if (!Strings.isNullOrEmpty(ifModifiedSince)) {
				connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
			}
			connection.connect();
			result.responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(result.responseCode)) {
				result.lastModifiedDate = connection.getHeaderField("Last-Modified");
				result.descriptors = DistributionXmlParser.parseFolios(connection.getInputStream());
			} else if (result.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				result.ticketIsExpired = true;
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio list request failed");
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio list could not be parsed");
			result.descriptors = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	// endregion

	// region Download

	/**
	 * Asks {FulfillmentOrigin}/downloadAllowed whether the account may download now.
	 * @return true only on a successful answer.
	 */
	public boolean verifyDownloadAllowed() {
		String origin = _settingsService.getString("Endpoints/FulfillmentOrigin");
		if (Strings.isNullOrEmpty(origin)) {
			return false;
		}
		return getStatus(UriUtils.combinePathParts(origin, "downloadAllowed"), getTicketParams());
	}

	/**
	 * Asks {FulfillmentOrigin}/verifyEntitlement whether this device and ticket may download the
	 * folio.
	 * @return the folio as the server has it and the download complete nonce, or null when the
	 * folio is not entitled or the request failed.
	 */
	public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
		String origin = _settingsService.getString("Endpoints/FulfillmentOrigin");
		if (Strings.isNullOrEmpty(origin)) {
			return null;
		}
		List<NameValuePair> params = getTicketParams();
		params.add(new BasicNameValuePair("folioId", folio.getId()));

		EntitlementVerificationResponse result = null;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, "verifyEntitlement"), params);
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					result = DistributionXmlParser.parseEntitlementVerification(connection.getInputStream());
				} else {
					DpsLog.w(DpsLogCategory.DISTRIBUTION, "Entitlement of %s not verified: code %d", folio.getId(), responseCode);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement verification failed");
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement verification could not be parsed");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Gets the folio's manifest from {ExplodedContentService}/folios/{id}/manifest: the folio with
	 * its articles (the parts to download) and sections.
	 * @return the descriptor, or null when the request failed.
	 */
	public FolioDescriptor retrieveManifest(Folio folio) {
		return getFolioDescriptor(_settingsService.getString("Endpoints/ExplodedContentService"), folio, "manifest");
	}

	/**
	 * Gets the folio's metadata from {FulfillmentEdge}/folios/{id}/metadata.
	 * @return the descriptor, or null when the request failed.
	 */
	public FolioDescriptor retrieveMetadata(Folio folio) {
		return getFolioDescriptor(_settingsService.getString("Endpoints/FulfillmentEdge"), folio, "metadata");
	}

	private FolioDescriptor getFolioDescriptor(String endpoint, Folio folio, String name) {
		if (Strings.isNullOrEmpty(endpoint)) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, "No endpoint is set for the folio %s", name);
			return null;
		}
		FolioDescriptor result = null;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(getFolioUrl(endpoint, folio.getId(), name), getTicketParams());
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					result = DistributionXmlParser.parseFolio(connection.getInputStream());
				} else {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Folio %s of %s not retrieved: code %d", name, folio.getId(), responseCode);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio %s request failed", name);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio %s could not be parsed", name);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * The URL of a part's zip archive: {ExplodedContentService}/folios/{folio id}/parts/{part id}.
	 * The archive holds the part's folder; extracted into the part's root it gives root/Folio.xml.
	 * Its size and MD5 are the downloadSize and md5 of the part in the manifest.
	 */
	public String getPartUrl(FolioPart<?> part) {
		return getFolioUrl(_settingsService.getString("Endpoints/ExplodedContentService"), part.getFolio().getId(),
				"parts/" + encode(part.getId()));
	}

	/**
	 * Tells {FulfillmentOrigin}/downloadComplete that the folio is downloaded, with the nonce of
	 * its entitlement verification.
	 * @return true when the server accepted the nonce.
	 */
	public boolean sendDownloadComplete(Folio folio, String nonce) {
		String origin = _settingsService.getString("Endpoints/FulfillmentOrigin");
		if (Strings.isNullOrEmpty(origin) || nonce == null) {
			return false;
		}
		List<NameValuePair> params = getTicketParams();
		params.add(new BasicNameValuePair("folioId", folio.getId()));
		params.add(new BasicNameValuePair("nonce", nonce));
		return getStatus(UriUtils.combinePathParts(origin, "downloadComplete"), params);
	}

	// endregion

	// region Previews

	/**
	 * Downloads the folio's preview image for the orientation.
	 * @return the decoded image, or null when it could not be had.
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) {
		String url = getLibraryPreviewURL(folio, orientation);
		if (url == null) {
			return null;
		}
		RefCountedBitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(url, null);
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					InputStream stream = connection.getInputStream();
					try {
						byte[] data = ByteStreams.toByteArray(stream);
						bitmap = _bitmapFactory.decodeByteArray(data, 0, data.length);
					} finally {
						stream.close();
					}
				} else {
					DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "Preview of %s not retrieved: code %d", folio.getId(), responseCode);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Preview request failed");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * The URL of the folio's preview image: {FulfillmentEdge}/folios/{id}/preview/{portrait or
	 * landscape}?version={preview version}. The query only tells versions apart.
	 * @return the URL, or null when no edge endpoint is set.
	 */
	public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
		String edge = _settingsService.getString("Endpoints/FulfillmentEdge");
		if (Strings.isNullOrEmpty(edge)) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, "No fulfillment edge is set");
			return null;
		}
		boolean landscape = orientation == Orientation.LANDSCAPE;
		String version = landscape ? String.valueOf(folio.getLandscapePreviewVersion()) : String.valueOf(folio.getPortraitPreviewVersion());
		return getFolioUrl(edge, folio.getId(), landscape ? "preview/landscape" : "preview/portrait") + "?version=" + encode(version);
	}

	// endregion

	// region Helpers

	private SharedPreferences getPreferences() {
		return _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the ticket.
	 * @return whether the signed-in state changed.
	 */
	private synchronized boolean setTicket(String ticket) {
		boolean wasAuthenticated = _ticket != null;
		_ticket = ticket;
		SharedPreferences.Editor editor = getPreferences().edit();
		if (ticket == null) {
			editor.remove(TICKET_KEY);
		} else {
			editor.putString(TICKET_KEY, ticket);
		}
		editor.apply();
		return wasAuthenticated != (ticket != null);
	}

	/**
	 * The ticket sent with requests: this service's own in content viewer mode, else the
	 * entitlement service's token.
	 */
	private String getTicket() {
		if (_settingsService.isAdobeContentViewer()) {
			synchronized (this) {
				return _ticket;
			}
		}
		return _entitlementService.getToken();
	}

	private List<NameValuePair> getDeviceParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
		params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
		return params;
	}

	private List<NameValuePair> getTicketParams() {
		List<NameValuePair> params = getDeviceParams();
		String ticket = getTicket();
		if (ticket != null) {
			params.add(new BasicNameValuePair("ticket", ticket));
		}
		return params;
	}

	private static String getFolioUrl(String endpoint, String folioId, String path) {
		return UriUtils.combinePathParts(endpoint, "folios/" + encode(folioId) + "/" + path);
	}

	private static String encode(String pathSegment) {
		try {
			return URLEncoder.encode(pathSegment, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends a GET and reads only the status.
	 * @return true on a 2xx answer.
	 */
	private boolean getStatus(String url, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(url, params);
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				DpsLog.d(DpsLogCategory.DISTRIBUTION, "%s answered %d", url, responseCode);
				return HttpUtils.isHttpSuccessful(responseCode);
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Request to %s failed", url);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	// endregion

	/**
	 * Reads the distribution server's XML. A folio is a folio element whose children are named
	 * after the FolioDescriptor fields, with sections/section and articles/article lists whose
	 * children are named after the SectionDescriptor and ArticleDescriptor fields. Dates are
	 * yyyy-MM-dd'T'HH:mm:ss'Z' (UTC). Unknown elements are skipped.
	 */
	static class DistributionXmlParser extends BaseXmlParser {

		static List<FolioDescriptor> parseFolios(InputStream stream) throws XmlPullParserException, IOException {
			List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
			try {
				XmlPullParser parser = createParser(stream);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "folios");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					if (parser.getName().equals("folio")) {
						folios.add(readFolio(parser));
					} else {
						skipTag(parser);
					}
				}
			} finally {
				stream.close();
			}
			return folios;
		}

		static FolioDescriptor parseFolio(InputStream stream) throws XmlPullParserException, IOException {
			try {
				XmlPullParser parser = createParser(stream);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "folio");
				return readFolio(parser);
			} finally {
				stream.close();
			}
		}

		static EntitlementVerificationResponse parseEntitlementVerification(InputStream stream) throws XmlPullParserException, IOException {
			EntitlementVerificationResponse response = new EntitlementVerificationResponse();
			try {
				XmlPullParser parser = createParser(stream);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "entitlementVerification");
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					if (name.equals("downloadCompleteNonce")) {
						response.downloadCompleteNonce = readXmlTextNoFail(parser).trim();
					} else if (name.equals("folio")) {
						response.folioDescriptor = readFolio(parser);
					} else {
						skipTag(parser);
					}
				}
			} finally {
				stream.close();
			}
			return response;
		}

		/**
		 * Reads the folio element the parser is on, and leaves it on the folio's end tag.
		 */
		private static FolioDescriptor readFolio(XmlPullParser parser) throws XmlPullParserException, IOException {
			FolioDescriptor folio = new FolioDescriptor();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("sections")) {
					readSections(parser, folio.sectionDescriptors);
				} else if (name.equals("articles")) {
					readArticles(parser, folio.articleDescriptors);
				} else if (FOLIO_FIELDS.contains(name)) {
					setFolioField(folio, name, readXmlTextNoFail(parser).trim());
				} else {
					skipTag(parser);
				}
			}
			return folio;
		}

		private static void readSections(XmlPullParser parser, List<SectionDescriptor> sections) throws XmlPullParserException, IOException {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (!parser.getName().equals("section")) {
					skipTag(parser);
					continue;
				}
				SectionDescriptor section = new SectionDescriptor();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					if (name.equals("name")) {
						section.name = readXmlTextNoFail(parser).trim();
					} else if (name.equals("serverVersion")) {
						section.serverVersion = toInteger(readXmlTextNoFail(parser).trim());
					} else {
						skipTag(parser);
					}
				}
				sections.add(section);
			}
		}

		private static void readArticles(XmlPullParser parser, List<ArticleDescriptor> articles) throws XmlPullParserException, IOException {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (!parser.getName().equals("article")) {
					skipTag(parser);
					continue;
				}
				ArticleDescriptor article = new ArticleDescriptor();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					if (ARTICLE_FIELDS.contains(name)) {
						setArticleField(article, name, readXmlTextNoFail(parser).trim());
					} else {
						skipTag(parser);
					}
				}
				articles.add(article);
			}
		}

		private static final List<String> FOLIO_FIELDS = Arrays.asList("id", "productId", "issueId",
				"magazineTitle", "folioNumber", "description", "issueTitle", "subpath", "filter", "date", "coverDate",
				"lastUpdated", "isFree", "serverVersion", "downloadSize", "hasSections", "formatVersion",
				"targetViewerVersion", "orientation", "isRightBinding", "targetDimensions", "distributionState",
				"landscapePreviewVersion", "portraitPreviewVersion");

		private static final List<String> ARTICLE_FIELDS = Arrays.asList("id", "serverId", "serverVersion",
				"downloadSize", "uncompressedSize", "md5", "index", "section", "downloadPriority", "title",
				"description", "author", "kicker", "isAdvertisement", "hideFromToc");

		private static void setFolioField(FolioDescriptor folio, String name, String value) {
			if (value.isEmpty()) {
				return;
			}
			if (name.equals("id")) {
				folio.id = value;
			} else if (name.equals("productId")) {
				folio.productId = value;
			} else if (name.equals("issueId")) {
				folio.issueId = value;
			} else if (name.equals("magazineTitle")) {
				folio.magazineTitle = value;
			} else if (name.equals("folioNumber")) {
				folio.folioNumber = value;
			} else if (name.equals("description")) {
				folio.description = value;
			} else if (name.equals("issueTitle")) {
				folio.issueTitle = value;
			} else if (name.equals("subpath")) {
				folio.subpath = value;
			} else if (name.equals("filter")) {
				folio.filter = value;
			} else if (name.equals("date")) {
				folio.date = toDate(value);
			} else if (name.equals("coverDate")) {
				folio.coverDate = toDate(value);
			} else if (name.equals("lastUpdated")) {
				folio.lastUpdated = toDate(value);
			} else if (name.equals("isFree")) {
				folio.isFree = Boolean.valueOf(value);
			} else if (name.equals("serverVersion")) {
				folio.serverVersion = toInteger(value);
			} else if (name.equals("downloadSize")) {
				folio.downloadSize = toLong(value);
			} else if (name.equals("hasSections")) {
				folio.hasSections = Boolean.valueOf(value);
			} else if (name.equals("formatVersion")) {
				folio.formatVersion = Version.fromString(value);
			} else if (name.equals("targetViewerVersion")) {
				folio.targetViewerVersion = Version.fromString(value);
			} else if (name.equals("orientation")) {
				folio.orientation = SupportedOrientations.fromString(value);
			} else if (name.equals("isRightBinding")) {
				folio.isRightBinding = Boolean.valueOf(value);
			} else if (name.equals("targetDimensions")) {
				folio.targetDimensions = TargetDimension.fromString(value);
			} else if (name.equals("distributionState")) {
				folio.distributionState = DistributionState.fromString(value);
			} else if (name.equals("landscapePreviewVersion")) {
				folio.landscapePreviewVersion = toInteger(value);
			} else if (name.equals("portraitPreviewVersion")) {
				folio.portraitPreviewVersion = toInteger(value);
			}
		}

		private static void setArticleField(ArticleDescriptor article, String name, String value) {
			if (value.isEmpty()) {
				return;
			}
			if (name.equals("id")) {
				article.id = value;
			} else if (name.equals("serverId")) {
				article.serverId = value;
			} else if (name.equals("serverVersion")) {
				article.serverVersion = toInteger(value);
			} else if (name.equals("downloadSize")) {
				article.downloadSize = toLong(value);
			} else if (name.equals("uncompressedSize")) {
				article.uncompressedSize = toLong(value);
			} else if (name.equals("md5")) {
				article.md5 = value;
			} else if (name.equals("index")) {
				article.index = toInteger(value);
			} else if (name.equals("section")) {
				article.section = value;
			} else if (name.equals("downloadPriority")) {
				article.downloadPriority = DownloadPriority.fromString(value);
			} else if (name.equals("title")) {
				article.title = value;
			} else if (name.equals("description")) {
				article.description = value;
			} else if (name.equals("author")) {
				article.author = value;
			} else if (name.equals("kicker")) {
				article.kicker = value;
			} else if (name.equals("isAdvertisement")) {
				article.isAdvertisement = Boolean.valueOf(value);
			} else if (name.equals("hideFromToc")) {
				article.hideFromToc = Boolean.valueOf(value);
			}
		}

		private static Integer toInteger(String value) {
			try {
				return Integer.valueOf(value);
			} catch (NumberFormatException e) {
				DpsLog.w(DpsLogCategory.DISTRIBUTION, "Not a number: %s", value);
				return null;
			}
		}

		private static Long toLong(String value) {
			try {
				return Long.valueOf(value);
			} catch (NumberFormatException e) {
				DpsLog.w(DpsLogCategory.DISTRIBUTION, "Not a number: %s", value);
				return null;
			}
		}

		private static Date toDate(String value) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(value);
			} catch (ParseException e) {
				DpsLog.w(DpsLogCategory.DISTRIBUTION, "Not a date: %s", value);
				return null;
			}
		}
	}
}
