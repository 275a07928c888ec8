/*
 * Starts the program with an empty Discord token, then checks that a channel message gets no bot
 * answer and that no gateway socket is open to drop.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiscordBridgeOffTest:
  import DiscordChannel.*

  @BeforeAll def startProgram(): Unit = TestProgram.start("hefty.bridges.discord.token = \"\"")

  @Test def withoutATokenNoConnectionIsMade(): Unit =
    say("601", "is anyone there")
    assertEquals(Nil, botAnswers("601", 1, seconds = 5))
    assertEquals(0, drop())
