/*
 * Holds one token request's inputs and results as plain fields behind accessors, with no checks or
 * side effects. The signature method and the client id and secret parameter names come out of
 * their getters as "Name=Value" settings, or null when unset, which is the form
 * OAuthRequestParams.configure parses. Network, firewall and certificate values are kept as raw
 * strings, ports included. Result fields start empty, with the expiry at -1, until their setters
 * are called.
 */
package SelroNix;

import java.util.Hashtable;

/**
 * The values of one OAuth token request, and what the request returns: the token, its secret,
 * the expiry, the error and the returned parameters.
 */
public class OAuthRequest {
	/**
	 * How the certificate is given: PFXFILE, a path of a PKCS#12 file; PFXBLOB, the file's bytes
	 * in Base64.
	 */
	public enum CertificateStoreType { PFXFILE, PFXBLOB }

	/**
	 * The logger for this request; this class only stores it and returns it.
	 */
	private RequestLogger context;
	/**
	 * Free-form version text; in OAuthRequestParams, exactly "1.0" selects OAuth 1.0, and every
	 * other value, null included, selects 2.0.
	 */
	private String version;
	private String token;
	private String tokenSecret;
	private String consumerKey;
	private String consumerSecret;
	private String requestTokenUrl;
	private String authorizationUrl;
	private String accessTokenUrl;
	private String accessTokenUrlOverride;
	private String requestTokenUrlOverride;
	private String options;
	private String grantType;
	private String scope;
	private String resource;
	private int timeout;
	private String verifier;
	/**
	 * Kept raw; getSignatureMethod wraps it, so an empty string reads back as null, the same as an
	 * unset value.
	 */
	private String signatureMethod;
	private String clientIdName;
	private String clientSecretName;
	/**
	 * Both flags default to false, so neither credential flow is selected until a setter turns it
	 * on.
	 */
	private boolean useClientCredentials;
	private boolean usePasswordCredentials;
	private String user;
	private String password;
	private String redirectUri;
	private String realm;
	private String nonce;
	private String refreshToken;
	private String authorizationHeader;
	private String postData;
	/**
	 * A path or Base64 text, depending on certificateStoreType; nothing here checks that the two
	 * agree.
	 */
	private String certificate;
	private String certificatePassword;
	/**
	 * Defaults to PFXFILE, so a certificate set without a store type is described as a file path.
	 */
	private CertificateStoreType certificateStoreType = CertificateStoreType.PFXFILE;
	private String sslCert;
	/**
	 * Firewall and proxy values, ports and proxyAuto included, stay strings; nothing here parses
	 * them or checks their range.
	 */
	private String firewallServer, firewallType, firewallUser, firewallPassword, firewallPort;
	private String proxyAuto, proxyAuthScheme, proxySslType, proxyServer, proxyUser, proxyPassword, proxyPort;
	private String recordToFile;
	private String errorCode;
	private String errorDescription;
	/**
	 * Stays -1 until setExpiresIn stores a value.
	 */
	private int expiresIn = -1;
	/**
	 * Hashtable throws NullPointerException on a null key or value, so a parameter cannot be
	 * stored as null here; the field is final, and getParams hands out this same instance, so
	 * every holder sees the changes.
	 */
	private final Hashtable<String, String> params = new Hashtable<String, String>();

	public RequestLogger getContext() { return context; }
	public void setContext(RequestLogger value) { context = value; }
	public String getVersion() { return version; }
	public void setVersion(String value) { version = value; }
	public String getToken() { return token; }
	public void setToken(String value) { token = value; }
	public String getTokenSecret() { return tokenSecret; }
	public void setTokenSecret(String value) { tokenSecret = value; }
	public String getConsumerKey() { return consumerKey; }
	public void setConsumerKey(String value) { consumerKey = value; }
	public String getConsumerSecret() { return consumerSecret; }
	public void setConsumerSecret(String value) { consumerSecret = value; }
	public String getRequestTokenUrl() { return requestTokenUrl; }
	public void setRequestTokenUrl(String value) { requestTokenUrl = value; }
	public String getAuthorizationUrl() { return authorizationUrl; }
	public String getAccessTokenUrl() { return accessTokenUrl; }
	public void setAccessTokenUrl(String value) { accessTokenUrl = value; }
	public String getAccessTokenUrlOverride() { return accessTokenUrlOverride; }
	public String getRequestTokenUrlOverride() { return requestTokenUrlOverride; }
	public String getOptions() { return options; }
	public void setOptions(String value) { options = value; }
	public String getGrantType() { return grantType; }
	public void setGrantType(String value) { grantType = value; }
	public String getScope() { return scope; }
	public void setScope(String value) { scope = value; }
	public String getResource() { return resource; }
	public int getTimeout() { return timeout; }
	public String getVerifier() { return verifier; }
	public void setVerifier(String value) { verifier = value; }

	/**
	 * "SignatureMethod=" and the method, or null when none is set.
	 */
	public String getSignatureMethod() { return setting("SignatureMethod", signatureMethod); }
	/**
	 * Stores the raw method; an empty value makes the getter return null, the same as never
	 * setting it.
	 */
	public void setSignatureMethod(String value) { signatureMethod = value; }
	/**
	 * Uses the same "Name=Value" form: a name of appid gives "ClientIdName=appid", and an unset or
	 * empty name gives null.
	 */
	public String getClientIdName() { return setting("ClientIdName", clientIdName); }
	public String getClientSecretName() { return setting("ClientSecretName", clientSecretName); }

	public boolean useClientCredentials() { return useClientCredentials; }
	public void setUseClientCredentials(boolean value) { useClientCredentials = value; }
	public boolean usePasswordCredentials() { return usePasswordCredentials; }
	public void setUsePasswordCredentials(boolean value) { usePasswordCredentials = value; }
	public String getUser() { return user; }
	public void setUser(String value) { user = value; }
	public String getPassword() { return password; }
	public void setPassword(String value) { password = value; }
	public String getRedirectUri() { return redirectUri; }
	public String getRealm() { return realm; }
	public void setRealm(String value) { realm = value; }
	public String getNonce() { return nonce; }
	public void setNonce(String value) { nonce = value; }
	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String value) { refreshToken = value; }
	/**
	 * True only for a non-empty header; when it is false, getAuthorizationHeader may still return
	 * an empty string rather than null.
	 */
	public boolean hasAuthorizationHeader() { return !StringUtil.isNullOrEmpty(authorizationHeader); }
	public String getAuthorizationHeader() { return authorizationHeader; }
	public String getPostData() { return postData; }
	public String getCertificate() { return certificate; }
	public void setCertificate(String value) { certificate = value; }
	public String getCertificatePassword() { return certificatePassword; }
	public void setCertificatePassword(String value) { certificatePassword = value; }
	public CertificateStoreType getCertificateStoreType() { return certificateStoreType; }
	public void setCertificateStoreType(CertificateStoreType value) { certificateStoreType = value; }

	public String getSslCert() { return sslCert; }
	public String getFirewallServer() { return firewallServer; }
	public String getFirewallType() { return firewallType; }
	public String getFirewallUser() { return firewallUser; }
	public String getFirewallPassword() { return firewallPassword; }
	public String getFirewallPort() { return firewallPort; }
	public String getProxyAuto() { return proxyAuto; }
	public String getProxyAuthScheme() { return proxyAuthScheme; }
	public String getProxySslType() { return proxySslType; }
	public String getProxyServer() { return proxyServer; }
	public void setProxyServer(String value) { proxyServer = value; }
	public String getProxyUser() { return proxyUser; }
	public String getProxyPassword() { return proxyPassword; }
	public String getProxyPort() { return proxyPort; }
	public void setProxyPort(String value) { proxyPort = value; }
	public String getRecordToFile() { return recordToFile; }

	/**
	 * The error code and description start null and are plain text set from outside.
	 */
	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String value) { errorCode = value; }
	public String getErrorDescription() { return errorDescription; }
	public void setErrorDescription(String value) { errorDescription = value; }
	public int getExpiresIn() { return expiresIn; }
	public void setExpiresIn(int value) { expiresIn = value; }

	/**
	 * Extra parameters sent with the request, and the returned ones; never null.
	 */
	public Hashtable<String, String> getParams() { return params; }

	/**
	 * Joins the name and value with "=" and neither encodes nor trims them; a value that itself
	 * holds "=" stays whole, because configure splits only at the first "=". Example:
	 * ("SignatureMethod", "PLAINTEXT") gives "SignatureMethod=PLAINTEXT".
	 */
	private static String setting(String name, String value) {
		return StringUtil.isNullOrEmpty(value) ? null : name + "=" + value;
	}
}
