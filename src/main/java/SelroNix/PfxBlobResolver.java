/*
 * sourceTypes decides whether a certificate value is a file path this class handles; resolve then
 * reads that file whole and returns its Base64 text, logging the path.
 */
package SelroNix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Turns a PKCS#12 certificate file into its PFXBLOB form, the file's bytes in Base64.
 */
class PfxBlobResolver {
	/**
	 * The certificates a resolver handles: paths of existing .pfx or .p12 files.
	 */
	public static final SourceTypes sourceTypes = new SourceTypes();

	static class SourceTypes {
		public boolean matches(String certificate) {
			if (StringUtil.isNullOrEmpty(certificate)) return false;
			String lower = certificate.toLowerCase();
			// The extension check ignores case, so an existing "cert.P12" matches, but a directory
			// named "x.pfx" does not, because isFile requires a regular file.
			return (lower.endsWith(".pfx") || lower.endsWith(".p12")) && new File(certificate).isFile();
		}
	}

	private final RequestLogger log;
	private final String certificate;

	public PfxBlobResolver(RequestLogger log, String certificate) {
		this.log = log;
		this.certificate = certificate;
	}

	public String resolve() throws OAuthCheckedException {
		try {
			String blob = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(certificate).toPath()));
			// The path is logged only after a successful read, and the file contents never are.
			if (log != null) log.record("certificate", certificate);
			return blob;
		}
		catch (IOException e) {
			throw ExceptionFactory.create("OAuthException", "Cannot read the certificate " + certificate + ": " + StringUtil.describe(e), e);
		}
	}
}
