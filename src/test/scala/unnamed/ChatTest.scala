/*
 * Exercises chat end to end over HTTP against a started program whose model is the test stub,
 * which answers plain messages with "You said: <message>" and messages that call run_command with
 * the command's result. ChatChecks holds the checks that must pass for every provider, and its
 * subclasses rerun them with Ollama or the OpenAI-compatible provider. Other classes cover input
 * checks, conversation continuation, secrets in the prompt, failover to a second provider and
 * settings with no provider at all. Each class starts its own program once in @BeforeAll, so tests
 * within a class share data and a logged-in user.
 */
package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** The chat checks that hold with either backend; each subclass starts the program with one. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ChatChecks(settings: String):
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start(settings)

  /**
   * The event stream is opened before chatting so that no event of the new activity can be missed.
   */
  @Test def chatRunsAnActivityAndStreamsItsAnswer(): Unit =
    val token = autoLogin()
    val events = Events(token)
    val reply = chat("hello there", token)
    assertEquals(201, reply.status, reply.body)
    val activityId = reply.json.hcursor.get[String]("activityId").toOption.get
    assertTrue(reply.json.hcursor.get[String]("conversationId").isRight, reply.body)
    events.await("progress")(_.hcursor.get[String]("activityId").contains(activityId))
    val done = events.await("activity_completed")(_.hcursor.get[String]("activityId").contains(activityId))
    assertEquals(Right("You said: hello there"), done.hcursor.get[String]("response"))
    val stored = awaitActivity(activityId, token)
    assertEquals(Right("completed"), stored.hcursor.get[String]("status"))
    // A positive evalCount shows that the stub's reported token usage reached the stored activity.
    assertTrue(stored.hcursor.downField("usageStats").get[Int]("evalCount").exists(_ > 0))

  @Test def secondChatWithTheConversationIdCarriesTheFirstExchange(): Unit =
    val token = autoLogin()
    // forceNew keeps exchanges from earlier tests in this class out of the conversation whose
    // prompt is checked below.
    val first = chat("remember the word zebra", token, "forceNew" -> Json.True).json.hcursor
    val conversationId = first.get[String]("conversationId").toOption.get
    awaitActivity(first.get[String]("activityId").toOption.get, token)
    val second = chat("which word did I give you", token, "conversationId" -> Json.fromString(conversationId))
    assertEquals(201, second.status, second.body)
    assertEquals(Right(conversationId), second.json.hcursor.get[String]("conversationId"))
    val stored = awaitActivity(second.json.hcursor.get[String]("activityId").toOption.get, token)
    assertEquals(Right("completed"), stored.hcursor.get[String]("status"), stored.noSpaces)
    val prompt = stubs.LlmStub.lastPrompt
    assertTrue(prompt.contains("which word did I give you"), prompt)
    // Both the first user message and the stub's reply to it must be in the second call's prompt.
    assertTrue(prompt.contains("remember the word zebra") && prompt.contains("You said: remember the word zebra"), prompt)
    assertEquals(Right(2), get(s"/api/v1/conversations/$conversationId", token).json.hcursor.get[Int]("activityCount"))

  @Test def imageAttachmentReachesTheModelAndIsServedFromTheActivityFiles(): Unit =
    val token = autoLogin()
    val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    // The "../" in the file name must not survive: the file is served below as
    // "<activityId>-dot.png" under attachments.
    val image = Json.obj("fileName" -> Json.fromString("../dot.png"), "mediaType" -> Json.fromString("image/png"),
      "base64Data" -> Json.fromString(png))
    val reply = chat("look at this", token, "attachments" -> Json.arr(image))
    assertEquals(201, reply.status, reply.body)
    val activityId = reply.json.hcursor.get[String]("activityId").toOption.get
    val stored = awaitActivity(activityId, token).hcursor
    assertTrue(stored.get[String]("response").exists(_.startsWith("You said: look at this")), stored.focus.get.noSpaces)
    val attachment = stored.downField("input").downField("attachments").downArray
    // sizeBytes is compared with the decoded length, not with the length of the base64 text.
    assertEquals(Right(java.util.Base64.getDecoder.decode(png).length), attachment.get[Int]("sizeBytes"))
    // The stored activity keeps the attachment's size but not its base64 data.
    assertTrue(attachment.get[String]("base64Data").isLeft, stored.focus.get.noSpaces)
    val served = get(s"/api/v1/activities/$activityId/files/attachments/$activityId-dot.png", token)
    assertEquals(200, served.status, served.body)
    assertTrue(served.body.contains("PNG"))

/** Ollama, the first provider of stubs/stubs.conf. */
class ChatTest extends ChatChecks(""):
  import TestProgram.*

  @Test def chatWithoutAMessageIs400(): Unit =
    val token = autoLogin()
    // A body without a message and a message of only spaces are both 400; the request without a
    // token is 401.
    assertEquals(400, post("/api/v1/chat", Json.obj("conversationId" -> Json.fromString("x")), token).status)
    assertEquals(400, chat("   ", token).status)
    assertEquals(401, post("/api/v1/chat", Json.obj("message" -> Json.fromString("hi"))).status)

  /**
   * Without a conversationId, chat continues the user's latest conversation; forceNew starts a new
   * one.
   */
  @Test def chatWithoutAConversationIdContinuesTheLatestOneUnlessForcedNew(): Unit =
    val token = autoLogin()
    def conversationOf(reply: Reply) = reply.json.hcursor.get[String]("conversationId").toOption.get
    val first = conversationOf(chat("first topic", token, "forceNew" -> Json.True))
    assertEquals(first, conversationOf(chat("more on it", token)))
    assertNotEquals(first, conversationOf(chat("another topic", token, "forceNew" -> Json.True)))

  /**
   * The third answer repeats the first, and the second is not the earlier tool result: each answer
   * comes from the message sent with it, not from one earlier in the conversation.
   */
  @Test def aContinuedConversationAnswersItsCurrentMessageOnly(): Unit =
    val token = autoLogin()
    val call = """call run_command {"command":"echo first"}"""
    def answer(message: String, fields: (String, Json)*) =
      awaitActivity(chat(message, token, fields*).json.hcursor.get[String]("activityId").toOption.get, token)
        .hcursor.get[String]("response")
    assertEquals(Right("run_command returned: first"), answer(call, "forceNew" -> Json.True))
    assertEquals(Right("You said: Thanks, what is the weather like?"), answer("Thanks, what is the weather like?"))
    assertEquals(Right("run_command returned: first"), answer(call))

  @Test def usersSecretsAreListedByNameButNotByValueInThePrompt(): Unit =
    val token = autoLogin()
    // Writing the secret store file directly gives the auto-logged-in user a secret with a known
    // name and value.
    java.nio.file.Files.writeString(dataDir.resolve(SecretStore.fileName),
      """{"local-admin": {"WEATHER_KEY": {"value": "s3cret-value", "description": "weather service"}}}""")
    awaitActivity(chat("what can you use", token).json.hcursor.get[String]("activityId").toOption.get, token)
    val prompt = stubs.LlmStub.lastPrompt
    assertTrue(prompt.contains("WEATHER_KEY"), prompt)
    // The name may appear in the prompt, but the value never may.
    assertFalse(prompt.contains("s3cret-value"), prompt)

/** The OpenAI-compatible provider of stubs/stubs.conf alone. */
class OpenAiChatTest extends ChatChecks(
  """hefty.cognition.llm-providers = [{ provider = "openai-compatible", base-url = "http://127.0.0.1:"${stubs.port}"/llm",
    |  text-model = "stub-model", text-api-key = "stub-key" }]""".stripMargin)

/** A first provider that cannot be reached: the second one answers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProviderFailoverChatTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit =
    // Binding port 0 and closing the socket yields a local port on which nothing listens, so the
    // first provider's calls fail to connect.
    val closed = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    // In this s-interpolator, "$$" leaves a literal "${stubs.port}", which the settings resolve to
    // the stub's port.
    start(s"""hefty.cognition.llm-providers = [
             |  { provider = "ollama", base-url = "http://127.0.0.1:$closed/llm", text-model = "stub-model" }
             |  { provider = "openai-compatible", base-url = "http://127.0.0.1:"$${stubs.port}"/llm", text-model = "stub-model", text-api-key = "stub-key" }
             |]""".stripMargin)

  @Test def secondProviderAnswersWhenTheFirstIsDown(): Unit =
    val token = autoLogin()
    val reply = chat("are you there", token)
    assertEquals(201, reply.status, reply.body)
    val stored = awaitActivity(reply.json.hcursor.get[String]("activityId").toOption.get, token)
    assertEquals(Right("completed"), stored.hcursor.get[String]("status"), stored.noSpaces)
    assertEquals(Right("You said: are you there"), stored.hcursor.get[String]("response"))

/** Settings that name no LLM provider; each subclass starts the program with one. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class NoProviderChecks(settings: String):
  import TestProgram.*

  /**
   * withStubsConf = false leaves out the stub provider settings, so only the settings passed here
   * decide the providers.
   */
  @BeforeAll def startProgram(): Unit = start(settings, withStubsConf = false)

  @Test def chatIs503AndLeavesNothingBehind(): Unit =
    val token = autoLogin()
    val reply = chat("hello", token)
    assertEquals(503, reply.status, reply.body)
    assertTrue(reply.body.contains("No cognition provider is configured"), reply.body)
    // totalCount 0 shows that the refused chat created no conversation.
    assertEquals(Right(0), get("/api/v1/conversations", token).json.hcursor.get[Int]("totalCount"))

/** The shipped settings. */
class NoProviderChatTest extends NoProviderChecks("")

/** An empty provider list. */
class EmptyProviderListChatTest extends NoProviderChecks("hefty.cognition.llm-providers = []")
