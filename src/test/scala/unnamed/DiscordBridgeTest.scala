package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** The Discord stand-in's control calls: a user posts into a channel, the channel's messages. */
object DiscordChannel:
  import TestProgram.*

  def say(channelId: String, content: String, authorId: String = stubs.DiscordStub.DefaultUserId): Unit =
    val r = TestProgram.post(s"$stubsUrl/discord/control/channels/$channelId/messages",
      Json.obj("content" -> Json.fromString(content), "author_id" -> Json.fromString(authorId)))
    assertEquals(200, r.status, r.body)

  /** What the bot posted in the channel, once it has posted `count` messages (or after `seconds`). */
  def botAnswers(channelId: String, count: Int, seconds: Int = 60): List[String] =
    val deadline = System.nanoTime() + seconds * 1000000000L
    var answers = List.empty[String]
    while
      answers = get(s"$stubsUrl/discord/control/channels/$channelId/messages").json.asArray.toList.flatten
        .filter(_.hcursor.downField("author").get[Boolean]("bot").contains(true))
        .flatMap(_.hcursor.get[String]("content").toOption)
      answers.size < count && System.nanoTime() < deadline
    do Thread.sleep(200)
    answers

  def drop(): Int = TestProgram.post(s"$stubsUrl/discord/control/drop").json.hcursor.get[Int]("dropped").toOption.get

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiscordBridgeTest:
  import TestProgram.*
  import DiscordChannel.*

  /** Messages posted before the bridge has identified are never delivered, so one is posted until answered. */
  @BeforeAll def startProgram(): Unit =
    start()
    var tries = 0
    while { say("500", s"ping ${tries}"); tries += 1; botAnswers("500", 1, seconds = 5).isEmpty && tries < 12 } do ()

  @Test def channelMessagesBecomeOneConversationAnsweredInTheChannel(): Unit =
    say("501", "hello from discord")
    assertEquals(List("You said: hello from discord"), botAnswers("501", 1))
    say("501", "a second line")
    assertEquals(List("You said: hello from discord", "You said: a second line"), botAnswers("501", 2))
    // The earlier exchange is in the context of the second one, and both are in one conversation.
    assertTrue(stubs.LlmStub.lastPrompt.contains("hello from discord"), stubs.LlmStub.lastPrompt)
    val conversations = ProgramDatabase.column("SELECT a.conversation_id FROM activities a JOIN conversations c " +
      "ON c.id = a.conversation_id WHERE json_extract(c.source_json, '$.externalThreadId') = ?", "501")
    assertEquals(2, conversations.size)
    assertEquals(1, conversations.distinct.size)

  @Test def theBotsOwnMessagesAreIgnored(): Unit =
    // Posted as the bot user READY named, without Discord's bot flag.
    say("502", "spoken by the bot itself", stubs.DiscordStub.BotUserId)
    say("502", "spoken by a user")
    assertEquals(List("You said: spoken by a user"), botAnswers("502", 1))
    assertEquals(1, botAnswers("502", 2, seconds = 3).size)

  @Test def afterTheSocketIsDroppedTheGatewayResumes(): Unit =
    say("503", "before the drop")
    assertEquals(1, botAnswers("503", 1).size)
    assertEquals(1, drop())
    // The close is seen at once, so the gateway is back before a missed heartbeat (5 s) could tell.
    Thread.sleep(4000)
    assertEquals(1, drop())
    say("503", "after the drop")
    assertEquals(List("You said: before the drop", "You said: after the drop"), botAnswers("503", 2))
