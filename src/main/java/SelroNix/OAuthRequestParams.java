/*
 * Builds, sends and reads back one OAuth token request. performRequest picks the flow by version.
 * The 1.0 flow signs the oauth_* values plus the addParam values into an Authorization header and
 * reads a form-encoded reply. The 2.0 flow posts a form with the grant and credentials and reads a
 * JSON reply. Both go through send, which applies the setProperty proxy values and the timeout,
 * and both pass non-2xx replies to fail. Setters and configure must run before performRequest;
 * results land in token, tokenSecret and the returned list.
 */
package SelroNix;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token client: sends one OAuth 1.0 or 2.0 token request over HTTP and keeps what comes
 * back, the token, its secret, the returned parameters, or the error.
 */
public class OAuthRequestParams
{
	/**
	 * Sent as client_assertion_type whenever a signature is set, marking client_assertion as a JWT
	 * bearer assertion.
	 */
	private static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	private final RequestLogger log;
	private String version, token, tokenSecret, consumerKey, consumerSecret;
	private String requestTokenUrl, authorizationUrl, accessTokenUrl;
	private String options, grantType, scope, resource, verifier, refreshToken;
	/**
	 * signature feeds client_assertion in the 2.0 flow; postData, when non-null, is sent verbatim
	 * in place of the encoded form in both flows.
	 */
	private String authorizationHeader, signature, postData;
	private String contentType = "application/x-www-form-urlencoded";
	/**
	 * Defaults to HMAC-SHA1; sign handles PLAINTEXT apart and signs every other value with
	 * HmacSHA1, while the value itself is still sent as oauth_signature_method.
	 */
	private String signatureMethod = "HMAC-SHA1";
	/**
	 * The form names for the client credentials in the 2.0 body; configure can rename them.
	 */
	private String clientIdName = "client_id";
	private String clientSecretName = "client_secret";
	private int timeout;
	private boolean useClientCredentials, usePasswordCredentials;
	/**
	 * Network values that send reads under the keys proxy_server, proxy_port, proxy_auto,
	 * proxy_user and proxy_password.
	 */
	private final Map<String, String> properties = new Hashtable<String, String>();
	/**
	 * Name/value pairs from addParam, in call order with duplicates kept; the 1.0 flow signs them
	 * and sends them as the body, and the 2.0 flow appends them after the standard fields.
	 */
	private final List<String[]> extraParams = new ArrayList<String[]>();
	/**
	 * Reply parameters as name/value pairs, appended by each request; nothing in this class clears
	 * the list, so a second request on one instance adds to the first one's pairs.
	 */
	private final List<String[]> returned = new ArrayList<String[]>();
	private String errorCode, errorDescription;

	public OAuthRequestParams(RequestLogger log) { this.log = log; }

	public void setVersion(String value) { version = value; }
	public void setToken(String value) { token = value; }
	public String getToken() { return token; }
	public void setTokenSecret(String value) { tokenSecret = value; }
	public String getTokenSecret() { return tokenSecret; }
	public void setConsumerKey(String value) { consumerKey = value; }
	public void setConsumerSecret(String value) { consumerSecret = value; }
	public void setRequestTokenUrl(String value) { requestTokenUrl = value; }
	public void setAuthorizationUrl(String value) { authorizationUrl = value; }
	public void setAccessTokenUrl(String value) { accessTokenUrl = value; }
	public void setOptions(String value) { options = value; }
	public void setGrantType(String value) { grantType = value; }
	public void setScope(String value) { scope = value; }
	public void setResource(String value) { resource = value; }
	public void setTimeout(int value) { timeout = value; }
	public void setVerifier(String value) { verifier = value; }
	public void setRefreshToken(String value) { refreshToken = value; }
	public void setAuthorizationHeader(String value) { authorizationHeader = value; }
	public void setSignature(String value) { signature = value; }
	public void setPostData(String value) { postData = value; }
	public void setContentType(String value) { contentType = value; }
	public void setUseClientCredentials(boolean value) { useClientCredentials = value; }
	public void setUsePasswordCredentials(boolean value) { usePasswordCredentials = value; }
	public String getErrorCode() { return errorCode; }
	public String getErrorDescription() { return errorDescription; }
	public int getParamCount() { return returned.size(); }
	public String getParamName(int i) { return returned.get(i)[0]; }
	public String getParamValue(int i) { return returned.get(i)[1]; }

	/**
	 * A network setting; a null value leaves the setting as it was.
	 */
	public void setProperty(String name, String value) {
		// Null is skipped, since Hashtable would throw on it; an empty string is stored, and for
		// proxy_server it counts as no proxy.
		if (value != null) properties.put(name, value);
	}

	/**
	 * Takes a "Name=Value" setting: SignatureMethod, ClientIdName or ClientSecretName. Null and
	 * empty settings are ignored.
	 */
	public void configure(String setting) throws OAuthCheckedException {
		if (StringUtil.isNullOrEmpty(setting)) return;
		// Splits at the first "=" and trims both parts: "ClientIdName = appid" sets clientIdName
		// to "appid", and text with no "=" is a name with an empty value.
		int eq = setting.indexOf('=');
		String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		String value = eq < 0 ? "" : setting.substring(eq + 1).trim();
		// Names match ignoring case, and any other name throws, so the accepted set is exactly the
		// three settings that OAuthRequest's getters produce.
		if (name.equalsIgnoreCase("SignatureMethod")) signatureMethod = value;
		else if (name.equalsIgnoreCase("ClientIdName")) clientIdName = value;
		else if (name.equalsIgnoreCase("ClientSecretName")) clientSecretName = value;
		else throw ExceptionFactory.create("OAuthException", "Unknown OAuth setting: " + name);
	}

	public void addParam(String name, String value) {
		extraParams.add(new String[] { name, value });
	}

	/**
	 * Sends the token request of this version. The params table is the request's own; its values
	 * were added with addParam.
	 */
	public void performRequest(String user, String password, String redirectUri, boolean encryptSecret,
			boolean useBasicAuth, boolean includeCredentials, String realm, Hashtable params, String nonce)
			throws OAuthCheckedException
	{
		// Only the exact string "1.0" selects OAuth 1.0; null or any other version goes to the 2.0
		// flow.
		if ("1.0".equals(version)) requestVersion1(redirectUri, realm, nonce);
		else requestVersion2(user, password, redirectUri, encryptSecret, useBasicAuth, includeCredentials);
	}

	private void requestVersion2(String user, String password, String redirectUri, boolean encryptSecret,
			boolean useBasicAuth, boolean includeCredentials) throws OAuthCheckedException
	{
		// The grant falls back in this order: an explicit grantType, then client_credentials, then
		// password, then refresh_token when neither flag is set.
		String grant = !StringUtil.isNullOrEmpty(grantType) ? grantType
				: useClientCredentials ? "client_credentials"
				: usePasswordCredentials ? "password" : "refresh_token";
		// With encryptSecret, the secret is sent as the lowercase hex SHA-256 of consumerSecret,
		// 64 characters, in place of the secret itself.
		String secret = encryptSecret && consumerSecret != null ? sha256Hex(consumerSecret) : consumerSecret;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		List<String[]> form = new ArrayList<String[]>();
		add(form, "grant_type", grant);
		// Basic auth replaces both the form credentials and any authorizationHeader that was set:
		// the header is "Basic " plus the Base64 of the key, a colon and the secret, with an unset
		// secret encoded as empty.
		if (includeCredentials && useBasicAuth) {
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(consumerKey + ":" + StringUtil.valueOrDefault(secret, "")).getBytes(StandardCharsets.UTF_8)));
		}
		else {
			if (includeCredentials) {
				add(form, clientIdName, consumerKey);
				add(form, clientSecretName, secret);
			}
			if (!StringUtil.isNullOrEmpty(authorizationHeader)) headers.put("Authorization", authorizationHeader);
		}
		add(form, "scope", scope);
		add(form, "resource", resource);
		add(form, "username", user);
		add(form, "password", password);
		// refresh_token is sent only for that grant, even when refreshToken is set for another
		// grant.
		if (grant.equals("refresh_token")) add(form, "refresh_token", refreshToken);
		add(form, "redirect_uri", redirectUri);
		if (!StringUtil.isNullOrEmpty(signature)) {
			add(form, "client_assertion_type", JWT_BEARER);
			add(form, "client_assertion", signature);
		}
		form.addAll(extraParams);

		// postData, when non-null, replaces the whole form, so none of the fields gathered above
		// are sent.
		HttpResponse<String> response = send(accessTokenUrl, headers, postData != null ? postData : encodeForm(form));
		// Any status outside 200-299 goes to fail: 204 passes because 204/100 is 2, while 401
		// fails.
		if (response.statusCode() / 100 != 2) fail(response);
		try {
			JSONObject json = new JSONObject(response.body());
			// Every top-level key is copied in key-set order; JSON null becomes Java null, and
			// objects, arrays and numbers become their toString text.
			for (String name : json.keySet()) {
				Object value = json.get(name);
				returned.add(new String[] { name, value == JSONObject.NULL ? null : value.toString() });
			}
			// token is overwritten with access_token, or with null when the reply has none.
			token = json.optString("access_token", null);
		}
		catch (JSONException e) {
			// A 2xx body that is not a JSON object, such as an empty one, is reported through
			// throwOAuthError.
			OAuthHelper.throwOAuthError(e, null, null, null);
		}
	}

	private void requestVersion1(String redirectUri, String realm, String nonce) throws OAuthCheckedException
	{
		// A set token means the access step: the request goes to accessTokenUrl without a
		// callback. With no token it is a request-token call to requestTokenUrl with
		// oauth_callback.
		boolean access = !StringUtil.isNullOrEmpty(token);
		String url = access ? accessTokenUrl : requestTokenUrl;
		List<String[]> oauth = new ArrayList<String[]>();
		add(oauth, "oauth_consumer_key", consumerKey);
		add(oauth, "oauth_token", token);
		add(oauth, "oauth_signature_method", signatureMethod);
		add(oauth, "oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// A caller's nonce wins; otherwise the nonce is 32 hex characters from 16 random bytes.
		// randomHex runs even when a nonce is given, because it is evaluated as an argument.
		add(oauth, "oauth_nonce", StringUtil.valueOrDefault(nonce, randomHex()));
		add(oauth, "oauth_version", "1.0");
		if (!access) add(oauth, "oauth_callback", redirectUri);
		add(oauth, "oauth_verifier", verifier);
		// The signed list is copied before oauth_signature is added, so the signature covers the
		// oauth values and the extra parameters, but not itself or the realm.
		List<String[]> signed = new ArrayList<String[]>(oauth);
		signed.addAll(extraParams);
		// The key uses tokenSecret, which is empty on the request-token call and is filled from
		// oauth_token_secret in that call's reply.
		add(oauth, "oauth_signature", sign(signatureBase("POST", url, signed), consumerSecret, tokenSecret, signatureMethod));

		StringBuilder header = new StringBuilder("OAuth ");
		if (!StringUtil.isNullOrEmpty(realm)) header.append("realm=\"").append(percentEncode(realm)).append("\", ");
		for (int i = 0; i < oauth.size(); i++) {
			if (i > 0) header.append(", ");
			header.append(percentEncode(oauth.get(i)[0])).append("=\"").append(percentEncode(oauth.get(i)[1])).append('"');
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Authorization", header.toString());

		HttpResponse<String> response = send(url, headers, postData != null ? postData : encodeForm(extraParams));
		if (response.statusCode() / 100 != 2) fail(response);
		// The reply is read as form-encoded pairs: "oauth_token=a&oauth_token_secret=b" sets token
		// to a and tokenSecret to b and records both pairs; a pair without "=" gets an empty
		// value.
		for (String pair : response.body().trim().split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = formDecode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : formDecode(pair.substring(eq + 1));
			returned.add(new String[] { name, value });
			if (name.equals("oauth_token")) token = value;
			else if (name.equals("oauth_token_secret")) tokenSecret = value;
		}
	}

	/**
	 * The signature base string of RFC 5849 section 3.4.1: the method, the base URI and the
	 * normalized parameters, those of the URL's query and the given ones.
	 */
	static String signatureBase(String method, String url, List<String[]> params) {
		URI uri = URI.create(url);
		String scheme = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		// The scheme and host are lowercased and default ports are dropped: https on 443 or http
		// on 80 gives no port, while port 8080 keeps ":8080"; an empty path becomes "/".
		boolean defaultPort = port < 0 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
		String path = StringUtil.isNullOrEmpty(uri.getRawPath()) ? "/" : uri.getRawPath();
		String baseUri = scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + path;

		List<String[]> pairs = new ArrayList<String[]>();
		// The URL's query parameters are decoded and then re-encoded together with the rest, so
		// they are signed although they travel only in the URL.
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				pairs.add(new String[] { formDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : formDecode(pair.substring(eq + 1)) });
			}
		}
		pairs.addAll(params);
		List<String> encoded = new ArrayList<String>();
		for (String[] p : pairs) encoded.add(percentEncode(p[0]) + " " + percentEncode(p[1]));
		// sorted by encoded name, then value: the space sorts before every encoded character
		encoded.sort(null);
		StringBuilder normalized = new StringBuilder();
		// The separator space becomes "=" only after sorting, and percentEncode turns real spaces
		// into %20, so no other space exists: ["b 2", "a 1"] gives "a=1&b=2".
		for (String p : encoded) normalized.append(normalized.length() > 0 ? "&" : "").append(p.replace(' ', '='));
		// The normalized string is encoded a second time as a whole, so "a=1&b=2" appears as
		// "a%3D1%26b%3D2".
		return method.toUpperCase() + "&" + percentEncode(baseUri) + "&" + percentEncode(normalized.toString());
	}

	/**
	 * The signature of a base string, RFC 5849 sections 3.4.2 and 3.4.4.
	 */
	static String sign(String base, String consumerSecret, String tokenSecret, String method) throws OAuthCheckedException {
		// Both secrets are encoded and joined by "&", an unset one counting as empty: a consumer
		// secret cs with no token secret gives the key "cs&".
		String key = percentEncode(StringUtil.valueOrDefault(consumerSecret, "")) + "&"
				+ percentEncode(StringUtil.valueOrDefault(tokenSecret, ""));
		// PLAINTEXT returns the key itself as the signature, and the base string goes unused.
		if (method.equalsIgnoreCase("PLAINTEXT")) return key;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e) {
			throw ExceptionFactory.create("OAuthException", "Cannot sign the request: " + StringUtil.describe(e), e);
		}
	}

	private HttpResponse<String> send(String url, Map<String, String> headers, String body) throws OAuthCheckedException
	{
		try {
			HttpClient.Builder builder = HttpClient.newBuilder();
			// An explicit proxy_server wins over proxy_auto; the port comes from proxy_port, with
			// 80 passed to parseInt as the fallback.
			String proxyServer = properties.get("proxy_server");
			if (!StringUtil.isNullOrEmpty(proxyServer)) {
				int port = StringUtil.parseInt(properties.get("proxy_port"), 80);
				builder.proxy(ProxySelector.of(new InetSocketAddress(proxyServer, port)));
			}
			else if ("true".equalsIgnoreCase(properties.get("proxy_auto"))) builder.proxy(ProxySelector.getDefault());
			final String proxyUser = properties.get("proxy_user");
			if (!StringUtil.isNullOrEmpty(proxyUser)) {
				final String proxyPassword = StringUtil.valueOrDefault(properties.get("proxy_password"), "");
				builder.authenticator(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						// Credentials are given only to proxy challenges; a server's own challenge
						// gets null.
						if (getRequestorType() != RequestorType.PROXY) return null;
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				});
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
					.POST(HttpRequest.BodyPublishers.ofString(body))
					.header("Content-Type", contentType);
			// One timeout value in seconds covers both connecting and the whole request; 0 or less
			// sets neither and leaves the client defaults.
			if (timeout > 0) {
				builder.connectTimeout(Duration.ofSeconds(timeout));
				request.timeout(Duration.ofSeconds(timeout));
			}
			for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
			if (log != null) log.record("url", url);
			return builder.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
		catch (IOException | IllegalArgumentException e) {
			OAuthHelper.throwOAuthError(e, null, null, null);
		}
		catch (InterruptedException e) {
			// The interrupt flag is restored before the error is reported, so callers up the stack
			// still see the interruption.
			Thread.currentThread().interrupt();
			OAuthHelper.throwOAuthError(e, null, null, null);
		}
		return null;
	}

	/**
	 * An error answer: a JSON one gives its error, error_description and error_uri; another gives
	 * the HTTP status and the body.
	 */
	private void fail(HttpResponse<String> response) throws OAuthCheckedException
	{
		String uri = null;
		try {
			// A JSON error reply fills errorCode and errorDescription, with missing keys giving
			// null; these fields stay set for the getters after the exception.
			JSONObject json = new JSONObject(response.body());
			errorCode = json.optString("error", null);
			errorDescription = json.optString("error_description", null);
			uri = json.optString("error_uri", null);
		}
		catch (JSONException e) {
			// A body that is not JSON, such as an HTML error page, gives the status as the code,
			// for example "500", and the raw body as the description.
			errorCode = String.valueOf(response.statusCode());
			errorDescription = response.body();
		}
		OAuthHelper.throwOAuthError(null, errorCode, errorDescription, uri);
	}

	/**
	 * Empty values are skipped, so unset fields never appear as "name=" in a form or in the signed
	 * list.
	 */
	private static void add(List<String[]> list, String name, String value) {
		if (!StringUtil.isNullOrEmpty(value)) list.add(new String[] { name, value });
	}

	private static String encodeForm(List<String[]> form) {
		StringBuilder sb = new StringBuilder();
		for (String[] p : form) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(StringUtil.valueOrDefault(p[1], ""), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static String formDecode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * RFC 3986 percent-encoding: every octet but ALPHA, DIGIT, "-", ".", "_" and "~".
	 */
	static String percentEncode(String s) {
		// URLEncoder output is adjusted to the stricter set: "a b*~" becomes "a+b*%7E" and then
		// "a%20b%2A~".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String sha256Hex(String s) throws OAuthCheckedException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (Exception e) {
			throw ExceptionFactory.create("OAuthException", "Cannot hash the secret: " + StringUtil.describe(e), e);
		}
	}

	private static String randomHex() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
