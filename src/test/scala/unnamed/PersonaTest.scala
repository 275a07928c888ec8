package unnamed

import io.circe.Json
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PersonaTest:
  import TestProgram.*

  private var token = ""

  @BeforeAll def startProgram(): Unit =
    start()
    token = autoLogin()

  /**
   * None when the field is missing or isn't a string.
   */
  private def text(json: Json, field: String): Option[String] = json.hcursor.get[String](field).toOption

  private def create(fields: (String, Json)*): Reply = post("/api/v1/personas", Json.obj(fields*), token)

  @Test def chatWithAPersonaRunsWithItsPreambleAndProvider(): Unit =
    val persona = create("name" -> "Pirate".asJson, "systemPromptPreamble" -> "Speak like a pirate, matey.".asJson,
      "providerPreference" -> Json.obj("provider" -> "openai-compatible".asJson, "textModel" -> "pirate-model".asJson))
    assertEquals(201, persona.status, persona.body)
    val reply = chat("ahoy", token, "personaId" -> persona.json.hcursor.downField("id").focus.get)
    assertEquals(201, reply.status, reply.body)
    // The chat answers 201 before the work ends; awaitActivity polls until completed or failed or
    // 60 s, so a timeout shows up as a non-completed status.
    val activity = awaitActivity(text(reply.json, "activityId").get, token)
    assertEquals(Some("completed"), text(activity, "status"), activity.noSpaces)
    assertTrue(stubs.LlmStub.lastPrompt.contains("Speak like a pirate, matey."), stubs.LlmStub.lastPrompt)
    assertEquals(Some("pirate-model"), text(activity.hcursor.downField("usageStats").focus.get, "model"), activity.noSpaces)

  @Test def adminCreatesReadsUpdatesAndDeletesPersonasThatOutliveTheProgram(): Unit =
    // A body without a name is refused with 400.
    assertEquals(400, create("systemPromptPreamble" -> "Nameless.".asJson).status)
    val created = create("name" -> "Scribe".asJson, "description" -> "Writes things down".asJson,
      "systemPromptPreamble" -> "Write neatly.".asJson, "allowedRoles" -> Json.arr("user".asJson),
      "providerPreference" -> Json.obj("provider" -> "ollama".asJson, "textModel" -> "scribe-model".asJson))
    assertEquals(201, created.status, created.body)
    val id = text(created.json, "id").get
    val listed = get("/api/v1/personas", token).json.hcursor.downField("personas").values.toList.flatten
    assertTrue(listed.exists(text(_, "id").contains(id)), listed.toString)
    assertEquals(Some("Scribe"), text(get(s"/api/v1/personas/$id", token).json, "name"))

    // Sends only a new name and an explicit null providerPreference. The read below expects
    // description, preamble and allowedRoles unchanged and providerPreference null: absent fields
    // are kept, while a JSON null clears one.
    val updated = put(s"/api/v1/personas/$id", Json.obj("name" -> "Clerk".asJson, "providerPreference" -> Json.Null), token)
    assertEquals(200, updated.status, updated.body)
    val read = get(s"/api/v1/personas/$id", token).json
    assertEquals(List(Some("Clerk"), Some("Writes things down"), Some("Write neatly.")),
      List("name", "description", "systemPromptPreamble").map(text(read, _)))
    assertEquals(Some(List("user")), read.hcursor.get[List[String]]("allowedRoles").toOption)
    assertEquals(Some(Json.Null), read.hcursor.downField("providerPreference").focus)

    // A store opened afresh over the program's database file, as the next start opens it
    val pool = ConnectionPool(dataDir.resolve("hefty.db"), 1)
    try
      // The two gets unwrap the lookup and then the found record; either throws if the lookup
      // failed or the id is absent. The pool holds one connection and is closed in finally.
      val stored = PersonaStore(pool).find(id).get.get
      // The cleared preference must be stored as None, not as a leftover value.
      assertEquals(("Clerk", List("user"), None), (stored.name, stored.allowedRoles, stored.providerPreference))
    finally pool.close()

    // Once delete answers 204, reading, updating or deleting the same id each answer 404.
    assertEquals(204, delete(s"/api/v1/personas/$id", token).status)
    assertEquals(404, get(s"/api/v1/personas/$id", token).status)
    assertEquals(404, put(s"/api/v1/personas/$id", Json.obj("name" -> "Ghost".asJson), token).status)
    assertEquals(404, delete(s"/api/v1/personas/$id", token).status)
