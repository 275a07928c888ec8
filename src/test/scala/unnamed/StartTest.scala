package unnamed

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.Files
import scala.concurrent.ExecutionContext

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start()

  @Test def startedProgramServesHttpOnTheConfiguredPort(): Unit =
    val mode = get("/api/v1/auth/mode")
    assertEquals(200, mode.status)
    assertEquals(Right("single"), mode.json.hcursor.get[String]("mode"))

  @Test def invalidSettingsStopTheStartWithEveryErrorListed(): Unit =
    val dir = Files.createTempDirectory("hefty-invalid")
    val config = ConfigFactory.parseString(
      s"""hefty.http.port = 70000
         |hefty.knowledge.match-threshold = 1.5
         |hefty.data.dir = "${dir.toString.replace("\\", "/")}"
         |""".stripMargin).withFallback(ConfigFactory.load("application.conf")).resolve()
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "invalid", config)
    given ExecutionContext = system.executionContext
    try
      val e = assertThrows(classOf[IllegalArgumentException], () => ApplicationBootstrap.start())
      assertTrue(e.getMessage.contains("2 error(s)"), e.getMessage)
      assertTrue(e.getMessage.contains("hefty.http.port"), e.getMessage)
      assertTrue(e.getMessage.contains("hefty.knowledge.match-threshold"), e.getMessage)
    finally system.terminate()
