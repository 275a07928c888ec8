package unnamed

import java.nio.charset.StandardCharsets
import java.security.{GeneralSecurityException, KeyFactory, MessageDigest, SecureRandom, Signature}
import java.security.spec.X509EncodedKeySpec
import java.time.{Duration, Instant}
import java.util.{Base64, HexFormat, UUID}
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Identifiers, bearer tokens and the hashes under which tokens are stored. */
object Ids:
  private val random = new SecureRandom()

  private def randomUrlSafe(bytes: Int): String =
    val buffer = new Array[Byte](bytes)
    random.nextBytes(buffer)
    Base64.getUrlEncoder.withoutPadding.encodeToString(buffer)

  def newId(): String = UUID.randomUUID().toString

  def newChallengeId(): String = randomUrlSafe(32)

  /** 256 random bits, URL-safe. */
  def generateToken(): String = randomUrlSafe(32)

  /** SHA-256 of the token, hex: what the store keeps and looks tokens up by. */
  def hashToken(token: String): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)))

/**
 * Salted PBKDF2 (HMAC-SHA256) password hashes, stored as `pbkdf2-sha256$iterations$salt$hash`
 * (salt and hash in Base64), so the iteration count can change without breaking stored hashes.
 */
object PasswordCodec:
  private val Algorithm = "PBKDF2WithHmacSHA256"
  private val Prefix = "pbkdf2-sha256"
  private val Iterations = 210000
  private val SaltBytes = 16
  private val KeyBits = 256
  private val random = new SecureRandom()

  private def derive(password: String, salt: Array[Byte], iterations: Int, keyBits: Int): Array[Byte] =
    val spec = new PBEKeySpec(password.toCharArray, salt, iterations, keyBits)
    try SecretKeyFactory.getInstance(Algorithm).generateSecret(spec).getEncoded
    finally spec.clearPassword()

  def hash(password: String): String =
    val salt = new Array[Byte](SaltBytes)
    random.nextBytes(salt)
    val derived = derive(password, salt, Iterations, KeyBits)
    val b64 = Base64.getEncoder
    s"$Prefix$$$Iterations$$${b64.encodeToString(salt)}$$${b64.encodeToString(derived)}"

  /** True when the password gives the stored hash; a malformed stored value never matches. */
  def verify(password: String, stored: String): Boolean =
    stored.split('$') match
      case Array(Prefix, iterations, salt, expected) =>
        try
          val decoder = Base64.getDecoder
          val expectedBytes = decoder.decode(expected)
          val actual = derive(password, decoder.decode(salt), iterations.toInt, expectedBytes.length * 8)
          MessageDigest.isEqual(actual, expectedBytes)
        catch case _: IllegalArgumentException => false
      case _ => false

/**
 * Public-key sign-in: an Ed25519 signature of the challenge (its UTF-8 text), checked against the
 * public key (X.509 SubjectPublicKeyInfo); both are Base64. A malformed key or signature never matches.
 */
object ChallengeSignature:
  def verifies(publicKey: String, challenge: String, signature: String): Boolean =
    try
      val decoder = Base64.getDecoder
      val key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(decoder.decode(publicKey)))
      val verifier = Signature.getInstance("Ed25519")
      verifier.initVerify(key)
      verifier.update(challenge.getBytes(StandardCharsets.UTF_8))
      verifier.verify(decoder.decode(signature))
    catch case _: GeneralSecurityException | _: IllegalArgumentException => false

/** The claims of an identity as a client is told them. */
object ClaimsBuilder:
  def build(identity: Identity, disabledFeatures: Set[String] = Set.empty): ProfileUpdate =
    ProfileUpdate(identity.publicKey, identity.username, identity.displayName, identity.roles, identity.priority,
      disabledFeatures)

/** Hands a newly stored session token to the client with its lifetime and claims. */
object TokenIssuer:
  def issue(token: String, expiresInSeconds: Long, claims: ProfileUpdate): AuthResult =
    AuthResult(token, expiresInSeconds, claims)

/**
 * Counts failed password logins per (normalized) username. After `maxAttempts` failures within one
 * lockout period the name is locked for that period, whatever password is sent.
 */
final class LoginLimiter(maxAttempts: Int, lockout: Duration):
  /** Failures since `windowStart`, and the end of a lock once one is set. */
  final case class State(failures: Int, windowStart: Instant, lockedUntil: Option[Instant])

  val states: ConcurrentHashMap[String, State] = new ConcurrentHashMap[String, State]()

  def isLocked(key: String, now: Instant): Boolean =
    Option(states.get(key)) match
      case Some(State(_, _, Some(until))) if now.isBefore(until) => true
      case Some(State(_, _, Some(_))) =>
        states.remove(key)
        false
      case _ => false

  def recordFailure(key: String, now: Instant): Unit =
    states.compute(key, (_, previous) =>
      val current = Option(previous).filter(s => now.isBefore(s.windowStart.plus(lockout)))
        .getOrElse(State(0, now, None))
      val failures = current.failures + 1
      val lockedUntil = if failures >= maxAttempts then Some(now.plus(lockout)) else None
      State(failures, current.windowStart, lockedUntil))
