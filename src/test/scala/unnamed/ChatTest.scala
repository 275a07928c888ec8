package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start()

  @Test def chatRunsAnActivityAndStreamsItsAnswer(): Unit =
    val token = autoLogin()
    val events = Events(token)
    val reply = chat("hello there", token)
    assertEquals(201, reply.status, reply.body)
    val activityId = reply.json.hcursor.get[String]("activityId").toOption.get
    val done = events.await("activity_completed")(_.hcursor.get[String]("activityId").contains(activityId))
    assertEquals(Right("You said: hello there"), done.hcursor.get[String]("response"))
    val stored = awaitActivity(activityId, token)
    assertEquals(Right("completed"), stored.hcursor.get[String]("status"))
    assertTrue(stored.hcursor.downField("usageStats").get[Int]("evalCount").exists(_ > 0))
