/* Stand-in for the data science studio's API: the signature check of archives. It accepts no signature. */
package com.solrevex.license.verification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks the signature of archive entries. The stand-in holds no trusted key, so it never accepts a signature: an
 * unsigned entry gives a {@link GeneralSecurityException}, a signed one a {@link SecurityException}.
 */
public final class JarVerifier {

	private JarVerifier() {
	}

	/**
	 * Reads the entry (so that the archive's own signature check runs) and verifies its signers.
	 *
	 * @return never; the entry is never verified
	 * @throws GeneralSecurityException
	 * 		if the entry is missing or unsigned
	 * @throws SecurityException
	 * 		if the entry is signed, as no signer is trusted, or its content does not match its signature
	 */
	private static JarEntry getAndVerifyEntry(JarFile jarFile, String entryName) throws GeneralSecurityException, IOException {
		JarEntry entry = jarFile.getJarEntry(entryName);
		if (entry == null) {
			throw new GeneralSecurityException("Entry not found: " + entryName);
		}
		try (InputStream in = jarFile.getInputStream(entry)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		if (entry.getCodeSigners() == null) {
			throw new GeneralSecurityException("Entry is not signed: " + entryName);
		}
		throw new SecurityException("Entry is signed by an untrusted signer: " + entryName);
	}
}
