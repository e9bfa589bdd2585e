/*
 * Makes the signed JWT client assertion for an OAuth token request. The PKCS#12 bytes come either
 * from a file path or from a Base64 blob held in the request. sign opens the store with the
 * request's password and takes the first private key it finds. It then builds the header and
 * claims, and signs them with SHA256withRSA. Every failure is reported as an OAuthCheckedException
 * created through ExceptionFactory.
 */
package SelroNix;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Builds the client assertion of a token request: a JWT signed RS256 with the private key of the
 * request's PKCS#12 certificate.
 */
class SignatureBuilder {
	/**
	 * Sets exp at iat plus 300 seconds, so each assertion is valid for five minutes.
	 */
	private static final long LIFETIME_SECONDS = 300;

	/**
	 * The certificate as the request gives it: a path, or with store type PFXBLOB the Base64 blob.
	 * Null when the request has no certificate.
	 */
	public static String build(OAuthRequest req) throws OAuthCheckedException {
		if (StringUtil.isNullOrEmpty(req.getCertificate())) return null;
		if (req.getCertificateStoreType() == OAuthRequest.CertificateStoreType.PFXBLOB) {
			return build(req, req.getCertificate());
		}
		try {
			// For any other store type, the certificate string is read as a file path.
			return sign(req, Files.readAllBytes(Paths.get(req.getCertificate())));
		}
		catch (java.io.IOException e) {
			throw ExceptionFactory.create("OAuthException", "Cannot read the certificate " + req.getCertificate() + ": " + StringUtil.describe(e), e);
		}
	}

	public static String build(OAuthRequest req, String pfxBlob) throws OAuthCheckedException {
		if (StringUtil.isNullOrEmpty(pfxBlob)) return null;
		// The MIME decoder skips line breaks, so a blob wrapped over several lines still decodes.
		return sign(req, Base64.getMimeDecoder().decode(pfxBlob));
	}

	private static String sign(OAuthRequest req, byte[] pkcs12) throws OAuthCheckedException {
		try {
			// A missing or empty password opens the store with an empty password.
			char[] password = StringUtil.valueOrDefault(req.getCertificatePassword(), "").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(pkcs12), password);
			PrivateKey privateKey = null;
			// The first alias that holds a private key is used; entries that hold only
			// certificates are passed over.
			for (String alias : Collections.list(store.aliases())) {
				Key key = store.getKey(alias, password);
				if (key instanceof PrivateKey) {
					privateKey = (PrivateKey) key;
					break;
				}
			}
			if (privateKey == null) throw ExceptionFactory.create("OAuthException", "The certificate holds no private key.");

			// Claim times are whole seconds since the epoch, as JWT requires.
			long now = System.currentTimeMillis() / 1000;
			// iss and sub are both the consumer key and aud is the token URL; jti is random, so no
			// two assertions share an id.
			JSONObject claims = new JSONObject()
					.put("iss", req.getConsumerKey())
					.put("sub", req.getConsumerKey())
					.put("aud", req.getAccessTokenUrl())
					.put("iat", now)
					.put("exp", now + LIFETIME_SECONDS)
					.put("jti", UUID.randomUUID().toString());
			// The signing input is the unpadded base64url header and claims joined by a dot.
			// US-ASCII is enough for it, because base64url only produces ASCII characters.
			String content = base64Url(new JSONObject().put("alg", "RS256").put("typ", "JWT").toString())
					+ "." + base64Url(claims.toString());
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(privateKey);
			signer.update(content.getBytes(StandardCharsets.US_ASCII));
			return content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
		}
		catch (OAuthCheckedException e) {
			// Errors already raised here are passed on as they are, so they are not wrapped a
			// second time by the catch below.
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as a store that cannot be read with this password, is
			// wrapped with its class and message.
			throw ExceptionFactory.create("OAuthException", "Cannot sign the client assertion: " + StringUtil.describe(e), e);
		}
	}

	private static String base64Url(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
