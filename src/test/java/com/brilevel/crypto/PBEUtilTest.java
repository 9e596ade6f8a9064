/*
 * Round-trips a short XML text through PBEUtil's encrypting and then decrypting output streams
 * with one passphrase, and expects the same UTF-8 text back. Each stream is closed by
 * try-with-resources before its output is read, so any final block is flushed.
 */
package com.brilevel.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class PBEUtilTest
{
	@Test
	void encryptThenDecryptGivesTheTextBack() throws Exception
	{
		String text = "<mysqldump><database name=\"brilevel\"/></mysqldump>";
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		try (OutputStream os = new PBEUtil("passphrase").getPBEEncryptCipherStreamInstance(encrypted)) {
			os.write(text.getBytes("UTF-8"));
		}
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		try (OutputStream os = new PBEUtil("passphrase").getPBEDecryptCipherStreamInstance(decrypted)) {
			os.write(encrypted.toByteArray());
		}
		assertEquals(text, decrypted.toString("UTF-8"));
	}
}
