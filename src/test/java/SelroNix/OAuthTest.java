/*
 * Drives OAuthHelper.requestToken against a local PaylocityStandIn server started once for the
 * class. Each test builds an OAuthRequest, picks a flow through its setters and options, calls
 * requestToken, then checks the fields filled on the request and the raw text the server last
 * received. The third argument decides where response parameters go: kept in getParams when true,
 * written to the logger when false. Failures surface as OAuthCheckedException, and the request
 * keeps the error code the server sent.
 */
package SelroNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PaylocityStandIn;

class OAuthTest {
	static PaylocityStandIn standIn;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server take any free port; base carries that port into every URL the
		// tests build.
		standIn = PaylocityStandIn.start(0);
		base = "http://localhost:" + standIn.port() + "/";
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	/**
	 * Builds an OAuth 2.0 client-credentials request for the token endpoint with the demo client
	 * id and the given secret; tests adjust it before calling requestToken.
	 */
	static OAuthRequest clientCredentials(String secret) {
		OAuthRequest req = new OAuthRequest();
		req.setVersion("2.0");
		req.setUseClientCredentials(true);
		req.setConsumerKey("demo-client");
		req.setConsumerSecret(secret);
		req.setAccessTokenUrl(base + "IdentityServer/connect/token");
		req.setScope("WebLinkAPI");
		return req;
	}

	@Test
	void clientCredentialsSilently() throws Exception {
		OAuthRequest req = clientCredentials("demo-secret");
		OAuthHelper.requestToken(req, null, true);
		assertNotNull(req.getToken());
		assertEquals(3600, req.getExpiresIn());
		assertEquals("Bearer", req.getParams().get("token_type"));
		assertEquals("WebLinkAPI", req.getParams().get("scope"));
		// The token itself goes to getToken, so access_token is not repeated among the kept
		// parameters.
		assertFalse(req.getParams().containsKey("access_token"));
		assertTrue(standIn.lastRequest().contains("client_secret=demo-secret"));
	}

	@Test
	void clientCredentialsWithALogger() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OAuthRequest req = clientCredentials("demo-secret");
		// Passing false sends each parameter to the logger as a "param:name: value" line instead,
		// which is why getParams stays empty.
		OAuthHelper.requestToken(req, new RequestLogger(new PrintStream(out, true, "UTF-8")), false);
		String log = out.toString("UTF-8");
		assertTrue(log.contains("token: " + req.getToken() + System.lineSeparator()), log);
		assertTrue(log.contains("param:token_type: Bearer"), log);
		assertTrue(log.contains("param:expires_in: 3600"), log);
		assertFalse(log.contains("access_token"), log);
		assertTrue(req.getParams().isEmpty());
	}

	@Test
	void wrongSecretFails() {
		OAuthRequest req = clientCredentials("wrong");
		OAuthCheckedException e = assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(req, null, true));
		// The message puts the server's error code and description after a fixed prefix, and the
		// code also stays on the request.
		assertTrue(e.getMessage().startsWith("Failed to retrieve OAuth token information. invalid_client: "), e.getMessage());
		assertEquals("invalid_client", req.getErrorCode());
		assertNull(req.getToken());
	}

	@Test
	void optionsChooseHowTheClientIsSent() throws Exception {
		OAuthRequest basic = clientCredentials("demo-secret");
		basic.setOptions("useBasicAuthToGetToken");
		OAuthHelper.requestToken(basic, null, true);
		// The server records the request line followed by the authorization value on the next
		// line, so "\nBasic " shows the client was sent as a Basic header.
		assertTrue(standIn.lastRequest().contains("\nBasic "));

		OAuthRequest hashed = clientCredentials("demo-secret");
		hashed.setOptions("shouldEncryptSecret,sendAuthViaPostData,useBasicAuthToGetToken");
		OAuthHelper.requestToken(hashed, null, true);
		assertNotNull(hashed.getToken());
		// With shouldEncryptSecret and sendAuthViaPostData the body carries client_secret with
		// this fixed value in place of the plain secret, and a token is still issued.
		assertTrue(standIn.lastRequest().contains("client_secret=cd5178c59ddd08fb8fbe96ba897a8181596dd475e92f99bf08cde9afc1022892"), standIn.lastRequest());

		OAuthRequest none = clientCredentials("demo-secret");
		none.setOptions("useBasicAuthToGetToken,notIncludeCredentials");
		// With notIncludeCredentials on top of the Basic option the server answers invalid_client,
		// as no accepted client credentials reach it.
		assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(none, null, true));
		assertEquals("invalid_client", none.getErrorCode());
	}

	@Test
	void passwordThenRefreshToken() throws Exception {
		OAuthRequest req = clientCredentials("demo-secret");
		req.setUseClientCredentials(false);
		req.setUsePasswordCredentials(true);
		req.setUser("payroll.admin");
		req.setPassword("Payroll#2026");
		OAuthHelper.requestToken(req, null, true);
		String refresh = req.getRefreshToken();
		assertNotNull(refresh);

		OAuthRequest again = clientCredentials("demo-secret");
		again.setUseClientCredentials(false);
		again.setRefreshToken(refresh);
		OAuthHelper.requestToken(again, null, true);
		assertNotNull(again.getToken());
		// Each refresh returns a new refresh token and the old one stops working, which the reused
		// request shows with invalid_grant.
		assertNotEquals(refresh, again.getRefreshToken());
		OAuthRequest reused = clientCredentials("demo-secret");
		reused.setUseClientCredentials(false);
		reused.setRefreshToken(refresh);
		assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(reused, null, true));
		assertEquals("invalid_grant", reused.getErrorCode());

		OAuthRequest wrong = clientCredentials("demo-secret");
		wrong.setUseClientCredentials(false);
		wrong.setUsePasswordCredentials(true);
		wrong.setUser("payroll.admin");
		wrong.setPassword("wrong");
		assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(wrong, null, true));
	}

	@Test
	void certificateAssertion() throws Exception {
		// With no secret, the client authenticates with a client_assertion made from the
		// certificate file, and the request afterwards reports the PFXBLOB store type.
		OAuthRequest req = clientCredentials(null);
		req.setCertificate(Paths.get(getClass().getResource("/client.p12").toURI()).toString());
		req.setCertificatePassword("changeit");
		OAuthHelper.requestToken(req, null, true);
		assertNotNull(req.getToken());
		assertEquals(OAuthRequest.CertificateStoreType.PFXBLOB, req.getCertificateStoreType());
		assertTrue(standIn.lastRequest().contains("client_assertion="));

		OAuthRequest other = clientCredentials(null);
		other.setConsumerKey("someone-else");
		other.setCertificate(req.getCertificate());
		other.setCertificatePassword("changeit");
		// The same certificate under another client id is refused.
		assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(other, null, true));
	}

	@Test
	void version1RequestAndAccessTokens() throws Exception {
		// With no version set and no grant flag, requestToken runs the OAuth 1.0 flow: without a
		// verifier it fetches a request token and token secret from the request-token URL.
		OAuthRequest req = new OAuthRequest();
		req.setConsumerKey("demo-consumer");
		req.setConsumerSecret("consumer-secret");
		req.setRequestTokenUrl(base + "oauth1/request_token");
		req.setAccessTokenUrl(base + "oauth1/access_token");
		req.setRealm("Photos");
		OAuthHelper.requestToken(req, null, true);
		String requestToken = req.getToken();
		assertNotNull(requestToken);
		assertNotNull(req.getTokenSecret());
		// The OAuth header lists realm first, then oauth_consumer_key, and carries an
		// oauth_signature.
		assertTrue(standIn.lastRequest().startsWith("POST /oauth1/request_token\nOAuth realm=\"Photos\", oauth_consumer_key=\"demo-consumer\""));
		assertTrue(standIn.lastRequest().contains("oauth_signature=\""));

		req.setVerifier("verifier-1");
		// Once a verifier is set, the same call trades the request token at the access-token URL
		// for a different token.
		OAuthHelper.requestToken(req, null, true);
		assertNotEquals(requestToken, req.getToken());
		assertTrue(standIn.lastRequest().startsWith("POST /oauth1/access_token"));

		req.setConsumerKey("unknown");
		assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(req, null, true));
		// For an OAuth 1.0 rejection the error code is the HTTP status as text, here 401.
		assertEquals("401", req.getErrorCode());
	}

	@Test
	void version1SignatureFollowsRfc5849() throws Exception {
		List<String[]> params = new ArrayList<String[]>();
		for (String[] p : new String[][] { { "oauth_consumer_key", "9dagj38o78pch4q4" }, { "oauth_token", "kkg2d1bg8f75shh5" },
				{ "oauth_signature_method", "HMAC-SHA1" }, { "oauth_timestamp", "137131201" }, { "oauth_nonce", "7d8f3e4a" },
				{ "c2", "" }, { "a3", "2 q" } }) params.add(p);
		// Worked: query values are decoded once and re-encoded, so b5's "%3D%253D" stays
		// "%3D%253D" and becomes "%253D%25253D" in the base string; pairs sort by encoded name
		// then value, so "a3=2 q" precedes "a3=a", and "c%40" precedes "c2" because '%' sorts
		// before '2'.
		assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D%253D%25253D%26c%2540%3D%26c2%3D%26"
				+ "oauth_consumer_key%3D9dagj38o78pch4q4%26oauth_nonce%3D7d8f3e4a%26oauth_signature_method%3DHMAC-SHA1%26"
				+ "oauth_timestamp%3D137131201%26oauth_token%3Dkkg2d1bg8f75shh5",
				OAuthRequestParams.signatureBase("POST", "http://example.com/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b", params));

		List<String[]> initiate = new ArrayList<String[]>();
		for (String[] p : new String[][] { { "oauth_consumer_key", "dpf43f3p2l4k3l03" }, { "oauth_signature_method", "HMAC-SHA1" },
				{ "oauth_timestamp", "137131200" }, { "oauth_nonce", "wIjqoS" }, { "oauth_callback", "http://printer.example.com/ready" } }) initiate.add(p);
		String base = OAuthRequestParams.signatureBase("POST", "https://photos.example.net:443/initiate", initiate);
		// PLAINTEXT returns the consumer secret and token secret joined by '&', with no hashing.
		assertEquals("74KNZJeDHnMBp0EMJ9ZHt/XKycU=", OAuthRequestParams.sign(base, "kd24iq12o263ja94", null, "HMAC-SHA1"));
		assertEquals("kd24iq12o263ja94&secret", OAuthRequestParams.sign(base, "kd24iq12o263ja94", "secret", "PLAINTEXT"));
	}

	@Test
	void proxySettingsReachTheHttpClient() throws Exception {
		OAuthRequest req = clientCredentials("demo-secret");
		// The .invalid host cannot be resolved, so a token comes back only if the request travels
		// through the local server given as proxy.
		req.setAccessTokenUrl("http://token.example.invalid/IdentityServer/connect/token");
		req.setProxyServer("localhost");
		req.setProxyPort(String.valueOf(standIn.port()));
		OAuthHelper.requestToken(req, null, true);
		assertNotNull(req.getToken());
	}

	@Test
	void unreachableEndpointFails() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		OAuthRequest req = clientCredentials("demo-secret");
		req.setAccessTokenUrl("http://localhost:" + port + "/IdentityServer/connect/token");
		OAuthCheckedException e = assertThrows(OAuthCheckedException.class, () -> OAuthHelper.requestToken(req, null, true));
		// A transport failure puts the exception's simple class name into the message and keeps
		// the exception as the cause.
		assertTrue(e.getMessage().startsWith("Failed to retrieve OAuth token information. ConnectException"), e.getMessage());
		assertNotNull(e.getCause());
	}

	@Test
	void errorMessageRules() {
		// The message is the prefix, then "code: description" when both are given, then " (more
		// details at x)" when details are non-empty; a lone code or description stands alone, and
		// when code and description are empty the inner exception's class name and message are
		// used.
		assertEquals("Failed to retrieve OAuth token information. invalid_request: bad (more details at x)", message(null, "invalid_request", "bad", "x"));
		assertEquals("Failed to retrieve OAuth token information. bad", message(null, null, "bad", ""));
		assertEquals("Failed to retrieve OAuth token information. code", message(new RuntimeException("ignored"), "code", null, null));
		assertEquals("Failed to retrieve OAuth token information. IllegalStateException: down", message(new IllegalStateException("down"), "", "", ""));
		assertEquals("Failed to retrieve OAuth token information.", message(null, null, null, null));
	}

	/**
	 * throwOAuthError always throws; the code is always OAuthException and the cause is exactly
	 * the inner exception, null included.
	 */
	static String message(Exception inner, String code, String description, String details) {
		OAuthCheckedException e = assertThrows(OAuthCheckedException.class, () -> OAuthHelper.throwOAuthError(inner, code, description, details));
		assertEquals("OAuthException", e.getCode());
		assertSame(inner, e.getCause());
		return e.getMessage();
	}
}
