/*
 * Checks that finished activities teach skills, antipatterns and entities, and that later chats
 * recall them. ProgramDatabase reads hefty.db in the program's data directory over SQLite. The
 * tests run chats, await learning events, and compare them with knowledge_items rows, the
 * activity's enrichment and the LLM stub's last prompt. OrderAnnotation fixes the order of the
 * tests, which share one program and one Events stream.
 */
package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, MethodOrderer, Order, Test, TestInstance, TestMethodOrder}

import java.sql.DriverManager

/** Reads rows of the program's database: the first column of each row of `query` with `params`. */
object ProgramDatabase:
  /**
   * Opens a fresh connection on each call and binds params as strings from index 1, as JDBC counts
   * them. It returns the first column of every row, or Nil when there are none, and the finally
   * block closes the connection even if the query fails.
   */
  def column(query: String, params: String*): List[String] =
    val conn = DriverManager.getConnection(s"jdbc:sqlite:${TestProgram.dataDir.resolve("hefty.db")}")
    try
      val stmt = conn.prepareStatement(query)
      params.zipWithIndex.foreach((p, i) => stmt.setString(i + 1, p))
      val rs = stmt.executeQuery()
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
    finally conn.close()

  /** Polls until the activity's embedding is stored and returns its size in bytes. */
  def awaitEmbeddingBytes(activityId: String): Int =
    // Gives up after 60 s and then returns 0, so a missing embedding fails the size assertion
    // instead of hanging.
    val deadline = System.nanoTime() + 60000000000L
    var size = List.empty[String]
    while { size = column("SELECT length(embedding) FROM activity_embeddings WHERE activity_id = ?", activityId)
            size.isEmpty && System.nanoTime() < deadline } do Thread.sleep(200)
    size.headOption.map(_.toInt).getOrElse(0)

// The store is shared: the first test expects the run_command entity to be new.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class KnowledgeTest:
  import TestProgram.*

  private var token = ""
  private var events: Events = null

  @BeforeAll def startProgram(): Unit =
    start()
    token = autoLogin()
    events = Events(token)

  private def chatId(message: String, newConversation: Boolean = false): String =
    // forceNew makes the chat start a new conversation, keeping earlier exchanges out of its
    // context.
    val fields = if newConversation then Seq("forceNew" -> Json.True) else Nil
    chat(message, token, fields*).json.hcursor.get[String]("activityId").toOption.get

  private def names(cursor: io.circe.ACursor, field: String): List[String] =
    // A missing or non-array field gives Nil instead of failing.
    cursor.downField(field).as[List[Json]].getOrElse(Nil).flatMap(_.hcursor.get[String]("name").toOption)

  private def learningOf(activityId: String): Json =
    events.await("learning")(_.hcursor.get[String]("activityId").contains(activityId))

  @Test @Order(1) def learnsFromAnActionAndRecallsItInALaterChat(): Unit =
    val first = chatId("List the quarterly report files\ncall run_command {\"command\":\"echo report.txt\"}", newConversation = true)
    val learning = learningOf(first)
    val skill = "run_command for: List the quarterly report files"
    assertEquals(List(skill, "run_command"), names(learning.hcursor, "learnings"), learning.noSpaces)
    // The counts are read in the order skills, antipatterns, entities; a missing count reads as -1
    // and so never matches.
    assertEquals(List(1, 0, 1), List("skillsSaved", "antipatternsSaved", "entitiesSaved").map(learning.hcursor.get[Int](_).getOrElse(-1)))
    // Sorting knowledge_type in descending order puts skill before entity, which fixes the list
    // order compared below.
    val saved = "SELECT knowledge_type || ':' || name FROM knowledge_items WHERE source_activity_id = ? ORDER BY knowledge_type DESC"
    assertEquals(List(s"skill:$skill", "entity:run_command"), ProgramDatabase.column(saved, first))
    // The default embedding dimension, as float32 values.
    assertEquals(768 * 4, ProgramDatabase.awaitEmbeddingBytes(first))

    // The same request without a call line is matched against the stored skill and entity, and
    // both appear in the enrichment and the prompt.
    val later = chatId("List the quarterly report files")
    val enrichment = awaitActivity(later, token).hcursor.downField("enrichment")
    assertEquals(List(skill), names(enrichment, "matchedSkills"))
    assertEquals(List("run_command"), names(enrichment, "entityReferences"))
    val prompt = stubs.LlmStub.lastPrompt
    assertTrue(prompt.contains(skill) && prompt.contains("Call run_command with the parameters the request names."), prompt)
    assertTrue(prompt.contains("run_command was used for: List the quarterly report files"), prompt)

    // Asked again, the knowledge is the same as the stored one; a chat without actions is not learned from.
    val again = chatId("List the quarterly report files\ncall run_command {\"command\":\"echo report.txt\"}")
    val plain = chatId("Good morning", newConversation = true)
    // Waiting for both embeddings means both activities were processed before the test checks that
    // neither produced a learning event.
    List(again, plain).foreach(id => ProgramDatabase.awaitEmbeddingBytes(id))
    assertThrows(classOf[AssertionError], () => events.await("learning", 5)(e =>
      List(again, plain).exists(e.hcursor.get[String]("activityId").contains)))
    assertEquals(Nil, ProgramDatabase.column("SELECT id FROM knowledge_items WHERE source_activity_id IN (?, ?, ?)", later, again, plain))

  @Test @Order(2) def aFailedActionTeachesAnAntipatternThatLaterChatsAreWarnedOf(): Unit =
    // The command false exits non-zero, so the failed action is saved as an antipattern and no
    // skill is saved.
    val first = chatId("Remove the stale cache folder\ncall run_command {\"command\":\"false\"}", newConversation = true)
    val learning = learningOf(first)
    val antipattern = "run_command failing for: Remove the stale cache folder"
    assertEquals(List(0, 1), List("skillsSaved", "antipatternsSaved").map(learning.hcursor.get[Int](_).getOrElse(-1)))
    val later = chatId("Remove the stale cache folder")
    assertEquals(List(antipattern), names(awaitActivity(later, token).hcursor.downField("enrichment"), "matchedAntipatterns"))
    val prompt = stubs.LlmStub.lastPrompt
    assertTrue(prompt.contains(antipattern) && prompt.contains("Check the parameters before calling run_command again."), prompt)
