package unnamed

import ch.qos.logback.classic.{Level, Logger as LogbackLogger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.{InstrumentResult, InvocationContext}
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlatformSyncTest:
  import TestProgram.*

  /**
   * Reads lock the appender itself, the lock Logback's AppenderBase holds while appending, so the
   * list isn't read in the middle of an append.
   */
  private val logged = ListAppender[ILoggingEvent]()

  @BeforeAll def startProgram(): Unit =
    // The cast requires Logback behind SLF4J; the appender is attached before start so lines from
    // startup are kept.
    val log = org.slf4j.LoggerFactory.getLogger(PlatformSync.getClass).asInstanceOf[LogbackLogger]
    log.setLevel(Level.DEBUG)
    logged.start()
    log.addAppender(logged)
    start()

  /**
   * p is by-name and is evaluated again on each 100 ms pass; after 60 s the test fails with `what`
   * in the message.
   */
  private def eventually(what: String)(p: => Boolean): Unit =
    val deadline = System.nanoTime() + 60.seconds.toNanos
    while !p do
      if System.nanoTime() > deadline then fail(s"not within 60 s: $what")
      Thread.sleep(100)

  private def awaitLog(text: String): Unit =
    eventually(s"a log line with '$text'")(logged.synchronized(logged.list.asScala.exists(_.getFormattedMessage.contains(text))))

  /** The program's account file, once its first sync has written it. */
  private def programAccountFile(): java.nio.file.Path =
    // The file may not exist right after start, so this waits for it to appear.
    val file = dataDir.resolve(AccountFiles.InfoFileName)
    eventually("the account file")(Files.exists(file))
    file

  @Test def theAccountFileAppearsWithThePlan(): Unit =
    val file = programAccountFile()
    val plan = parse(Files.readString(file)).toOption.flatMap(_.hcursor.downField("plan").get[String]("slug").toOption)
    assertEquals(Some("free"), plan)

  @Test def syncFollowsItsSettingsAndInstrumentsAreHandedThePlan(): Unit =
    val dir = Files.createTempDirectory("platform-sync")
    // The actor reads these references, so the test can change settings between syncs and read the
    // account without messaging the actor.
    val settings = AtomicReference(AppConfig.Platform(s"$stubsUrl/platform", Some(stubs.PlatformStub.apiKey), false, 60, false, None))
    val account = AtomicReference[Option[AccountInfo]](None)
    programAccountFile()
    val before = stubs.PlatformStub.requests.get
    val sync = TestModule.context.actorSystem.systemActorOf(PlatformSync(settings, account, dir), "platform-sync-under-test")
    // The first run under these settings must log "Platform disabled".
    awaitLog("Platform disabled")

    settings.set(settings.get.copy(enabled = true, apiKey = Some("wrong-key")))
    sync ! PlatformSync.Sync
    awaitLog("rejected the API key")
    // Exactly one new request, from the wrong-key sync; the disabled run must not have made one,
    // and nothing is stored or written.
    assertEquals(before + 1, stubs.PlatformStub.requests.get, "the disabled sync made a request")
    assertEquals(None, account.get)
    assertFalse(Files.exists(dir.resolve(AccountFiles.InfoFileName)))

    settings.set(settings.get.copy(apiKey = Some(stubs.PlatformStub.apiKey)))
    sync ! PlatformSync.Sync
    eventually("the account info")(account.get.isDefined)
    val handed = invocationContext(account)
    assertEquals(Some("free"), handed.accountPlan)
    assertEquals(Nil, handed.purchasedPlugins)

  /** The invocation context that ActionExecutor hands to an instrument, running a one-action plan. */
  private def invocationContext(account: AtomicReference[Option[AccountInfo]]): InvocationContext =
    given ExecutionContext = ExecutionContext.global
    // Completed by the stub executor below with the context it receives; trySuccess ignores any
    // call after the first.
    val seen = Promise[InvocationContext]()
    val run = RunCommandInstrument
    val info = InstrumentInfo(run.name, run.metadata.description, "shell", None, run.riskLevel, run.metadata.accessMode, "internal")
    // The executor stub records the context and reports success without running the command; the
    // account reference is passed last so the plan run can see it.
    val config = ActivitySupervisor.ExecutionConfig(0, () => 1,
      (_, _, context) => { seen.trySuccess(context); Future.successful(InstrumentResult.success(Json.obj())) },
      () => List(info), None, _ => 60000L, 1000L, None, None, () => Nil, None, account)
    // Notifications from the run go to an actor that drops them.
    val notifications = TestModule.context.actorSystem.systemActorOf(Behaviors.ignore[ChatNotification], "ignored-notifications")
    val env = ExecutionEnv("session", notifications, config, SignalManager(), None, false, 1, None, None, None, None, None,
      account, None)
    val activity = Activity("activity", "conversation", ActivityInput("chat", None, Some("hi")), None, None, Nil, None,
      ActivityStatus.Processing, Instant.now(), None)
    val context = ReasoningContext(activity, List(info), Nil, userName = None, userInstructions = None, agentName = None,
      agentLanguage = None, imageContentParts = Nil, userSecrets = Nil, resultResolver = _ => None,
      conversationSource = None, activityDirPath = None, activityFilesUrl = None, keywordCatalog = None,
      personaPreamble = None, providerPreference = None)
    // A single planned action that runs RunCommandInstrument with the command "true".
    val plan = NextPlan(List(PlannedAction(run.name, Map("command" -> "true".asJson))), "", 1.0)
    Await.result(ActionExecutor.executePlan(context, plan, env, 0), 60.seconds)
    // The plan has already finished, so the context should already be there; one second is enough.
    Await.result(seen.future, 1.second)
