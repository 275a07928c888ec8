/*
 * Checks module loading and user administration. Most checks send SessionManager messages through
 * askSessions, alongside the HTTP API. The loaded TestModule serves a route that reads the agent
 * profile. Users sign in until they are suspended and are gone once deleted. A custom role narrows
 * the instruments its user sees. Instructions and the agent name reach the next prompt, and the
 * chat counts in usage stats. Account handles resolve to their user. Admin, the single-user public
 * key, is the acting identity in the SessionManager messages, and adminToken is used where HTTP
 * needs the admin.
 */
package unnamed

import hefty.core.session.SessionManager
import hefty.core.session.SessionManager.*
import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** Modules: the program loads TestModule and serves its route; users, roles and settings through its SessionManager. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModuleTest:
  import TestProgram.*

  private val Admin = SessionManager.SingleUserPublicKey
  private var adminToken = ""

  @BeforeAll def startProgram(): Unit =
    start()
    adminToken = autoLogin()

  /**
   * The default password is the same one createUser sets, so login(name) signs in as a created
   * user.
   */
  private def login(username: String, password: String = "user-secret") = post("/api/v1/auth/login",
    Json.obj("username" -> Json.fromString(username), "password" -> Json.fromString(password)))

  private def createUser(username: String): String =
    // Returns the new user's public key, or fails the test on any other result.
    askSessions[CreateUserResult](CreateUser(Admin, username, None, "user-secret", Set(Roles.User), _)) match
      case CreateUserSuccess(user) => user.publicKey
      case other => fail(s"user not created: $other")

  private def instrumentNames(token: String): List[String] =
    // toOption.get throws if items is not an array of JSON values.
    get("/api/v1/instruments", token).json.hcursor.downField("items").as[List[Json]].toOption.get
      .flatMap(_.hcursor.get[String]("name").toOption)

  @Test def loadedModuleServesItsRouteFromSessionManager(): Unit =
    assertEquals(SetAgentProfileSuccess, askSessions[SetAgentProfileResult](SetAgentProfileValue("name", "Modulo", _)))
    val reply = get("/api/v1/test-module/agent-name")
    assertEquals(200, reply.status)
    assertEquals("Modulo", reply.body)
    // The module's data directory must exist and lie under the program's dataDir.
    val moduleDir = TestModule.context.moduleDataDir
    assertTrue(java.nio.file.Files.isDirectory(moduleDir) && moduleDir.startsWith(dataDir), moduleDir.toString)

  @Test def createdUserSignsInUntilSuspendedAndIsGoneOnceDeleted(): Unit =
    val key = createUser("carol")
    assertEquals(401, login("carol", "not-her-password").status)
    val signedIn = login("carol")
    assertEquals(200, signedIn.status, signedIn.body)
    val token = signedIn.json.hcursor.get[String]("token").toOption.get
    assertEquals(200, get("/api/v1/personas", token).status)
    assertEquals(UpdateUserStatusSuccess,
      askSessions[UpdateUserStatusResult](UpdateUserStatus(Admin, key, IdentityStatus.Suspended, _)))
    // After suspension, both a fresh login and the token issued earlier are refused with 401.
    assertEquals(401, login("carol").status)
    assertEquals(401, get("/api/v1/personas", token).status)
    assertEquals(DeleteUserSuccess, askSessions[DeleteUserResult](DeleteUser(Admin, key, _)))
    assertEquals(GetUserNotFound, askSessions[GetUserResult](GetUser(Admin, key, _)))
    assertEquals(401, login("carol").status)
    // Making the only Owner an Admin must be denied, with a message that names the last Owner.
    askSessions[UpdateUserResult](UpdateUser(Admin, Admin, None, Some(Set(Roles.Admin)), None, _)) match
      case UpdateUserDenied(error) => assertTrue(error.message.contains("last Owner"), error.message)
      case other => fail(s"the last Owner was demoted: $other")

  @Test def customRoleNarrowsTheInstrumentsItsUserSees(): Unit =
    List("summarize", "translate").foreach { name =>
      val created = post("/api/v1/instruments/prompt", Json.obj("id" -> Json.fromString(name),
        "name" -> Json.fromString(name), "description" -> Json.fromString(name),
        "promptTemplate" -> Json.fromString(s"$name {{text}}")), adminToken)
      assertEquals(201, created.status, created.body)
    }
    val key = createUser("dave")
    val token = login("dave").json.hcursor.get[String]("token").toOption.get
    val before = instrumentNames(token)
    assertTrue(before.contains("summarize") && before.contains("translate"), before.toString)
    // The role allows only summarize. The user sees both instruments before the role is assigned
    // and only summarize after it.
    val role = askSessions[CreateCustomRoleResult](CreateCustomRole(Admin, "Summarizer", "",
      CustomRoleConfig(allowedInstruments = Set("summarize")), _)) match
      case CreateCustomRoleSuccess(role) => role
      case other => fail(s"role not created: $other")
    assertTrue(askSessions[UpdateUserResult](UpdateUser(Admin, key, None, None, Some(Some(role.id)), _))
      .isInstanceOf[UpdateUserSuccess])
    assertEquals(List("summarize"), instrumentNames(token))
    assertTrue(instrumentNames(adminToken).contains("translate"), "a custom role narrows only its users")

  @Test def instructionsAndAgentNameReachTheNextPromptAndTheChatCountsInUsage(): Unit =
    // A def, so each use asks SessionManager again for the current stats.
    def usage = askSessions[GetUserUsageStatsResult](GetUserUsageStats(Admin, _)) match
      case GetUserUsageStatsSuccess(stats, count) => (stats.evalCount, count)
      case other => fail(s"no usage: $other")
    val (evalBefore, countBefore) = usage
    assertEquals(SetInstructionsSuccess,
      askSessions[SetInstructionsResult](SetInstructions(Admin, "Always sign off with Toodle-oo.", _)))
    assertEquals(SetAgentProfileSuccess, askSessions[SetAgentProfileResult](SetAgentProfileValue("name", "Bartleby", _)))
    val reply = chat("who are you", adminToken)
    assertEquals(201, reply.status, reply.body)
    awaitActivity(reply.json.hcursor.get[String]("activityId").toOption.get, adminToken)
    assertTrue(stubs.LlmStub.lastPrompt.contains("Always sign off with Toodle-oo."), stubs.LlmStub.lastPrompt)
    assertTrue(stubs.LlmStub.lastPrompt.contains("Bartleby"), stubs.LlmStub.lastPrompt)
    val deadline = System.nanoTime() + 60000000000L
    // Usage is counted after the activity ends, so the test polls for up to 60 s until the count
    // moves.
    while usage._2 == countBefore && System.nanoTime() < deadline do Thread.sleep(200)
    val (evalAfter, countAfter) = usage
    assertEquals(countBefore + 1, countAfter)
    assertTrue(evalAfter > evalBefore, s"$evalBefore -> $evalAfter")

  @Test def accountHandleResolvesToItsUserAndIsTakenForOthers(): Unit =
    val key = createUser("erin")
    // The handle is stored as Erin#1. It resolves from erin#1 and counts as taken when checked as
    // ERIN#1 for another user, so matching ignores case. Checked for its own owner, the same
    // handle is available.
    assertEquals(SetUserSettingSuccess, askSessions[SetUserSettingResult](SetUserSetting(key, "discord", "Erin#1", _)))
    assertEquals(ResolveByAccountSuccess(key), askSessions[ResolveByAccountResult](ResolveByAccount("discord", "erin#1", _)))
    assertEquals(AccountHandleTaken, askSessions[CheckAccountHandleResult](CheckAccountHandle("discord", "ERIN#1", Admin, _)))
    assertEquals(AccountHandleAvailable, askSessions[CheckAccountHandleResult](CheckAccountHandle("discord", "Erin#1", key, _)))
    assertEquals(ResolveByAccountNotFound, askSessions[ResolveByAccountResult](ResolveByAccount("discord", "nobody", _)))
