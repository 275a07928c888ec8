/*
 * Exercises the instrument catalogue over HTTP. It creates each instrument kind through its own
 * route or through /dynamic and calls each one in a chat, then covers updating a prompt template,
 * deleting, rejecting bad bodies, timeout overrides and what each role may see. One program and
 * one auto-login token are set up in startProgram, and every helper defaults to that token. The
 * tests share one catalogue, and the instrument names differ from test to test. Instruments point
 * at the stub endpoints under stubsUrl (echo, feed, mcp), and results are read from the finished
 * activity's response.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Json
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import scala.concurrent.ExecutionContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstrumentsTest:
  import TestProgram.*

  /**
   * Empty until startProgram runs; the per-class lifecycle lets that non-static setup fill it once
   * for every test.
   */
  private var token = ""

  @BeforeAll def startProgram(): Unit =
    start()
    token = autoLogin()

  /**
   * Throws the parse failure, so a malformed body in a test fails at once instead of being sent.
   */
  private def js(s: String): Json = parse(s).fold(e => throw e, identity)

  private def create(route: String, body: String): Reply =
    post(s"/api/v1/instruments$route", js(body), token)

  /**
   * Reads the name of each entry under items; if items is absent, the result is an empty list.
   */
  private def names(as: String = token): List[String] =
    get("/api/v1/instruments", as).json.hcursor.downField("items").values.toList.flatten
      .flatMap(_.hcursor.get[String]("name").toOption)

  /** The answer of a chat that sends `message`. */
  private def answer(message: String, as: String = token): String =
    // Starting the chat must return 201 with an activityId, and the answer is read once that
    // activity has finished.
    val reply = chat(message, as)
    assertEquals(201, reply.status, reply.body)
    val id = reply.json.hcursor.get[String]("activityId").toOption.get
    awaitActivity(id, as).hcursor.get[String]("response").getOrElse("")

  @Test def eachKindMadeThroughItsRouteOrDynamicAnswersInAChatWithWhatItsTargetComputed(): Unit =
    val u = stubsUrl
    // route, body, chat line, text the answer must hold, text it must not hold
    val cases = List(
      ("/prompt", """{"id":"p1","name":"shout","description":"Shouts","promptTemplate":"Shout the word {{word}}"}""",
        """call shout {"word":"harbour"}""", "Answer: Shout the word harbour", "{{word}}"),
      ("/dynamic", """{"sourceType":"custom_prompt","name":"jsonify","description":"As JSON",
         "config":{"promptTemplate":"Describe {{city}} as JSON","parseAsJson":true}}""",
        """call jsonify {"city":"Oslo"}""", "Describe Oslo as JSON", "INVALID_JSON"),
      ("/api-endpoint", s"""{"id":"e1","name":"echo_post","description":"Posts","method":"POST",
         "urlTemplate":"$u/echo/items/{{item}}","headers":{"X-Tag":"{{tag}}"},"bodyTemplate":"{\\"note\\":\\"{{note}}\\"}"}""",
        """call echo_post {"item":"apple","tag":"green","note":"ripe"}""", "/echo/items/apple", "{{item}}"),
      ("/dynamic", s"""{"sourceType":"api_endpoint","name":"echo_get","description":"Gets",
         "config":{"method":"GET","urlTemplate":"$u/echo/search?q={{q}}","responseMapping":"query"}}""",
        """call echo_get {"q":"tea"}""", "q=tea", "/echo/search"),
      ("/rss-feed", s"""{"id":"f1","name":"news","description":"News","url":"$u/feed"}""",
        """call news {"limit":2}""", "Maintenance window", "New contributor guide"),
      ("/dynamic", s"""{"sourceType":"rss_feed","name":"headline","description":"Top item","config":{"url":"$u/feed","maxItems":1}}""",
        """call headline {}""", "Release 1.2 is out", "Maintenance window"),
      ("/mcp-client", s"""{"id":"calc","name":"calc","url":"$u/mcp"}""",
        """call calc_add {"a":2,"b":40}""", "42", "failed"),
      ("/dynamic", s"""{"sourceType":"mcp_client","name":"words","description":"Words","config":{"endpointUrl":"$u/mcp"}}""",
        """call words_reverse {"text":"stressed"}""", "desserts", "failed"))
    // Each tuple holds a route, a creation body, a chat line, text the answer must contain and
    // text it must not. For example, the prompt instrument must fill {{word}}, so a raw {{word}}
    // left in the answer fails the check.
    for (route, body, line, expected, absent) <- cases do
      val created = create(route, body)
      assertEquals(201, created.status, s"$route: ${created.body}")
      // The instrument name is the second word of the chat line. For MCP clients it is the
      // client's name joined to the tool name, as in calc_add.
      val name = line.split(' ')(1)
      assertTrue(names().contains(name), s"$name is not listed")
      val reply = answer(line)
      assertTrue(reply.contains(expected) && !reply.contains(absent), s"$line answered: $reply")
    // Header and body templates take the parameters; a body value is escaped into its JSON.
    val echoed = parse(answer("""call echo_post {"item":"pear","tag":"blue","note":"say \"hi\""}""")
      .stripPrefix("echo_post returned: ")).fold(e => throw e, _.hcursor)
    assertEquals(Right("blue"), echoed.downField("headers").get[String]("X-Tag"))
    assertEquals(Right("say \"hi\""), echoed.get[String]("body").flatMap(parse).flatMap(_.hcursor.get[String]("note")))
    // Registering the calc client added one instrument per MCP tool, each named with the calc_
    // prefix.
    assertEquals(List("calc_add", "calc_reverse"), names().filter(_.startsWith("calc_")))

  @Test def promptTemplateUpdatedThroughPutIsTheOneTheNextCallFills(): Unit =
    assertEquals(201, create("/prompt", """{"id":"g","name":"greet","description":"Greets","promptTemplate":"Greet {{name}} warmly"}""").status)
    val update = """{"description":"Says goodbye","promptTemplate":"Say farewell to {{person}}","maxTokens":200,
      "parseAsJson":false,"modelHint":"fast","riskLevel":"ReadOnly"}"""
    // PUT replaces the template and its settings. Once the placeholder changes to {{person}}, the
    // shown inputSchema gains a person property and the next call fills it.
    val updated = put("/api/v1/instruments/dynamic/greet/prompt", js(update), token)
    assertEquals(200, updated.status, updated.body)
    val shown = get("/api/v1/instruments/greet", token).json.hcursor
    assertEquals(Right("Say farewell to {{person}}"), shown.downField("promptConfig").get[String]("promptTemplate"))
    assertEquals(Right("ReadOnly"), shown.get[String]("riskLevel"))
    assertTrue(shown.downField("promptConfig").downField("inputSchema").downField("properties").downField("person").succeeded)
    val reply = answer("""call greet {"person":"Ada"}""")
    assertTrue(reply.contains("Answer: Say farewell to Ada"), reply)
    // A PUT for a name that does not exist answers 404 instead of creating the instrument.
    assertEquals(404, put("/api/v1/instruments/dynamic/nobody/prompt", js(update), token).status)

  @Test def deletingRemovesDynamicInstrumentsButNotRunCommand(): Unit =
    val u = stubsUrl
    assertEquals(201, create("/rss-feed", s"""{"id":"gone","name":"gone","description":"x","url":"$u/feed"}""").status)
    // After a successful delete, both reading the instrument and deleting it again answer 404.
    assertEquals(204, delete("/api/v1/instruments/dynamic/gone", token).status)
    assertEquals(404, get("/api/v1/instruments/gone", token).status)
    assertEquals(404, delete("/api/v1/instruments/dynamic/gone", token).status)
    // An MCP client's id removes every instrument it made.
    assertEquals(201, create("/mcp-client", s"""{"id":"tmp","name":"tmp","url":"$u/mcp"}""").status)
    assertEquals(204, delete("/api/v1/instruments/dynamic/tmp", token).status)
    assertFalse(names().exists(_.startsWith("tmp_")), names().toString)
    // run_command cannot be deleted through the dynamic route and stays readable afterwards.
    assertEquals(404, delete("/api/v1/instruments/dynamic/run_command", token).status)
    assertEquals(200, get("/api/v1/instruments/run_command", token).status)

  @Test def invalidBodiesUnknownTypesAndTakenNamesAre400(): Unit =
    // The bodies in turn lack required fields, use the unknown sourceType ftp, give an RSS config
    // with no url, and take the existing name run_command; each answers 400.
    assertEquals(400, create("/prompt", """{"name":"half"}""").status)
    assertEquals(400, create("/dynamic", """{"sourceType":"ftp","name":"f","description":"d","config":{}}""").status)
    assertEquals(400, create("/dynamic", """{"sourceType":"rss_feed","name":"nourl","description":"d","config":{}}""").status)
    assertEquals(400, create("/rss-feed", s"""{"id":"r","name":"run_command","description":"d","url":"$stubsUrl/feed"}""").status)
    // The rejected attempt to reuse run_command's name left its category as shell.
    assertEquals(Right("shell"), get("/api/v1/instruments/run_command", token).json.hcursor.get[String]("category"))
    assertFalse(names().exists(n => n == "half" || n == "f" || n == "nourl"))

  @Test def timeoutOverridesShowAndAreReadBackByAFreshCatalogue(): Unit =
    assertEquals(201, create("/rss-feed", s"""{"id":"timed","name":"timed","description":"d","url":"$stubsUrl/feed"}""").status)
    // The body sets overrides for run_command by name and for _rss_feed.
    val body = js("""{"overrides":{"run_command":{"maxTimeoutMs":4321},"_rss_feed":{"maxTimeoutMs":777}}}""")
    assertEquals(200, put("/api/v1/instruments/timeouts", body, token).status)
    val shown = get("/api/v1/instruments/timeouts", token).json
    assertEquals(Right(4321L), shown.hcursor.downField("overrides").downField("run_command").get[Long]("maxTimeoutMs"))
    def row(n: String) = shown.hcursor.downField("instruments").values.toList.flatten.find(_.hcursor.get[String]("name").contains(n)).get.hcursor
    assertEquals((Right(4321L), Right(true)), (row("run_command").get[Long]("effectiveMaxMs"), row("run_command").get[Boolean]("hasOverride")))
    // The timed feed picks up the _rss_feed value of 777 but reports hasOverride false. Only
    // run_command, overridden by its own name, reports true.
    assertEquals((Right(777L), Right(false)), (row("timed").get[Long]("effectiveMaxMs"), row("timed").get[Boolean]("hasOverride")))
    // What a restart reads: a new catalogue over the same data directory.
    val ctx = TestModule.context
    // A second InstrumentManager built over the same dataDir must read back both overrides that
    // the PUT stored.
    val fresh = InstrumentManager(dataDir, DynamicHttpClient(using ctx.actorSystem), () => null, () => null)(using ExecutionContext.global)
    assertEquals(4321L, fresh.resolveMaxTimeout("run_command"))
    assertEquals(Map("run_command" -> 4321L, "_rss_feed" -> 777L), fresh.timeoutConfig.overrides.map((k, v) => k -> v.maxTimeoutMs))
    assertEquals(Set("run_command", "_rss_feed"), fresh.timeoutConfig.userOverrideNames)

  @Test def aPlainUserDoesNotSeeRunCommandButAnAdminDoes(): Unit =
    assertEquals(201, create("/rss-feed", s"""{"id":"b","name":"bulletin","description":"d","url":"$stubsUrl/feed"}""").status)
    // The auto-login user's public key acts as the owner that creates the test users.
    val owner = post("/api/v1/auth/auto-login").json.hcursor.downField("user").get[String]("publicKey").toOption.get
    for (user, role, seesRunCommand) <- List(("plain", Roles.User, false), ("boss", Roles.Admin, true)) do
      val made = askSessions[SessionManager.CreateUserResult](
        SessionManager.CreateUser(owner, user, None, "a-long-password-1", Set(role), _))
      assertTrue(made.isInstanceOf[SessionManager.CreateUserSuccess], made.toString)
      val login = post("/api/v1/auth/login", Json.obj("username" -> Json.fromString(user), "password" -> Json.fromString("a-long-password-1")))
      val userToken = login.json.hcursor.get[String]("token").toOption.get
      val seen = names(userToken)
      assertTrue(seen.contains("bulletin"), seen.toString)
      assertEquals(seesRunCommand, seen.contains("run_command"), s"$user sees $seen")
      // A plain user gets 404 when reading run_command directly; an admin gets 200.
      assertEquals(if seesRunCommand then 200 else 404, get("/api/v1/instruments/run_command", userToken).status)
      // Nor is it offered to the LLM in that user's chat.
      assertEquals("You said: hello", answer("hello", userToken))
      // The LLM stub's last prompt lists the instruments offered as "- name:" lines, so
      // run_command must appear there only for the admin.
      val offered = stubs.LlmStub.lastPrompt
      assertTrue(offered.contains("- bulletin:"), offered)
      assertEquals(seesRunCommand, offered.contains("- run_command:"), s"$user is offered: $offered")
