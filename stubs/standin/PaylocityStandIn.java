/*
 * A stand-in for the Paylocity web API and its token endpoint, for tests and tries on this
 * machine: one small HTTP server on loopback, with its data loaded from seed.json beside it.
 * It is a plain sign-in stand-in, not the real identity service: it knows the clients, users,
 * refresh tokens and OAuth 1.0 consumers of its data and issues random tokens. The API paths
 * under api/v2/companies/{companyid}/ answer from the stored data, and PUT, POST, PATCH and
 * DELETE change it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaylocityStandIn {
	private static final String TOKEN_PATH = "/IdentityServer/connect/token";
	private static final String API_PATH = "/api/v2/companies/";

	/** Employee sub-paths stored in the employee object: the field, and the key of its items. */
	private static final Map<String, String[]> EMPLOYEE_FIELDS = new HashMap<String, String[]>();
	/** Employee sub-resources stored beside the employee: the item fields the path segments match. */
	private static final Map<String, String[]> RESOURCE_KEYS = new HashMap<String, String[]>();
	static {
		EMPLOYEE_FIELDS.put("additionalrates", new String[] { "additionalRate", "rateCode" });
		EMPLOYEE_FIELDS.put("emergencycontacts", new String[] { "emergencyContacts", "firstName", "lastName" });
		EMPLOYEE_FIELDS.put("benefitsetup", new String[] { "benefitSetup" });
		EMPLOYEE_FIELDS.put("primarystatetax", new String[] { "primaryStateTax" });
		EMPLOYEE_FIELDS.put("nonprimarystatetax", new String[] { "nonPrimaryStateTax" });
		RESOURCE_KEYS.put("earnings", new String[] { "earningCode", "startDate" });
		RESOURCE_KEYS.put("localtaxes", new String[] { "taxCode" });
		RESOURCE_KEYS.put("paystatement/summary", new String[] { "year", "checkDate" });
		RESOURCE_KEYS.put("paystatement/details", new String[] { "year", "checkDate" });
		RESOURCE_KEYS.put("directdeposit", new String[0]);
		RESOURCE_KEYS.put("sensitivedata", new String[0]);
	}

	private final HttpServer server;
	private final JSONObject data;
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	private String lastRequest;

	private PaylocityStandIn(int port) throws IOException {
		try (InputStream in = PaylocityStandIn.class.getResourceAsStream("seed.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (Object token : data.getJSONArray("refreshTokens")) refreshTokens.add((String) token);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the stand-in on loopback; port 0 takes a free port. */
	public static PaylocityStandIn start(int port) throws IOException {
		PaylocityStandIn standIn = new PaylocityStandIn(port);
		standIn.server.start();
		return standIn;
	}

	public static void main(String[] args) throws IOException {
		PaylocityStandIn standIn = start(Integer.parseInt(args[0]));
		System.out.println("Paylocity stand-in listening on http://localhost:" + standIn.port() + "/");
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** The method and path, the Authorization header and the body of the last request, a line each, for tests. */
	public synchronized String lastRequest() { return lastRequest; }

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String method = exchange.getRequestMethod();
			lastRequest = method + " " + path + "\n" + exchange.getRequestHeaders().getFirst("Authorization") + "\n" + body;
			if (path.equals(TOKEN_PATH) && method.equals("POST")) token(exchange, body);
			else if (path.startsWith("/oauth1/") && method.equals("POST")) oauth1(exchange);
			else if (path.startsWith(API_PATH)) api(exchange, method, path.substring(API_PATH.length()), body);
			else send(exchange, 404, error("not_found", "No such path: " + path));
		}
		catch (RuntimeException e) {
			send(exchange, 400, error("bad_request", String.valueOf(e.getMessage())));
		}
	}

	private void token(HttpExchange exchange, String body) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> form = parseForm(body, "&");
		String clientId = form.get("client_id"), secret = form.get("client_secret");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			clientId = pair.substring(0, pair.indexOf(':'));
			secret = pair.substring(pair.indexOf(':') + 1);
		}
		String assertion = form.get("client_assertion");
		// Only the client_credentials grant acts on clientKnown. The password and refresh_token
		// grants issue tokens even when the client's credentials fail, whereas OAuth 2.0 requires
		// a client that was issued credentials to authenticate on those grants too.
		boolean clientKnown = assertion != null ? assertionValid(assertion) : clientValid(clientId, secret);
		String grant = String.valueOf(form.get("grant_type"));
		JSONObject answer = new JSONObject();
		if (grant.equals("client_credentials")) {
			if (!clientKnown) {
				send(exchange, 400, error("invalid_client", "The client is not known or its credentials are wrong."));
				return;
			}
		}
		else if (grant.equals("password")) {
			if (!userValid(form.get("username"), form.get("password"))) {
				send(exchange, 400, error("invalid_grant", "The user name or password is wrong."));
				return;
			}
			answer.put("refresh_token", newRefreshToken());
		}
		else if (grant.equals("refresh_token")) {
			if (!refreshTokens.remove(String.valueOf(form.get("refresh_token")))) {
				send(exchange, 400, error("invalid_grant", "The refresh token is not known."));
				return;
			}
			answer.put("refresh_token", newRefreshToken());
		}
		else {
			send(exchange, 400, error("unsupported_grant_type", "The grant type " + grant + " is not supported."));
			return;
		}
		String token = randomText();
		accessTokens.add(token);
		answer.put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
		if (form.containsKey("scope")) answer.put("scope", form.get("scope"));
		send(exchange, 200, answer.toString());
	}

	private boolean clientValid(String clientId, String secret) {
		JSONObject client = find(data.getJSONArray("clients"), "id", clientId);
		if (client == null || secret == null) return false;
		String known = client.getString("secret");
		return secret.equals(known) || secret.equalsIgnoreCase(sha256Hex(known));
	}

	/** A client assertion: an RS256 JWT whose issuer is a known client, signed with its key. */
	private boolean assertionValid(String assertion) {
		try {
			String[] parts = assertion.split("\\.");
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
			JSONObject client = find(data.getJSONArray("clients"), "id", claims.getString("iss"));
			// Only iss, exp, aud and the RS256 signature are checked. The header's alg is never
			// read, and neither is the sub claim, which JWT client authentication requires to name
			// the client.
			if (client == null || claims.getLong("exp") < System.currentTimeMillis() / 1000
					|| !claims.getString("aud").endsWith(TOKEN_PATH)) return false;
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(client.getString("publicKey"))));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			return verifier.verify(Base64.getUrlDecoder().decode(parts[2]));
		}
		catch (Exception e) {
			return false;
		}
	}

	private boolean userValid(String username, String password) {
		JSONObject user = find(data.getJSONArray("users"), "username", username);
		return user != null && user.getString("password").equals(password);
	}

	/**
	 * Tokens are handed out once the consumer key is found in the seed data. The oauth_signature,
	 * timestamp and nonce in the header are never checked, whereas an OAuth 1.0 server must verify
	 * the signature before it issues tokens.
	 */
	private void oauth1(HttpExchange exchange) throws IOException {
		String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Map<String, String> oauth = parseForm(header.replaceFirst("^OAuth\\s+", "").replace("\"", ""), ",\\s*");
		if (find(data.getJSONArray("oauth1Consumers"), "key", oauth.get("oauth_consumer_key")) == null) {
			send(exchange, 401, "oauth_problem=consumer_key_unknown");
			return;
		}
		send(exchange, 200, "oauth_token=" + randomText() + "&oauth_token_secret=" + randomText());
	}

	private void api(HttpExchange exchange, String method, String path, String body) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!authorization.startsWith("Bearer ") || !accessTokens.contains(authorization.substring(7))) {
			send(exchange, 401, error("unauthorized", "A valid bearer token is required."));
			return;
		}
		List<String> segments = new ArrayList<String>();
		for (String s : path.split("/")) if (!s.isEmpty()) segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
		JSONObject company = segments.isEmpty() ? null : data.getJSONObject("companies").optJSONObject(segments.get(0));
		if (company == null || segments.size() < 2) {
			send(exchange, 404, error("not_found", "Unknown company."));
			return;
		}
		String area = segments.get(1).toLowerCase();
		if (area.equals("codes") || area.equals("customfields")) {
			Object found = segments.size() == 3 ? optIgnoreCase(company.getJSONObject(area.equals("codes") ? "codes" : "customFields"), segments.get(2)) : null;
			if (found == null || !method.equals("GET")) send(exchange, 404, error("not_found", "Unknown " + area + " resource."));
			else send(exchange, 200, found.toString());
			return;
		}
		if (!area.equals("employees")) {
			send(exchange, 404, error("not_found", "No such path."));
			return;
		}
		JSONObject employees = company.getJSONObject("employees");
		if (segments.size() == 2) {
			if (method.equals("POST")) {
				JSONObject employee = new JSONObject(body);
				String id = employee.optString("employeeId", "");
				if (id.isEmpty()) id = nextEmployeeId(employees);
				employees.put(id, employee.put("employeeId", id));
				send(exchange, 201, new JSONObject().put("employeeId", id).toString());
				return;
			}
			JSONArray list = new JSONArray();
			for (String id : new java.util.TreeSet<String>(employees.keySet())) {
				JSONObject status = employees.getJSONObject(id).optJSONObject("status");
				list.put(new JSONObject().put("employeeId", id)
						.put("statusCode", status == null ? JSONObject.NULL : status.opt("employeeStatus"))
						.put("statusTypeCode", status == null ? JSONObject.NULL : status.opt("statusType")));
			}
			send(exchange, 200, list.toString());
			return;
		}
		String id = segments.get(2);
		JSONObject employee = employees.optJSONObject(id);
		if (employee == null) {
			send(exchange, 404, error("not_found", "Unknown employee " + id + "."));
			return;
		}
		if (segments.size() == 3) {
			if (method.equals("PATCH")) merge(employee, new JSONObject(body));
			send(exchange, method.equals("PATCH") ? 204 : 200, method.equals("PATCH") ? "" : employee.toString());
			return;
		}
		String sub = segments.get(3).toLowerCase();
		String[] field = EMPLOYEE_FIELDS.get(sub);
		if (field != null) {
			if (method.equals("GET")) send(exchange, 200, String.valueOf(employee.opt(field[0])));
			else {
				store(employee, field[0], Arrays.copyOfRange(field, 1, field.length), new JSONObject(body));
				send(exchange, 200, "");
			}
			return;
		}
		int argsFrom = 4;
		if (sub.equals("paystatement") && segments.size() > 4) sub += "/" + segments.get(argsFrom++).toLowerCase();
		String[] keys = RESOURCE_KEYS.get(sub);
		if (keys == null) {
			send(exchange, 404, error("not_found", "No such employee resource: " + sub));
			return;
		}
		JSONObject resources = company.getJSONObject("employeeResources").optJSONObject(id);
		if (resources == null) company.getJSONObject("employeeResources").put(id, resources = new JSONObject());
		List<String> args = segments.subList(argsFrom, segments.size());
		if (method.equals("PUT") || method.equals("POST")) {
			store(resources, sub, keys, new JSONObject(body));
			send(exchange, 200, "");
			return;
		}
		Object stored = resources.opt(sub);
		if (stored instanceof JSONArray) {
			JSONArray items = (JSONArray) stored, selected = new JSONArray();
			for (int i = items.length() - 1; i >= 0; i--) {
				if (!matches(items.getJSONObject(i), keys, args)) continue;
				selected.put(items.get(i));
				if (method.equals("DELETE")) items.remove(i);
			}
			if (method.equals("DELETE") && selected.isEmpty()) send(exchange, 404, error("not_found", "Nothing to delete."));
			else send(exchange, 200, method.equals("DELETE") ? "" : reverse(selected).toString());
		}
		else if (stored != null && method.equals("GET")) send(exchange, 200, stored.toString());
		else send(exchange, 404, error("not_found", "No " + sub + " for employee " + id + "."));
	}

	/** Adds an item to the array field, replacing the one with the same keys; merges into an object field. */
	private static void store(JSONObject owner, String name, String[] keys, JSONObject item) {
		Object current = owner.opt(name);
		if (current instanceof JSONArray || (current == null && keys.length > 0)) {
			JSONArray items = current == null ? new JSONArray() : (JSONArray) current;
			owner.put(name, items);
			for (int i = 0; i < items.length(); i++) {
				List<String> values = new ArrayList<String>();
				for (String key : keys) values.add(item.optString(key, ""));
				if (matches(items.getJSONObject(i), keys, values)) {
					merge(items.getJSONObject(i), item);
					return;
				}
			}
			items.put(item);
		}
		else if (current instanceof JSONObject) merge((JSONObject) current, item);
		else owner.put(name, item);
	}

	/** Whether an item's key fields match the given values; a date-time matches its date. */
	private static boolean matches(JSONObject item, String[] keys, List<String> values) {
		for (int i = 0; i < values.size() && i < keys.length; i++) {
			String value = item.optString(keys[i], "");
			if (!value.equalsIgnoreCase(values.get(i)) && !value.startsWith(values.get(i) + "T")) return false;
		}
		return true;
	}

	private static void merge(JSONObject target, JSONObject changes) {
		for (String key : changes.keySet()) {
			Object value = changes.get(key);
			if (value instanceof JSONObject && target.optJSONObject(key) != null) merge(target.getJSONObject(key), (JSONObject) value);
			else target.put(key, value);
		}
	}

	private static JSONArray reverse(JSONArray items) {
		JSONArray reversed = new JSONArray();
		for (int i = items.length() - 1; i >= 0; i--) reversed.put(items.get(i));
		return reversed;
	}

	private static String nextEmployeeId(JSONObject employees) {
		int max = 0;
		for (String id : employees.keySet()) {
			try {
				max = Math.max(max, Integer.parseInt(id));
			}
			catch (NumberFormatException e) {
				// ids that are not numbers take no part in numbering
			}
		}
		return String.valueOf(max + 1);
	}

	private static Object optIgnoreCase(JSONObject object, String name) {
		for (String key : object.keySet()) if (key.equalsIgnoreCase(name)) return object.get(key);
		return null;
	}

	private static JSONObject find(JSONArray items, String field, String value) {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString(field).equals(value)) return items.getJSONObject(i);
		}
		return null;
	}

	private static Map<String, String> parseForm(String text, String separator) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private String newRefreshToken() {
		String token = randomText();
		refreshTokens.add(token);
		return token;
	}

	private String randomText() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String sha256Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String code, String description) {
		return new JSONObject().put("error", code).put("error_description", description).toString();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
