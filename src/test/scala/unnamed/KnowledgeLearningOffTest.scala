/*
 * Starts the program with learning disabled and runs a chat with a run_command action. The
 * activity's embedding is still stored, but no learning event is emitted and no knowledge item is
 * saved.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KnowledgeLearningOffTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start("hefty.knowledge.learning.enabled = false")

  @Test def withLearningOffNothingIsSaved(): Unit =
    val token = autoLogin()
    val events = Events(token)
    val reply = chat("List the report files\ncall run_command {\"command\":\"echo report.txt\"}", token)
    val activityId = reply.json.hcursor.get[String]("activityId").toOption.get
    events.await("activity_completed")(_.hcursor.get[String]("activityId").contains(activityId))
    // The activity is still embedded; only learning is off.
    assertEquals(768 * 4, ProgramDatabase.awaitEmbeddingBytes(activityId))
    // An await with a limit of 5 that throws AssertionError is how the test shows that no learning
    // event came.
    assertThrows(classOf[AssertionError], () => events.await("learning", 5)())
    assertEquals(Nil, ProgramDatabase.column("SELECT id FROM knowledge_items"))
