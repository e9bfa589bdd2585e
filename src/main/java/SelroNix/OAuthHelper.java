/*
 * Drives a single token request: requestToken copies settings from an OAuthRequest into a fresh
 * OAuthRequestParams, adds version-specific fields for "1.0" or "2.0", extra parameters and post
 * data, reads option flags, then calls performRequest. A finally block copies the error code,
 * description and returned parameters back even when the call throws. Returned parameters go to
 * the RequestLogger or into the request's hashtable, depending on doSilently and whether a logger
 * exists. throwOAuthError separately builds a message from result fields and ends every path in a
 * throw.
 */
package SelroNix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Performs a request for OAuth tokens, using the parameters in a particular OAuthRequest.
 * <p>
 * The token and token secret of a successful request are stored into the OAuthRequest.
 * Other returned parameters are either written to the request logger or stored as
 * name/value pairs into the request's parameter hashtable.
 */
public class OAuthHelper
{
	public static void requestToken(OAuthRequest req, RequestLogger reqlog, boolean doSilently)
            throws OAuthCheckedException
	{
		// Set to 1 on entering the try and back to 0 right after performRequest returns; the
		// finally block logs an ERROR status only while it is still 1.
		int requestFailed = 0;
	  
		OAuthRequestParams op;
	  
		// A context, when present, is used instead of the logger to build the parameters object.
		if (req.getContext() != null) op = new OAuthRequestParams(req.getContext());
		else op = new OAuthRequestParams(reqlog);
	  
		// ------------- basic oauth parameters -------------
		String oauthversion = StringUtil.valueOrDefault(req.getVersion(), "1.0");
		// Only the exact strings "1.0" and "2.0" select a branch below; any other version skips
		// both.
		op.setVersion(oauthversion);
	  
		op.setToken(req.getToken());
		op.setConsumerKey(req.getConsumerKey());
		op.setConsumerSecret(req.getConsumerSecret());
	  
		op.setRequestTokenUrl(req.getRequestTokenUrl());
		op.setAuthorizationUrl(req.getAuthorizationUrl());
		op.setAccessTokenUrl(req.getAccessTokenUrl());
	  
		op.setOptions(req.getOptions());
		op.setGrantType(req.getGrantType());
		op.setScope(req.getScope());
		op.setTimeout(req.getTimeout());
		applyNetworkSettings(op, req);
	  
		if (oauthversion.equals("1.0"))
		{
			op.setTokenSecret(req.getTokenSecret());
			op.setVerifier(req.getVerifier());
			// Signature method is applied only on the 1.0 path.
			op.configure(req.getSignatureMethod());
		}
		else if (oauthversion.equals("2.0"))
		{
			op.setUseClientCredentials(req.useClientCredentials());
			op.setUsePasswordCredentials(req.usePasswordCredentials());
	  
			// A signature is built only when password or client credentials are in use.
			if (req.usePasswordCredentials() || req.useClientCredentials()) {
				// a certificate that the resolver handles is signed with its resolved form
				if (PfxBlobResolver.sourceTypes.matches(req.getCertificate())) {
					PfxBlobResolver resolver = new PfxBlobResolver(reqlog, req.getCertificate());
					// The store type is set on req before req is handed to SignatureBuilder.build
					// together with the resolved certificate.
					req.setCertificateStoreType(StringUtil.toStoreType("PFXBLOB"));
					op.setSignature(SignatureBuilder.build(req, resolver.resolve()));
				}
				else op.setSignature(SignatureBuilder.build(req));
			}
	  
			// Refresh token and authorization header are forwarded only when client credentials
			// are off.
			if (!req.useClientCredentials()) {
				String refreshToken = StringUtil.valueOrDefault(req.getRefreshToken(), "");
				op.setRefreshToken(refreshToken);
				if (req.hasAuthorizationHeader()) op.setAuthorizationHeader(req.getAuthorizationHeader());
			}
		}
	  
		// Extra parameters are added after the version-specific settings.
		copyExtraParams(req, op);
	  
		String str = req.getPostData();
		if (!StringUtil.isNullOrEmpty(str)) {
			op.setPostData(str);
			// Content type is set only together with non-empty post data.
			op.setContentType("application/x-www-form-urlencoded");
		}
	  
		// make the request.
		try {
			requestFailed = 1;
			// str is reused here to hold the option string.
			str = req.getOptions();
			// Each flag only has to appear somewhere in the option string, so several can be set;
			// sendAuthViaPostData overrides useBasicAuthToGetToken.
			boolean encryptSecret = false, useBasicAuthToGetToken = false;
			boolean includecredentials = true;
			if (!StringUtil.isNullOrEmpty(str)) {
				if (StringUtil.contains(str, "shouldEncryptSecret")) encryptSecret = true;
				if (StringUtil.contains(str, "useBasicAuthToGetToken")) useBasicAuthToGetToken = true;
				if (StringUtil.contains(str, "sendAuthViaPostData")) useBasicAuthToGetToken = false;
				// StringUtil.contains is applied to the whole option string, so each flag is
				// detected wherever it appears in it.
				if (StringUtil.contains(str, "notIncludeCredentials")) includecredentials = false;
			}
	  
			op.configure(req.getClientIdName());
			op.configure(req.getClientSecretName());
			// An override replaces the access token URL set earlier only when it is not empty.
			if (!StringUtil.isNullOrEmpty(req.getAccessTokenUrlOverride())) {
				// These overrides come after the URLs set near the top, so a non-empty override is
				// the value performRequest sees.
				op.setAccessTokenUrl(req.getAccessTokenUrlOverride());
			}
			// Likewise for the request token URL.
			if (!StringUtil.isNullOrEmpty(req.getRequestTokenUrlOverride())) {
				op.setRequestTokenUrl(req.getRequestTokenUrlOverride());
			}
			op.setResource(req.getResource());
	  
			op.performRequest(req.getUser(), req.getPassword(), req.getRedirectUri(), encryptSecret, useBasicAuthToGetToken, includecredentials,
					  req.getRealm(), req.getParams(), req.getNonce());
	  
			requestFailed = 0;
	  
			// Reached only when performRequest returns normally, so a failed call leaves the
			// request's token fields unchanged.
			req.setToken(op.getToken());
			req.setTokenSecret(op.getTokenSecret());
	  
			if (!doSilently && reqlog != null) {
				reqlog.record("token", op.getToken());
				reqlog.record("token_secret", op.getTokenSecret());
			}
		}
		finally{
			// Runs in finally, so error details reach the request whether or not the call threw.
			req.setErrorCode(op.getErrorCode());
			req.setErrorDescription(op.getErrorDescription());
	  
			for (int t = 0; t < op.getParamCount(); t++) {
				final String loweredParam = op.getParamName(t).toLowerCase();
	  
				// expires_in is passed through StringUtil.parseInt with -1 as its fallback
				// argument; refresh_token is copied back; both then fall through and are also
				// recorded below.
				if (loweredParam.equals("expires_in")) req.setExpiresIn(StringUtil.parseInt(op.getParamValue(t), -1));
				else if (loweredParam.equals("refresh_token")) req.setRefreshToken(op.getParamValue(t));
	  
				// Token parameters are skipped here because the token and secret are handled
				// separately above.
				if ((loweredParam.equals("oauth_token")) || (loweredParam.equals("oauth_token_secret")) ||
						(loweredParam.equals("access_token"))) continue;
	  
				// With a logger and not silent, parameters are logged as "param:<name>";
				// otherwise, including when reqlog is null, they are put into the request's
				// hashtable.
				if (!doSilently && reqlog != null) {
					reqlog.record("param:" + op.getParamName(t),
							  StringUtil.valueOrDefault(op.getParamValue(t), ""));
				}
				else req.getParams().put(op.getParamName(t), StringUtil.valueOrDefault(op.getParamValue(t), ""));
			}
	  
			if (requestFailed == 1 && !doSilently && reqlog != null) reqlog.recordStatus("ERROR", "");
		}
	  
		if (!doSilently && reqlog != null) {
			// Outside the finally, so an exception skips the commit.
			reqlog.commit();
		}
	}
  
	/**
	 * Copies certificate, firewall, proxy and record-to-file settings into named properties, one
	 * setProperty call per key.
	 */
	private static void applyNetworkSettings(OAuthRequestParams op, OAuthRequest req) throws OAuthCheckedException
	{
	  op.setProperty("SSLCert", req.getSslCert());
	  op.setProperty("firewall_server", req.getFirewallServer());
	  op.setProperty("firewall_type", req.getFirewallType());
	  op.setProperty("firewall_user", req.getFirewallUser());
	  op.setProperty("firewall_password", req.getFirewallPassword());
	  op.setProperty("firewall_port", req.getFirewallPort());
	  
	  // Basic proxy
	  op.setProperty("proxy_auto", req.getProxyAuto());
	  op.setProperty("proxy_authscheme", req.getProxyAuthScheme());
	  op.setProperty("proxy_ssltype", req.getProxySslType());
	  op.setProperty("proxy_server", req.getProxyServer());
	  op.setProperty("proxy_user", req.getProxyUser());
	  op.setProperty("proxy_password", req.getProxyPassword());
	  op.setProperty("proxy_port", req.getProxyPort());
	  
	  op.setProperty("recordtofile", req.getRecordToFile());
	}
  
	/**
	 * Builds the message from code, description and details; e.g. "invalid_grant", "expired", "X"
	 * gives "Failed to retrieve OAuth token information. invalid_grant: expired (more details at
	 * X)". The inner exception's description is appended only when all three are empty.
	 */
	public static void throwOAuthError(Exception inner, String resultCode, String resultDescription,
            			String resultMoreDetails) throws OAuthCheckedException
	{
	  String more = "";
	  String message = "Failed to retrieve OAuth token information.";
	  String subresultCode = StringUtil.valueOrDefault(resultCode, "");
	  String subresultDescription = StringUtil.valueOrDefault(resultDescription, "");
	  String subresultMoreDetails = StringUtil.valueOrDefault(resultMoreDetails, "");
	  if (!subresultCode.equals("")) more += subresultCode;
	  if (!subresultDescription.equals("")) {
		  if (!subresultCode.equals("")) more += ": ";
		  more += subresultDescription;
	  }
	  if (!subresultMoreDetails.equals("")) more += " (more details at " + subresultMoreDetails + ")";
	  if (!StringUtil.isNullOrEmpty(more)) message = message + " " + more;
	  else if (inner != null) message = message + " " + StringUtil.describe(inner);
	  if (inner == null) {
		  throw ExceptionFactory.create(
	              "OAuthException",
	              message);
	  }
	  else {
		  throw ExceptionFactory.create(
	              "OAuthException",
	              message,  inner);
	  }
	}
  
	/**
	 * Copies each key/value pair of the request's hashtable into op; a null or empty table adds
	 * nothing, and the order follows Hashtable enumeration.
	 */
	private static void copyExtraParams(OAuthRequest req, OAuthRequestParams op)
            throws OAuthCheckedException
	{
	  Enumeration keys;
	  String key, value;
	  Hashtable params = req.getParams();
	  if (params != null) {
		  if (params.size() > 0) {
			  keys = params.keys();
			  while (keys.hasMoreElements()) {
				  key = (String)keys.nextElement();
				  value = (String)params.get(key);
				  op.addParam(key, value);
			  }
		  }
	  }
	}
}
