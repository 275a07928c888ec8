/*
 * Checks in multi-user mode that a persona's access fields decide who can list, read and chat with
 * it. The owner made at setup creates every persona. alice and bob are ordinary users, created
 * through the session manager and signed in with "<name>-secret". One persona has no access
 * fields, one allows the "user" role and one allows only alice's public key; bob's listing, reads
 * and chat are checked against these.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Json
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}


@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PersonaAccessTest:
  import TestProgram.*

  /**
   * Filled in by startProgram: persona() sends with the owner's token, and user() passes the
   * owner's key to CreateUser.
   */
  private var owner = ""
  private var ownerKey = ""

  @BeforeAll def startProgram(): Unit =
    start("hefty.session.multi-user-enabled = true")
    val setup = post("/api/v1/auth/setup", Json.obj("username" -> "owner".asJson, "password" -> "owner-secret".asJson))
    assertEquals(201, setup.status, setup.body)
    owner = setup.json.hcursor.get[String]("token").toOption.get
    ownerKey = setup.json.hcursor.downField("user").get[String]("publicKey").toOption.get

  /** Creates a user through the module API and signs them in; gives their key and token. */
  private def user(name: String): (String, String) =
    val key = askSessions[SessionManager.CreateUserResult](
      SessionManager.CreateUser(ownerKey, name, None, s"$name-secret", Set(Role.User), _)) match
      case SessionManager.CreateUserSuccess(record) => record.publicKey
      case other => fail(other.toString)
    val login = post("/api/v1/auth/login", Json.obj("username" -> name.asJson, "password" -> s"$name-secret".asJson))
    (key, login.json.hcursor.get[String]("token").toOption.get)

  /**
   * Access pairs are appended to the body, so with none given the persona has neither allowedRoles
   * nor allowedUserKeys. Returns the new id.
   */
  private def persona(name: String, access: (String, Json)*): String =
    val r = post("/api/v1/personas", Json.obj(Seq("name" -> name.asJson, "systemPromptPreamble" -> s"You are $name.".asJson) ++ access*), owner)
    assertEquals(201, r.status, r.body)
    r.json.hcursor.get[String]("id").toOption.get

  @Test def aUserSeesReadsAndChatsOnlyWithPersonasOpenToThem(): Unit =
    val (aliceKey, alice) = user("alice")
    val (_, bob) = user("bob")
    val open = persona("Open")
    val forUsers = persona("ForUsers", "allowedRoles" -> Json.arr("user".asJson))
    val alices = persona("Alices", "allowedUserKeys" -> Json.arr(aliceKey.asJson))

    // bob must see exactly the open persona and the one allowed to the user role. The persona
    // allowed only to alice's key must be hidden. A missing "personas" field flattens to an empty
    // list.
    val listed = get("/api/v1/personas", bob).json.hcursor.downField("personas").values.toList.flatten
    assertEquals(Set(open, forUsers), listed.flatMap(_.hcursor.get[String]("id").toOption).toSet)
    assertEquals(200, get(s"/api/v1/personas/$open", bob).status)
    assertEquals(200, get(s"/api/v1/personas/$forUsers", bob).status)
    assertEquals(200, get(s"/api/v1/personas/$alices", alice).status)
    assertEquals(403, get(s"/api/v1/personas/$alices", bob).status)
    // Chatting with a persona bob can't read is refused with the same 403 as reading it.
    val refused = chat("hello", bob, "personaId" -> alices.asJson)
    assertEquals(403, refused.status, refused.body)
