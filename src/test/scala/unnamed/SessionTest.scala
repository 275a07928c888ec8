/*
 * Single-user sign-in over HTTP with default settings. An auto-login token is refreshed and then
 * logged out. A challenge signed with a fresh Ed25519 key opens a session. Whether a token still
 * works is judged by its status on the personas route.
 */
package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** Sign-in in single-user mode: auto-login, refresh, logout, and challenge + key authentication. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start()

  /**
   * 200 while the token is valid, 401 once it isn't.
   */
  private def opens(token: String): Int = get("/api/v1/personas", token).status

  @Test def autoLoginTokenOpensRoutesUntilRotatedOrLoggedOut(): Unit =
    val token = autoLogin()
    assertEquals(200, opens(token))
    // Refresh rotates the token: the new one differs, and the old one gets 401 both on routes and
    // on a second refresh.
    val refreshed = post("/api/v1/auth/refresh", token = token)
    assertEquals(200, refreshed.status, refreshed.body)
    val rotated = refreshed.json.hcursor.get[String]("token").toOption.get
    assertNotEquals(token, rotated)
    assertEquals(401, opens(token))
    assertEquals(401, post("/api/v1/auth/refresh", token = token).status)
    assertEquals(200, opens(rotated))
    // Logout answers 204 and ends the rotated token too.
    assertEquals(204, post("/api/v1/auth/logout", token = rotated).status)
    assertEquals(401, opens(rotated))
    assertEquals(401, post("/api/v1/auth/refresh", token = rotated).status)
    assertEquals(401, opens("not-a-token"))

  @Test def challengeAnsweredOnceWithAKeyGivesASession(): Unit =
    val challenge = post("/api/v1/auth/challenge").json.hcursor.get[String]("challenge").toOption.get
    // The stranger signs the same challenge, but publicKey still names pair's key, so the
    // signature doesn't match it.
    def keyPair() = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val (pair, stranger) = (keyPair(), keyPair())
    // Sends the public key's standard encoding, as returned by getEncoded, in Base64.
    val key = java.util.Base64.getEncoder.encodeToString(pair.getPublic.getEncoded)
    def answer(signer: java.security.PrivateKey) =
      val signing = java.security.Signature.getInstance("Ed25519")
      signing.initSign(signer)
      // Signs the challenge's UTF-8 bytes.
      signing.update(challenge.getBytes("UTF-8"))
      post("/api/v1/auth/authenticate", Json.obj(
        "publicKey" -> Json.fromString(key), "challenge" -> Json.fromString(challenge),
        "signature" -> Json.fromString(java.util.Base64.getEncoder.encodeToString(signing.sign())),
        "displayName" -> Json.fromString("Key User")))
    // The refused attempt doesn't spend the challenge: the right key answers the same challenge
    // successfully next.
    assertEquals(401, answer(stranger.getPrivate).status, "a signature by another key")
    val signedIn = answer(pair.getPrivate)
    assertEquals(200, signedIn.status, signedIn.body)
    val user = signedIn.json.hcursor.downField("user")
    assertEquals(Right(key), user.get[String]("publicKey"))
    assertEquals(Right("Key User"), user.get[String]("displayName"))
    assertEquals(200, opens(signedIn.json.hcursor.get[String]("token").toOption.get))
    // Answering the same challenge again is refused with 401.
    assertEquals(401, answer(pair.getPrivate).status, "a challenge is used up once answered")
    // A challenge the server never issued is refused with 401.
    val unknown = post("/api/v1/auth/authenticate", Json.obj("publicKey" -> Json.fromString("k"),
      "challenge" -> Json.fromString("never-issued"), "signature" -> Json.fromString("s")))
    assertEquals(401, unknown.status)
