/*
 * Checks licence proofs and either returns a VerifiedLicense or throws SecurityException whose
 * message starts with a code such as LICENSE_INVALID, LICENSE_EXPIRED or LICENSE_REQUIRED. Offline
 * LEKT1-/LEKT2- tokens are verified with an Ed25519 key rebuilt lazily from masked arrays, and
 * MAS-SK2: tokens are verified with an HMAC-SHA256 key unmasked on each use. Bridge RPC calls
 * first pass verifyBridgeAuthEnvelope, which checks a timestamped HMAC over method, nonce, token
 * and device and records the nonce in a shared bounded set. requireAuthorizedRpc then feeds the
 * proven token and device ID into verifyProductionToken.
 */
package com.weldabex.engine;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 오프라인 Ed25519 서명 라이선스, MAS StoreKit HMAC 토큰, 브리지 RPC 인증 봉투를 검증한다.
 */
public final class LicenseGuard {
  /**
   * Tier values are ordered, so comparing `tier < requiredTier` means a TEAM licence also
   * satisfies a PRO requirement.
   */
  public static final int TIER_PRO = 1;
  public static final int TIER_TEAM = 2;

  // 서명 도메인 구분 문자열("LEKT-OFFLINE-LICENSE-V1" + NUL 종료 바이트).
  private static final byte[] SIGN_DOMAIN;
  static {
    byte[] prefix = new byte[] { 'L', 'E', 'K', 'T', '-', 'O', 'F', 'F', 'L', 'I', 'N', 'E', '-', 'L', 'I', 'C', 'E', 'N', 'S', 'E', '-', 'V', '1' };
    byte[] out = new byte[prefix.length + 1];
    System.arraycopy(prefix, 0, out, 0, prefix.length);
    out[prefix.length] = 0;
    SIGN_DOMAIN = out;
  }

  /**
   * Fixed DER header for an X.509 SubjectPublicKeyInfo holding an Ed25519 key; adding 32 raw key
   * bytes makes the 44-byte encoding that X509EncodedKeySpec accepts.
   */
  private static final byte[] ED25519_SPKI_PREFIX = new byte[] {
    0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
  };

  /**
   * Each key is stored as two equal-length arrays that unmask XORs element by element; the PUB
   * pair yields the raw public key and the HMAC pair yields the MAC secret.
   */
  private static final int[] PUB_MASK = new int[] {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };

  private static final int[] PUB_XORED = new int[] {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };

  private static final int[] HMAC_MASK = new int[] {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };

  private static final int[] HMAC_XORED = new int[] {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };

  /**
   * Licence IDs are compared as 16-character uppercase hex, the form bytesToHexUpper produces for
   * the 8-byte ID field.
   */
  private static final Set<String> REVOKED_LICENSE_IDS = Collections.emptySet();
  /**
   * Upper bound on SEEN_NONCES; once reached, each new nonce evicts the oldest one, so replay
   * detection only covers the most recent 2048 tickets.
   */
  private static final int MAX_NONCES = 2048;

  // 브리지 RPC nonce 재사용 차단 캐시. MAX_NONCES개를 넘으면 가장 오래된 항목부터 제거한다.
  private static final LinkedHashSet<String> SEEN_NONCES = new LinkedHashSet<>();
  /**
   * Volatile so the double-checked locking in getProductionPublicKey publishes a fully built key
   * to other threads.
   */
  private static volatile PublicKey cachedProdPublicKey;

  private LicenseGuard() {}

  /**
   * Immutable result of a successful check; boundDeviceIdHex is null for LEKT1 tokens and holder
   * is fixed text for MAS tokens.
   */
  public static final class VerifiedLicense {
    public final int tier;
    public final int seats;
    public final long issuedAt;
    public final long expiresAt;
    public final String licenseIdHex;
    public final String boundDeviceIdHex;
    public final String holder;

    public VerifiedLicense(int tier, int seats, long issuedAt, long expiresAt, String licenseIdHex, String boundDeviceIdHex, String holder) {
      this.tier = tier;
      this.seats = seats;
      this.issuedAt = issuedAt;
      this.expiresAt = expiresAt;
      this.licenseIdHex = licenseIdHex;
      this.boundDeviceIdHex = boundDeviceIdHex;
      this.holder = holder;
    }
  }

  /**
   * Result length follows mask, so xored must be at least as long; the `& 0xFF` keeps only the low
   * byte of each int.
   */
  private static byte[] unmask(int[] mask, int[] xored) {
    byte[] out = new byte[mask.length];
    for (int i = 0; i < mask.length; i++) out[i] = (byte) ((mask[i] ^ xored[i]) & 0xFF);
    return out;
  }

  /**
   * Builds the key at most once: the second null check inside the lock stops two racing threads
   * from both decoding it.
   */
  private static PublicKey getProductionPublicKey() throws Exception {
    if (cachedProdPublicKey == null) {
      synchronized (LicenseGuard.class) {
        if (cachedProdPublicKey == null) {
          byte[] raw = unmask(PUB_MASK, PUB_XORED);
          byte[] spki = new byte[ED25519_SPKI_PREFIX.length + raw.length];
          System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
          System.arraycopy(raw, 0, spki, ED25519_SPKI_PREFIX.length, raw.length);
          cachedProdPublicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
        }
      }
    }
    return cachedProdPublicKey;
  }

  /**
   * Removes all whitespace, including line breaks inside a pasted token; null becomes "" so
   * callers see the LICENSE_REQUIRED path instead of a NullPointerException.
   */
  public static String normalizeToken(String raw) {
    if (raw == null) return "";
    return raw.replaceAll("\\s+", "").trim();
  }

  public static VerifiedLicense verifyProductionToken(String rawToken, int requiredTier) {
    return verifyProductionToken(rawToken, requiredTier, null);
  }

  /**
   * Existing SecurityExceptions pass through unchanged so their codes survive; any other failure
   * (key factory, provider, buffer underflow) is wrapped as LICENSE_INVALID with its message
   * appended.
   */
  public static VerifiedLicense verifyProductionToken(String rawToken, int requiredTier, String expectedDeviceIdHex) {
    try {
      return verifyTokenWithKey(rawToken, getProductionPublicKey(), Instant.now().getEpochSecond(), requiredTier, expectedDeviceIdHex);
    } catch (SecurityException se) {
      throw se;
    } catch (Exception e) {
      throw new SecurityException("LICENSE_INVALID:" + e.getMessage());
    }
  }

  /**
   * Overload without a device ID; a LEKT2 or MAS token then fails the device check because the
   * expected value becomes "".
   */
  static VerifiedLicense verifyTokenWithKey(String rawToken, PublicKey publicKey, long nowSec, int requiredTier) throws Exception {
    return verifyTokenWithKey(rawToken, publicKey, nowSec, requiredTier, null);
  }

  /**
   * LEKT1-/LEKT2- 오프라인 라이선스 또는 MAS-SK2: 토큰을 검증한다.
   * @param expectedDeviceIdHex 기기 바인딩 비교에 쓰는 기대 기기 ID(16진수)
   */
  static VerifiedLicense verifyTokenWithKey(String rawToken, PublicKey publicKey, long nowSec, int requiredTier, String expectedDeviceIdHex) throws Exception {
    String token = normalizeToken(rawToken);
    if (token.isEmpty()) {
      throw new SecurityException(requiredTier >= TIER_TEAM ? "LICENSE_REQUIRED:team" : "LICENSE_REQUIRED:pro");
    }
    // MAS tokens are checked before the LEKT prefixes and use the HMAC key, not the publicKey
    // argument.
    if (token.startsWith("MAS-SK2:")) {
      return verifyMasStoreKitToken(token, nowSec, requiredTier, expectedDeviceIdHex);
    }
    boolean isV2;
    String body;
    if (token.startsWith("LEKT2-")) {
      isV2 = true;
      // Both prefixes are 6 characters long, so substring(6) leaves the "payload.signature" body.
      body = token.substring(6);
    } else if (token.startsWith("LEKT1-")) {
      isV2 = false;
      body = token.substring(6);
    } else {
      throw new SecurityException("LICENSE_INVALID:Unrecognized license prefix");
    }
    int dot = body.indexOf('.');
    // Requires exactly one dot with text on both sides, e.g. "AAA.BBB" passes (dot=3), while
    // ".BBB", "AAA." and "A.B.C" are rejected.
    if (dot <= 0 || dot >= body.length() - 1 || body.indexOf('.', dot + 1) >= 0) {
      throw new SecurityException("LICENSE_INVALID:Malformed license format");
    }
    byte[] payload;
    byte[] sig;
    int minLen;
    try {
      // URL-safe Base64 alphabet; invalid characters raise IllegalArgumentException, which is
      // mapped to a corrupted-encoding error.
      Base64.Decoder dec = Base64.getUrlDecoder();
      payload = dec.decode(body.substring(0, dot));
      sig = dec.decode(body.substring(dot + 1));
      // v1: magic(4)+tier(1)+seats(2)+issued(8)+expires(8)+licId(8)+holderLen(1) = 32B, v2는 boundDev(8)가 더해져 40B
      minLen = isV2 ? 40 : 32;
    } catch (IllegalArgumentException e) {
      throw new SecurityException("LICENSE_INVALID:Corrupted base64url encoding");
    }
    int headerPayloadMin = minLen;
    // Ed25519 signatures are always 64 bytes, so any other length is rejected before the costlier
    // verify call.
    if (payload.length < headerPayloadMin || sig.length != 64) {
      throw new SecurityException("LICENSE_INVALID:Invalid payload or signature length");
    }

    // The signed message is SIGN_DOMAIN followed by the payload, so a signature made over the bare
    // payload or under another prefix does not verify.
    byte[] msg = new byte[SIGN_DOMAIN.length + payload.length];
    System.arraycopy(SIGN_DOMAIN, 0, msg, 0, SIGN_DOMAIN.length);
    System.arraycopy(payload, 0, msg, SIGN_DOMAIN.length, payload.length);
    Signature verifier = Signature.getInstance("Ed25519");
    verifier.initVerify(publicKey);
    verifier.update(msg);
    if (!verifier.verify(sig)) {
      throw new SecurityException("LICENSE_INVALID:Cryptographic signature verification failed");
    }

    byte expectedVer = isV2 ? (byte) 2 : (byte) 1;
    // Magic and version are read only after the signature passes; the version byte must match the
    // prefix, so a v1 payload cannot be sent with an LEKT2- prefix.
    if (payload[0] != 'L' || payload[1] != 'K' || payload[2] != 'T' || payload[3] != expectedVer) {
      throw new SecurityException("LICENSE_INVALID:Unsupported license magic/version");
    }
    // Starts after the 4 magic bytes and reads big-endian (ByteBuffer's default); tier and seats
    // are masked to unsigned values, so seats range from 0 to 65535.
    ByteBuffer buf = ByteBuffer.wrap(payload, 4, payload.length - 4);
    int tier = buf.get() & 0xFF;
    int seats = buf.getShort() & 0xFFFF;
    long issuedAt = buf.getLong();
    long expiresAt = buf.getLong();
    byte[] idBytes = new byte[8];
    buf.get(idBytes);
    String boundDeviceIdHex = null;
    if (isV2) {
      byte[] devBytes = new byte[8];
      buf.get(devBytes);
      boundDeviceIdHex = bytesToHexUpper(devBytes);
    }
    // The holder length byte comes last in the fixed header, so the payload must be exactly header
    // plus holder bytes, e.g. a 45-byte v2 payload needs holderLen 5, and names over 120 bytes are
    // rejected.
    int holderLen = buf.get() & 0xFF;
    if (payload.length != headerPayloadMin + holderLen || holderLen > 120) {
      throw new SecurityException("LICENSE_INVALID:Malformed holder length");
    }
    byte[] holderBytes = new byte[holderLen];
    buf.get(holderBytes);
    String holder = new String(holderBytes, StandardCharsets.UTF_8);
    String licenseIdHex = bytesToHexUpper(idBytes);
    if (REVOKED_LICENSE_IDS.contains(licenseIdHex)) throw new SecurityException("LICENSE_REVOKED:This license key has been revoked");
    if (boundDeviceIdHex != null) {
      // Non-hex characters are removed and letters uppercased, so "0123-4567-89ab-cdef" matches a
      // bound ID of "0123456789ABCDEF"; a null expected ID never matches.
      String cleanExpected = expectedDeviceIdHex == null ? "" : expectedDeviceIdHex.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
      if (!boundDeviceIdHex.equals(cleanExpected)) {
        throw new SecurityException("LICENSE_MACHINE_MISMATCH:Offline certificate is bound to a different device");
      }
    }

    // Validity checks run in a fixed order (revoked, device, tier value, expiry, required tier),
    // which decides the error code when several apply.
    if (tier != TIER_PRO && tier != TIER_TEAM) throw new SecurityException("LICENSE_INVALID:Unknown tier");
    // expiresAt==0 은 만료 없음을 뜻한다.
    if (expiresAt > 0L && nowSec > expiresAt) throw new SecurityException("LICENSE_EXPIRED:This license has expired");
    // For example a PRO licence (1) checked with requiredTier 2 reports LICENSE_REQUIRED:team.
    if (tier < requiredTier) {
      throw new SecurityException(requiredTier >= TIER_TEAM ? "LICENSE_REQUIRED:team" : "LICENSE_REQUIRED:pro");
    }
    return new VerifiedLicense(tier, seats, issuedAt, expiresAt, licenseIdHex, boundDeviceIdHex, holder);
  }

  /** 테스트용 MAS StoreKit 토큰을 HMAC 서명과 함께 발급한다. */
  static String mintMasStoreKitTokenForTest(int tier, String txId, long issuedAt, long expiresAt, String deviceIdHex16) throws Exception {
    // Builds the same canonical string and HMAC as verifyMasStoreKitToken, so its output passes
    // that check when the device ID and time match.
    String cleanDev = deviceIdHex16.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
    javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
    hmac.init(new javax.crypto.spec.SecretKeySpec(unmask(HMAC_MASK, HMAC_XORED), "HmacSHA256"));
    String canonical = "LEKT-MAS-SK2-V1|" + tier + "|" + txId + "|" + issuedAt + "|" + expiresAt + "|" + cleanDev;
    byte[] sig = hmac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
    return "MAS-SK2:" + tier + ":" + txId + ":" + issuedAt + ":" + expiresAt + ":" + cleanDev + ":" + bytesToHexUpper(sig).toLowerCase(Locale.ROOT);
  }

  /**
   * Token layout is MAS-SK2:tier:txId:issuedAt:expiresAt:deviceHex16:macHex64, and the MAC covers
   * a pipe-joined canonical string of the same fields.
   */
  private static VerifiedLicense verifyMasStoreKitToken(String token, long nowSec, int requiredTier, String expectedDeviceIdHex) throws Exception {
    // The -1 limit keeps trailing empty fields, so a token ending in ":" still splits into 7 parts
    // and then fails the 64-character MAC length check.
    String[] parts = token.split(":", -1);
    if (parts.length != 7 || !"MAS-SK2".equals(parts[0])) throw new SecurityException("LICENSE_INVALID:Malformed MAS StoreKit token");
    int tier;
    long issuedAt;
    long expiresAt;
    try {
      tier = Integer.parseInt(parts[1]);
      issuedAt = Long.parseLong(parts[3]);
      expiresAt = Long.parseLong(parts[4]);
    } catch (NumberFormatException e) {
      throw new SecurityException("LICENSE_INVALID:Malformed MAS numeric fields");
    }
    String txId = parts[2];
    // Uppercased before the regex check, so a lowercase device ID is accepted and signed over in
    // its uppercase form.
    String devHex = parts[5].toUpperCase(Locale.ROOT);
    String sigHex = parts[6];
    if ((tier != TIER_PRO && tier != TIER_TEAM) || txId.isEmpty() || txId.length() > 48 || !txId.matches("[A-Za-z0-9_-]+") || issuedAt <= 0L || expiresAt < 0L || !devHex.matches("[0-9A-F]{16}") || sigHex.length() != 64) {
      throw new SecurityException("LICENSE_INVALID:Invalid MAS StoreKit fields");
    }
    javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
    hmac.init(new javax.crypto.spec.SecretKeySpec(unmask(HMAC_MASK, HMAC_XORED), "HmacSHA256"));
    String canonical = "LEKT-MAS-SK2-V1|" + tier + "|" + txId + "|" + issuedAt + "|" + expiresAt + "|" + devHex;
    byte[] expectedMac = hmac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
    byte[] providedMac = hexToBytes(sigHex);
    // hexToBytes returns null for non-hex input; MessageDigest.isEqual compares in time that does
    // not depend on where the bytes first differ.
    if (providedMac == null || !MessageDigest.isEqual(expectedMac, providedMac)) throw new SecurityException("LICENSE_INVALID:MAS StoreKit signature verification failed");
    String cleanExpected = expectedDeviceIdHex == null ? "" : expectedDeviceIdHex.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
    // Unlike LEKT1 tokens, MAS tokens always carry a device ID, so this check runs for every MAS
    // token.
    if (!devHex.equals(cleanExpected)) throw new SecurityException("LICENSE_MACHINE_MISMATCH:MAS entitlement bound to a different Mac");
    if (expiresAt > 0L && nowSec > expiresAt) throw new SecurityException("LICENSE_EXPIRED:App Store subscription has expired");
    if (tier < requiredTier) throw new SecurityException(requiredTier >= TIER_TEAM ? "LICENSE_REQUIRED:team" : "LICENSE_REQUIRED:pro");
    // The licence ID is the first 8 bytes of SHA-256 over "MAS-SK2:" plus txId, giving 16 hex
    // characters like offline IDs and staying stable for one transaction.
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    byte[] idDigest = sha.digest(("MAS-SK2:" + txId).getBytes(StandardCharsets.UTF_8));
    String licIdHex = bytesToHexUpper(Arrays.copyOf(idDigest, 8));
    // MAS tokens have no seat field, so seats come from the tier: 3 for TEAM, 1 for PRO.
    int seats = tier == TIER_TEAM ? 3 : 1;
    return new VerifiedLicense(tier, seats, issuedAt, expiresAt, licIdHex, devHex, "Apple App Store");
  }

  /**
   * Returns {normalized token, deviceId} after proving the caller holds the HMAC key; a negative
   * requiredTierForMissing makes a missing _auth block LICENSE_INVALID instead of
   * LICENSE_REQUIRED.
   */
  private static String[] verifyBridgeAuthEnvelope(String method, JsonNode params, int requiredTierForMissing) {
    JsonNode auth = params.path("_auth");
    if (auth.isMissingNode() || !auth.isObject()) {
      if (requiredTierForMissing < 0) throw new SecurityException("LICENSE_INVALID:Missing bridge authentication proof");
      throw new SecurityException(requiredTierForMissing >= TIER_TEAM ? "LICENSE_REQUIRED:team" : "LICENSE_REQUIRED:pro");
    }
    String rawToken = auth.path("token").asText("");
    long authTs = auth.path("ts").asLong(0L);
    String nonce = auth.path("nonce").asText("");
    String deviceId = auth.path("deviceId").asText("");
    String macHex = auth.path("mac").asText("");
    // Only lengths are checked here; the HMAC comparison below rejects any other bad content in
    // these fields.
    if (nonce.length() < 8 || deviceId.length() != 16 || macHex.length() != 64) {
      throw new SecurityException("LICENSE_INVALID:Missing bridge authentication proof");
    }
    long nowSec = Instant.now().getEpochSecond();
    // Allows 90 seconds of clock difference in either direction, e.g. now=1000 with ts=905 (95
    // seconds) is rejected.
    if (Math.abs(nowSec - authTs) > 90L) throw new SecurityException("LICENSE_INVALID:Bridge authentication ticket expired");
    String normalizedToken = normalizeToken(rawToken);
    byte[] expectedMac;
    try {
      javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
      hmac.init(new javax.crypto.spec.SecretKeySpec(unmask(HMAC_MASK, HMAC_XORED), "HmacSHA256"));
      // The token is normalized before signing, so the client must compute the MAC over the
      // whitespace-free token.
      String canonical = method + "|" + authTs + "|" + nonce + "|" + normalizedToken + "|" + deviceId;
      expectedMac = hmac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) { throw new SecurityException("LICENSE_INVALID:Bridge HMAC verification error"); }
    byte[] providedMac = hexToBytes(macHex);
    if (providedMac == null || !MessageDigest.isEqual(expectedMac, providedMac)) throw new SecurityException("LICENSE_INVALID:Bridge authentication mismatch");
    // The nonce is recorded only after the MAC matches, so unauthenticated requests cannot fill or
    // evict entries; the lock makes the check and insert one step across threads.
    synchronized (SEEN_NONCES) {
      if (SEEN_NONCES.contains(nonce)) throw new SecurityException("LICENSE_INVALID:Bridge ticket replay detected");
      // LinkedHashSet iterates in insertion order, so removing the first element drops the oldest
      // nonce and keeps the size at 2048.
      if (SEEN_NONCES.size() >= MAX_NONCES) { Iterator<String> it = SEEN_NONCES.iterator(); if (it.hasNext()) { it.next(); it.remove(); } }
      SEEN_NONCES.add(nonce);
    }
    return new String[] { normalizedToken, deviceId };
  }

  /**
   * Needs a valid envelope and a non-empty token, but does not verify the token itself.
   */
  public static void requireBridgeOnlyRpc(String method, JsonNode params) {
    String[] verified = verifyBridgeAuthEnvelope(method, params, -1);
    if (verified[0].isEmpty()) throw new SecurityException("LICENSE_INVALID:Empty bridge preview token");
  }

  /**
   * The deviceId proven by the envelope becomes the expected device, so a device-bound licence
   * only works from the device that signed the request.
   */
  public static VerifiedLicense requireAuthorizedRpc(String method, JsonNode params, int requiredTier) {
    String[] verified = verifyBridgeAuthEnvelope(method, params, requiredTier);
    return verifyProductionToken(verified[0], requiredTier, verified[1]);
  }

  /**
   * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} becomes "0AFF".
   */
  private static String bytesToHexUpper(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) sb.append(String.format("%02X", b));
    return sb.toString();
  }

  /**
   * Returns null for odd length or any non-hex character, e.g. "abc" or "0g"; "0aFf" becomes
   * {0x0A, 0xFF}.
   */
  private static byte[] hexToBytes(String hex) {
    if (hex == null || (hex.length() & 1) != 0) return null;
    int len = hex.length() / 2; byte[] out = new byte[len];
    for (int i = 0; i < len; i++) {
      int hi = Character.digit(hex.charAt(i * 2), 16); int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
      if (hi < 0 || lo < 0) return null; out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }
}
