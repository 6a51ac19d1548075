/*
 * Checks stored signatures through one shared instance.
 */
package de.vw.exam.server.data.design.signature;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Signs data as the lower-case hex SHA-256 of its UTF-8 bytes, as the database does with
 * encode(sha256(convert_to(val,'UTF8')),'hex').
 */
public final class SignatureGenerator {
  private static final SignatureGenerator DEFAULT = new SignatureGenerator();

  private SignatureGenerator() {
  }

  public static SignatureGenerator getDefault() {
    return DEFAULT;
  }

  /**
   * Null data is valid only with a null signature.
   */
  public boolean validateSignature(final String data, final String signature) throws GeneralSecurityException {
    if (data == null) {
      return signature == null;
    }
    // SHA-256 is required on every Java platform, so getInstance does not fail in practice. The
    // digest is 32 bytes, which gives 64 hex characters.
    final byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
    // HexFormat.of() writes lower case and equals is case-sensitive, so an upper-case signature
    // fails. A null signature for non-null data also fails.
    return HexFormat.of().formatHex(hash).equals(signature);
  }
}
