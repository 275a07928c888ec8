/*
 * Checks conversations, activities and their files over HTTP in multi-user mode, with an owner
 * created through setup and a second user created by a message to the session manager. @BeforeAll
 * starts the program once and stores both users' tokens in fields that every test reads. One test
 * walks one conversation through create, chat, rename, file serving, path escapes, archive, resume
 * and delete, checking both the API and the directories on disk. The others check that the second
 * user cannot reach the owner's data and that stop and cue reach a running activity.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.Files
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

/** Conversations and activities over HTTP, in multi-user mode with an owner and a second user. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConversationsTest:
  import TestProgram.*

  private var owner = ""
  private var other = ""

  @BeforeAll def startProgram(): Unit =
    // The reflection loop limit is set far above anything the tests reach, so the loop count does
    // not end an activity early, such as the stalled one below that must stay running until it is
    // stopped.
    start("hefty.session.multi-user-enabled = true\nhefty.cognition.max-reflection-loops = 100000")
    val setup = post("/api/v1/auth/setup", Json.obj("username" -> Json.fromString("owner"), "password" -> Json.fromString("owner-pass")))
    owner = setup.json.hcursor.get[String]("token").toOption.get
    val ownerKey = setup.json.hcursor.downField("user").get[String]("publicKey").toOption.get
    // The owner's public key, from the setup reply, is the one asking; the final "_" is the actor
    // to reply to.
    val created = askSessions[SessionManager.CreateUserResult](
      SessionManager.CreateUser(ownerKey, "other", None, "other-pass", Set(Roles.User), _))
    assertTrue(created.isInstanceOf[SessionManager.CreateUserSuccess], created.toString)
    other = post("/api/v1/auth/login", Json.obj("username" -> Json.fromString("other"), "password" -> Json.fromString("other-pass")))
      .json.hcursor.get[String]("token").toOption.get

  /**
   * A missing field fails the test and shows the whole reply body.
   */
  private def str(reply: Reply, field: String): String = reply.json.hcursor.get[String](field).toOption.getOrElse(fail(reply.body))

  /**
   * Conversation directories are named "<title>-<id>", so the match is on the id suffix.
   */
  private def conversationDirs(id: String): List[String] =
    Files.list(dataDir.resolve("conversations")).iterator().asScala.map(_.getFileName.toString).filter(_.endsWith(id)).toList

  private def listed(query: String, token: String = owner): List[String] =
    get(s"/api/v1/conversations$query", token).json.hcursor.downField("conversations").values.toList.flatten
      .flatMap(_.hcursor.get[String]("id").toOption)

  @Test def manageConversationsAndActivities(): Unit =
    val created = post("/api/v1/conversations", Json.obj("title" -> Json.fromString("Trip plans")), owner)
    assertEquals(201, created.status, created.body)
    val id = str(created, "id")
    // The space in "Trip plans" becomes "_" in the directory name.
    assertEquals(List(s"Trip_plans-$id"), conversationDirs(id))
    // A conversation without a body gets no title; it stays idle for the status listings below.
    val untitled = str(post("/api/v1/conversations", token = owner), "id")

    // The command writes note.txt into the activity's files, which are served below.
    val reply = chat("""call run_command {"command":"echo hi > note.txt"}""", owner, "conversationId" -> Json.fromString(id))
    val activityId = str(reply, "activityId")
    val activity = awaitActivity(activityId, owner).hcursor
    assertEquals(Right("completed"), activity.get[String]("status"), activity.focus.get.noSpaces)
    assertTrue(activity.get[String]("response").exists(_.startsWith("run_command returned")), activity.focus.get.noSpaces)
    // At least two loops: one that calls run_command and one that answers with its result.
    assertTrue(activity.downField("reasoningLoops").values.exists(_.size >= 2), activity.focus.get.noSpaces)

    val detail = get(s"/api/v1/conversations/$id", owner).json.hcursor
    assertEquals(Right("Trip plans"), detail.get[String]("title"))
    assertEquals(Some(List(activityId)), detail.downField("recentActivities").values.map(_.toList.flatMap(_.hcursor.get[String]("id").toOption)))
    val activities = get(s"/api/v1/conversations/$id/activities?limit=5", owner)
    assertEquals(Some(1), activities.json.hcursor.downField("activities").values.map(_.size), activities.body)

    val renamed = patch(s"/api/v1/conversations/$id", Json.obj("title" -> Json.fromString("Holiday")), owner)
    assertEquals(Right("Holiday"), renamed.json.hcursor.get[String]("title"), renamed.body)
    // Renaming moves the directory to the new title.
    assertEquals(List(s"Holiday-$id"), conversationDirs(id))
    val file = get(s"/api/v1/activities/$activityId/files/note.txt", owner)
    assertEquals(200, file.status, file.body)
    assertEquals("hi", file.body.trim)

    val dir = dataDir.resolve("conversations").resolve(s"Holiday-$id")
    Files.writeString(dataDir.resolve("conversations/secret.txt"), "secret")
    // The secret lies outside the conversation directory; the link inside it points there.
    Files.createSymbolicLink(dir.resolve("link.txt"), dataDir.resolve("conversations/secret.txt"))
    // Encoded and plain "../" and the symlink must each be refused with 403 or 404 without leaking
    // the content; the encoded form must be exactly 403.
    for path <- List("..%2Fsecret.txt", "link.txt", "../secret.txt", "%2e%2e/secret.txt") do
      val refused = get(s"/api/v1/activities/$activityId/files/$path", owner)
      assertTrue(refused.status == 403 || refused.status == 404, s"$path: ${refused.status}")
      assertFalse(refused.body.contains("secret"), refused.body)
    assertEquals(403, get(s"/api/v1/activities/$activityId/files/..%2Fsecret.txt", owner).status)

    assertEquals(200, post(s"/api/v1/conversations/$id/archive", token = owner).status)
    assertEquals(List(id), listed("?status=archived"))
    val idle = listed("?status=idle")
    assertTrue(idle.contains(untitled) && !idle.contains(id), idle.toString)
    val all = listed("?limit=10")
    assertTrue(all.contains(id) && all.contains(untitled), all.toString)
    // Offset paging must match a slice of the unpaged list: offset 1 with limit 1 is the second
    // entry.
    assertEquals(all.slice(1, 2), listed("?limit=1&offset=1"))
    assertEquals(200, post(s"/api/v1/conversations/$id/resume", token = owner).status)
    assertEquals(Right("idle"), get(s"/api/v1/conversations/$id", owner).json.hcursor.get[String]("status"))

    assertEquals(200, delete(s"/api/v1/conversations/$id", owner).status)
    // Deleting removes the directory and makes both the conversation and its activity 404.
    assertEquals(Nil, conversationDirs(id))
    assertEquals(404, get(s"/api/v1/conversations/$id", owner).status)
    assertEquals(404, get(s"/api/v1/activities/$activityId", owner).status)

  @Test def anotherUsersConversationIsRefused(): Unit =
    val otherEvents = Events(other)
    val reply = chat("my own plans", owner, "forceNew" -> Json.True)
    val id = str(reply, "conversationId")
    val activityId = str(reply, "activityId")
    awaitActivity(activityId, owner)
    // The second user's event stream must receive no completion of the owner's activity within the
    // short wait, so await fails with an AssertionError.
    assertThrows(classOf[AssertionError], () => otherEvents.await("activity_completed", 2)())
    val refused = chat("let me in", other, "conversationId" -> Json.fromString(id))
    // Chat into someone else's conversation, or into one that does not exist, is 400.
    assertEquals(400, refused.status, refused.body)
    assertTrue(refused.body.contains("access denied"), refused.body)
    val missing = chat("and this one", other, "conversationId" -> Json.fromString("no-such-conversation"))
    assertEquals(400, missing.status, missing.body)
    val conversation = s"/api/v1/conversations/$id"
    val activity = s"/api/v1/activities/$activityId"
    val attempts = List(
      get(conversation, other), patch(conversation, Json.obj("title" -> Json.fromString("Mine")), other),
      delete(conversation, other), post(s"$conversation/archive", token = other), post(s"$conversation/resume", token = other),
      get(s"$conversation/activities", other), get(activity, other), get(s"$activity/files/x.txt", other),
      post(s"$activity/stop", token = other), post(s"$activity/cue", Json.obj("cue" -> Json.fromString("hi")), other))
    // Each endpoint for the owner's conversation or activity must refuse the second user with 403
    // or 404.
    attempts.foreach(r => assertTrue(r.status == 403 || r.status == 404, s"${r.status} ${r.body}"))
    assertEquals(Nil, listed("", other))
    val kept = get(conversation, owner).json.hcursor
    // The owner's conversation is unchanged by those attempts: its title is still the first
    // message and it has one activity.
    assertEquals(Right("my own plans"), kept.get[String]("title"))
    assertEquals(Right(1), kept.get[Int]("activityCount"))

  @Test def stopAndCueReachARunningActivity(): Unit =
    val events = Events(owner)
    // "stall" keeps the stubbed activity running, so stop and cue find it in progress.
    val activityId = str(chat("stall", owner, "forceNew" -> Json.True), "activityId")
    val path = s"/api/v1/activities/$activityId"
    assertEquals(202, post(s"$path/cue", Json.obj("cue" -> Json.fromString("mention the harbour")), owner).status)
    events.await("cue_injected")(_.hcursor.get[String]("cue").contains("mention the harbour"))
    val deadline = System.nanoTime() + 60.seconds.toNanos
    // The cue reaches a later model call, so the stub's last prompt is polled for up to 60 seconds
    // until it holds the cue.
    while !stubs.LlmStub.lastPrompt.contains("mention the harbour") && System.nanoTime() < deadline do Thread.sleep(100)
    assertTrue(stubs.LlmStub.lastPrompt.contains("mention the harbour"))
    assertEquals(202, post(s"$path/stop", token = owner).status)
    events.await("activity_stopped")(_.hcursor.get[String]("activityId").contains(activityId))
    assertEquals(Right("failed"), awaitActivity(activityId, owner).hcursor.get[String]("status"))
    // A stopped activity is not running anymore, so a second stop is 409.
    assertEquals(409, post(s"$path/stop", token = owner).status)
