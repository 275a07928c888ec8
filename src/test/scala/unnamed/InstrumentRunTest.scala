/*
 * Drives the agent through chats whose lines call run_command, and checks the events it emits for
 * plans, action statuses, cues, stops and completion, along with the stored activity. Most tests
 * log in and open an Events stream before starting the chat they watch. They match events to that
 * chat with the of and actionStatus predicates, which filter on activityId. The last two tests
 * call ActionExecutor.substituteText and LlmResponseParser.parseReflectionResult directly, with no
 * chat at all.
 */
package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** The agent runs instruments while it reasons: plans, action statuses, cues, stops and the loop limit. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstrumentRunTest:
  import TestProgram.*

  // Learning is off so that no learned item recalled into a later prompt carries an earlier request.
  @BeforeAll def startProgram(): Unit =
    // With the loop limit set to 3, the loop-limit test below expects the failure message to name
    // 4 loops.
    start("hefty.cognition.max-reflection-loops = 3\nhefty.knowledge.learning.enabled = false")

  /**
   * Builds the chat line the tests send, with the command as compact JSON; runCommand("echo
   * hello") gives call run_command {"command":"echo hello"}.
   */
  private def runCommand(command: String): String =
    s"call run_command ${Json.obj("command" -> Json.fromString(command)).noSpaces}"

  /** Starts a chat and returns its activity id. */
  private def startChat(message: String, token: String): String =
    val reply = chat(message, token)
    assertEquals(201, reply.status, reply.body)
    reply.json.hcursor.get[String]("activityId").toOption.get

  /**
   * Curried so that of(id) is a Json => Boolean predicate for events.await; contains on the
   * decoded Either is true only when the field exists, is a string and equals the id.
   */
  private def of(activityId: String)(e: Json): Boolean = e.hcursor.get[String]("activityId").contains(activityId)

  private def actionStatus(activityId: String, status: String)(e: Json): Boolean =
    of(activityId)(e) && e.hcursor.get[String]("status").contains(status)

  /**
   * A missing or non-string field reads as "", so a following contains check fails the assertion
   * instead of throwing.
   */
  private def str(e: Json, field: String): String = e.hcursor.get[String](field).getOrElse("")

  @Test def planRunsTheCommandAndTheAnswerCarriesItsOutput(): Unit =
    val token = autoLogin()
    val events = Events(token)
    val id = startChat(runCommand("echo hello"), token)
    // The events are awaited in the order they are expected: plan, then running, then success,
    // then the completed answer.
    val plan = events.await("plan")(of(id))
    assertEquals(Right("run_command"), plan.hcursor.downField("actions").downArray.get[String]("instrument"))
    val running = events.await("action_status")(actionStatus(id, "running"))
    assertEquals(Right("echo hello"), running.hcursor.downField("inputParams").get[String]("command"))
    val done = events.await("action_status")(actionStatus(id, "success"))
    assertEquals(Right("run_command"), done.hcursor.get[String]("instrument"))
    val completed = events.await("activity_completed")(of(id))
    assertEquals("run_command returned: hello", str(completed, "response"))
    assertEquals(Right(1), completed.hcursor.get[Int]("actionsExecuted"))

  @Test def aCommandThatExitsNonZeroIsAFailedActionAndTheAnswerStillComes(): Unit =
    val token = autoLogin()
    val events = Events(token)
    // The command writes to stderr and exits with 3, so the action fails while the activity still
    // completes, and its answer quotes the stderr text.
    val id = startChat(runCommand("echo broken >&2; exit 3"), token)
    val failed = events.await("action_status")(actionStatus(id, "failed"))
    assertTrue(str(failed, "error").contains("NON_ZERO_EXIT"), failed.noSpaces)
    val completed = events.await("activity_completed")(of(id))
    val response = str(completed, "response")
    assertTrue(response.startsWith("run_command failed.") && response.contains("broken"), response)
    assertEquals(Right("completed"), awaitActivity(id, token).hcursor.get[String]("status"))

  @Test def aCommandEndsWhenItFillsItsStderrOrOutlivesItsTimeout(): Unit =
    val token = autoLogin()
    // Writes 100000 x characters to stderr before echoing done; the answer must still be exactly
    // the stdout line.
    val noisy = startChat(runCommand("head -c 100000 /dev/zero | tr '\\0' x >&2; echo done"), token)
    assertEquals(Right("run_command returned: done"), awaitActivity(noisy, token).hcursor.get[String]("response"))
    val events = Events(token)
    val started = System.nanoTime()
    // A 500 ms timeout on a 30 s sleep; the check below allows at most 20 s (20000000000 ns),
    // which is well short of the sleep.
    val slow = startChat(s"call run_command ${Json.obj("command" -> Json.fromString("sleep 30"), "timeout" -> Json.fromInt(500)).noSpaces}", token)
    val failed = events.await("action_status")(actionStatus(slow, "failed"))
    assertTrue(str(failed, "error").contains("TIMEOUT"), failed.noSpaces)
    assertTrue(System.nanoTime() - started < 20000000000L, "the command was stopped at its timeout")

  @Test def aCueSentWhileAnActionRunsReachesTheNextReasoningLoop(): Unit =
    val token = autoLogin()
    val events = Events(token)
    // The 3 s sleep keeps the action running long enough for the cue to arrive while it is in
    // progress.
    val id = startChat(runCommand("sleep 3"), token)
    events.await("action_status")(actionStatus(id, "running"))
    val cue = "Mention the weather in Lisbon as well"
    val sent = post(s"/api/v1/activities/$id/cue", Json.obj("cue" -> Json.fromString(cue)), token)
    assertEquals(202, sent.status, sent.body)
    events.await("cue_injected")(e => of(id)(e) && str(e, "cue") == cue)
    val injected = events.await("cues_injected")(of(id))
    assertEquals(Right(List(cue)), injected.hcursor.get[List[String]]("cues"))
    // loopNumber 1 shows the cue was taken into the reasoning loop after the running action; the
    // final prompt lists it as a "- " line.
    assertEquals(Right(1), injected.hcursor.get[Int]("loopNumber"))
    events.await("activity_completed")(of(id))
    assertTrue(stubs.LlmStub.lastPrompt.contains(s"- $cue"), stubs.LlmStub.lastPrompt)

  @Test def stoppingARunningActivityEndsItAsStopped(): Unit =
    val token = autoLogin()
    val events = Events(token)
    val id = startChat(runCommand("sleep 3"), token)
    events.await("action_status")(actionStatus(id, "running"))
    // The stop route answers 202. The stored activity is then expected with status failed and an
    // empty response.
    val stop = post(s"/api/v1/activities/$id/stop", Json.obj(), token)
    assertEquals(202, stop.status, stop.body)
    events.await("activity_stopped")(of(id))
    // The stop is acknowledged at once; the activity then ends at its next step, as stopped.
    val stored = awaitActivity(id, token)
    assertEquals(Right("failed"), stored.hcursor.get[String]("status"))
    assertEquals("", str(stored, "response"))
    events.await("activity_stopped")(of(id))

  @Test def aModelThatNeverDecidesEndsWithTheLoopLimitFailure(): Unit =
    val token = autoLogin()
    val events = Events(token)
    // Per the test's name, the chat line stall is what the test relies on to keep the model from
    // deciding, so the loop runs until the limit and fails with PROCESSING_ERROR.
    val id = startChat("stall", token)
    val failed = events.await("activity_failed")(of(id))
    val error = failed.hcursor.downField("error")
    assertEquals(Right("PROCESSING_ERROR"), error.get[String]("code"))
    assertTrue(error.get[String]("message").exists(_.contains("maximum number of reasoning loops (4)")), failed.noSpaces)
    val stored = awaitActivity(id, token)
    assertEquals(Right("failed"), stored.hcursor.get[String]("status"))
    assertEquals("", str(stored, "response"))

  @Test def actionReferencesResolveFieldsIndexesAndLeaveUnknownOnesAlone(): Unit =
    // A worked trace. {{action_0_result.name}} takes field name of preview 0, giving a$1b with the
    // $1 kept literally. {{action_1_result}}[1] takes index 1 of the array, giving y. A bare
    // {{action_1_result}} renders the whole array as ["x","y"]. {{action_7_result}} has no
    // preview, since previews.get returns None, so it is left as written.
    val previews = Map(0 -> Json.obj("name" -> Json.fromString("a$1b")), 1 -> Json.arr(Json.fromString("x"), Json.fromString("y")))
    val text = "{{action_0_result.name}} {{action_1_result}}[1] {{action_1_result}} {{action_7_result}}"
    assertEquals("""a$1b y ["x","y"] {{action_7_result}}""", ActionExecutor.substituteText(text, previews.get))

  @Test def lenientParsingRecoversDecisionsButInventsNone(): Unit =
    def parse(s: String) = LlmResponseParser.parseReflectionResult(s)
    // A fenced json block yields its finalResponse. A JSON object wrapped in prose still yields
    // its one action. JSON cut off inside the second action keeps only the complete first action.
    // Prose with no JSON yields None.
    assertEquals(Some("hi"), parse("```json\n{\"finalResponse\": \"hi\"}\n```").flatMap(_.finalResponse))
    val wrapped = """Sure: {"nextPlan":{"actions":[{"instrument":"run_command","parameters":{"command":"ls"}}]}} ok"""
    assertEquals(Some(List("run_command")), parse(wrapped).flatMap(_.nextPlan).map(_.actions.map(_.instrument)))
    val truncated = """{"nextPlan":{"actions":[{"instrument":"a","parameters":{}},{"instrument":"b","parameters":{"x":"{"""
    assertEquals(Some(List("a")), parse(truncated).flatMap(_.nextPlan).map(_.actions.map(_.instrument)))
    assertEquals(None, parse("Let me think about this a little longer."))
