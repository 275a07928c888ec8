/*
 * Checks startup three ways. The running program serves HTTP and reports single-user mode. A
 * second JVM on the same settings can't bind the port, exits with status 1 and writes one "Start
 * failed" line naming the address. Invalid settings make ApplicationBootstrap.start throw a single
 * exception that lists every error.
 */
package unnamed

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start()

  @Test def startedProgramServesHttpOnTheConfiguredPort(): Unit =
    val mode = get("/api/v1/auth/mode")
    assertEquals(200, mode.status)
    assertEquals(Right("single"), mode.json.hcursor.get[String]("mode"))

  @Test def aStartOnATakenPortEndsWithStatus1(): Unit =
    // ConfigFactory.load reads the config.file property set by TestProgram.start, so this is the
    // port the running program holds.
    val port = ConfigFactory.load().getInt("hefty.http.port")
    val err = Files.createTempFile("hefty-second", ".err")
    // Same java binary, classpath and config file, but its own data directory, so only the port
    // collides.
    val second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString,
      "-cp", System.getProperty("java.class.path"), s"-Dconfig.file=${System.getProperty("config.file")}",
      s"-Dhefty.data.dir=${Files.createTempDirectory("hefty-second")}", "hefty.core.Main")
      .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(err.toFile).start()
    // The wait is bounded; a process still running is killed so it doesn't outlive the test.
    val ended = second.waitFor(60, TimeUnit.SECONDS)
    if !ended then second.destroyForcibly()
    assertTrue(ended, "the second start kept running")
    assertEquals(1, second.exitValue())
    val failed = Files.readAllLines(err).asScala.filter(_.startsWith("Start failed"))
    assertEquals(1, failed.size, failed.mkString("\n"))
    assertTrue(failed.head.contains(s"127.0.0.1:$port"), failed.head)

  @Test def invalidSettingsStopTheStartWithEveryErrorListed(): Unit =
    val dir = Files.createTempDirectory("hefty-invalid")
    // Two bad values, a port above 65535 and a match threshold of 1.5, so the message must report
    // exactly 2 errors and name both keys. Backslashes become slashes because a backslash starts
    // an escape in a quoted HOCON string.
    val config = ConfigFactory.parseString(
      s"""hefty.http.port = 70000
         |hefty.knowledge.match-threshold = 1.5
         |hefty.data.dir = "${dir.toString.replace("\\", "/")}"
         |""".stripMargin).withFallback(ConfigFactory.load("application.conf")).resolve()
    // A separate actor system for the failing bootstrap, terminated in finally.
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "invalid", config)
    given ExecutionContext = system.executionContext
    try
      val e = assertThrows(classOf[IllegalArgumentException], () => ApplicationBootstrap.start())
      assertTrue(e.getMessage.contains("2 error(s)"), e.getMessage)
      assertTrue(e.getMessage.contains("hefty.http.port"), e.getMessage)
      assertTrue(e.getMessage.contains("hefty.knowledge.match-threshold"), e.getMessage)
    finally system.terminate()
