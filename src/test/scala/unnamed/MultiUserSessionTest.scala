/*
 * Checks multi-user sign-in over HTTP against one program started with multi-user mode on and
 * shared by every test in the class. Before setup runs, startProgram reads the auth mode. It then
 * sets up "owner" with password "owner-secret" and keeps both replies so the first test can check
 * the state before setup. Later tests rely on that owner existing. Ordinary users are created
 * through the session manager in the module context, then signed in over the login route with
 * their passwords to get bearer tokens.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** Sign-in in multi-user mode: setup, password login and its lockout, and the admins' session list. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MultiUserSessionTest:
  import TestProgram.*

  /**
   * Read in startProgram before setup, because once setup has run the mode reply shows needsSetup
   * as false.
   */
  private var modeBefore: Reply = null
  private var setup: Reply = null

  /**
   * Always sends the same password; a second call is expected to answer 400 because an owner
   * already exists.
   */
  private def setupAs(username: String) = post("/api/v1/auth/setup",
    Json.obj("username" -> Json.fromString(username), "password" -> Json.fromString("owner-secret")))

  private def login(username: String, password: String) = post("/api/v1/auth/login",
    Json.obj("username" -> Json.fromString(username), "password" -> Json.fromString(password)))

  /**
   * The .get throws when the reply has no string "token" field, so this is only used on replies
   * expected to succeed.
   */
  private def token(reply: Reply): String = reply.json.hcursor.get[String]("token").toOption.get

  /**
   * Asks the session manager to create a user with password "user-secret" and the User role, and
   * returns the new public key; any other result fails the test and shows that result.
   */
  private def createUser(username: String): String =
    askSessions[SessionManager.CreateUserResult](SessionManager.CreateUser(SessionManager.SingleUserPublicKey,
      username, None, "user-secret", Set(Roles.User), _)) match
      case SessionManager.CreateUserSuccess(user) => user.publicKey
      case other => fail(s"user not created: $other")

  @BeforeAll def startProgram(): Unit =
    start("hefty.session.multi-user-enabled = true")
    modeBefore = get("/api/v1/auth/mode")
    setup = setupAs("owner")

  /**
   * The setup reply must carry both Admin and Owner roles, and a second setup attempt must be
   * refused.
   */
  @Test def setupCreatesTheOwnerOnceAndPasswordsSignIn(): Unit =
    assertEquals(Right("multi"), modeBefore.json.hcursor.get[String]("mode"))
    assertEquals(Right(true), modeBefore.json.hcursor.get[Boolean]("needsSetup"))
    assertEquals(201, setup.status, setup.body)
    assertEquals(Right(List("Admin", "Owner")), setup.json.hcursor.downField("user").get[List[String]]("roles"))
    assertEquals(400, setupAs("intruder").status)
    assertEquals(Right(false), get("/api/v1/auth/mode").json.hcursor.get[Boolean]("needsSetup"))
    // The login name is given in upper case while setup used "owner", and the test expects it to
    // succeed.
    val signedIn = login("OWNER", "owner-secret")
    assertEquals(200, signedIn.status, signedIn.body)
    assertEquals(200, get("/api/v1/personas", token(signedIn)).status)
    assertEquals(401, login("owner", "wrong-secret").status)
    assertEquals(401, login("nobody", "owner-secret").status)
    // Auto-login belongs to single-user mode and is expected to answer 403 here.
    assertEquals(403, post("/api/v1/auth/auto-login").status)

  @Test def repeatedFailuresLockOutEvenTheRightPassword(): Unit =
    // Uses a fresh user, so the failed guesses here don't count against the owner that other tests
    // sign in as. After DefaultMaxFailedLoginAttempts wrong guesses, even the right password gets
    // 401 with "locked" in the body.
    createUser("forgetful")
    (1 to SessionConfig.DefaultMaxFailedLoginAttempts).foreach(_ => assertEquals(401, login("forgetful", "guess").status))
    val locked = login("forgetful", "user-secret")
    assertEquals(401, locked.status)
    assertTrue(locked.body.contains("locked"), locked.body)

  @Test def keyAuthenticationIsRefused(): Unit =
    assertEquals(403, post("/api/v1/auth/challenge").status)
    // The key, challenge and signature are placeholder strings; the test expects 403 whatever they
    // hold.
    val answer = post("/api/v1/auth/authenticate", Json.obj("publicKey" -> Json.fromString("k"),
      "challenge" -> Json.fromString("c"), "signature" -> Json.fromString("s")))
    assertEquals(403, answer.status)

  @Test def adminsListAndRevokeSessionsOthersAreRefused(): Unit =
    val userKey = createUser("member")
    val userToken = token(login("member", "user-secret"))
    assertEquals(403, get("/api/v1/auth/sessions", userToken).status)
    val adminToken = token(login("owner", "owner-secret"))
    val listed = get("/api/v1/auth/sessions", adminToken)
    assertEquals(200, listed.status, listed.body)
    val sessions = listed.json.hcursor.downField("sessions").as[List[Json]].toOption.get
    // Picks the member's session by matching its publicKey with the key returned by createUser;
    // .get fails the test if the list lacks it.
    val userSession = sessions.find(_.hcursor.get[String]("publicKey").contains(userKey)).get
    val id = userSession.hcursor.get[String]("id").toOption.get
    // A non-admin can't revoke sessions, even its own (403). An admin can (204), after which the
    // member's token no longer opens routes (401).
    assertEquals(403, delete(s"/api/v1/auth/sessions/$id", userToken).status)
    assertEquals(204, delete(s"/api/v1/auth/sessions/$id", adminToken).status)
    assertEquals(401, get("/api/v1/personas", userToken).status)
    // Revoked sessions stay listable through the status=revoked query.
    val revoked = get("/api/v1/auth/sessions?status=revoked", adminToken).json.hcursor.downField("sessions")
      .as[List[Json]].toOption.get
    assertTrue(revoked.exists(_.hcursor.get[String]("id").contains(id)))
    // Revoking an id that doesn't exist answers 404.
    assertEquals(404, delete("/api/v1/auth/sessions/no-such-session", adminToken).status)
