package unnamed

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path, Paths}
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters.*

/**
 * Starts the stand-ins and the program, as the README does, in this test JVM (each test class
 * runs in its own JVM), and talks to the program over HTTP.
 */
object TestProgram:

  final case class Reply(status: Int, body: String):
    def json: Json = parse(body).getOrElse(Json.Null)

  private val client = HttpClient.newHttpClient()
  private var base = ""
  var stubsUrl = ""
  var dataDir: Path = Paths.get(".")

  private def freePort(): Int =
    val s = new java.net.ServerSocket(0)
    try s.getLocalPort finally s.close()

  /**
   * Starts the stand-ins and then the program with stubs/stubs.conf, a fresh data directory and
   * `settings` (HOCON) laid over them; `withStubsConf = false` starts it with the shipped settings.
   */
  def start(settings: String = "", withStubsConf: Boolean = true): Unit =
    given stubSystem: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "test-stubs")
    val stubsPort = stubs.StubServer.start(0)
    stubsUrl = s"http://127.0.0.1:$stubsPort"
    val port = freePort()
    dataDir = Files.createTempDirectory("hefty-test")
    val conf = Files.createTempFile("hefty-test", ".conf")
    val include = if withStubsConf then s"include file(\"${Paths.get("stubs/stubs.conf").toAbsolutePath}\")\n" else ""
    Files.writeString(conf, "include classpath(\"application.conf\")\n" + include +
      s"""stubs.port = $stubsPort
         |hefty.http.port = $port
         |hefty.data.dir = "${dataDir.toString.replace("\\", "/")}"
         |$settings
         |""".stripMargin)
    System.setProperty("config.file", conf.toString)
    com.typesafe.config.ConfigFactory.invalidateCaches()
    Launcher.run()
    base = s"http://127.0.0.1:$port"

  def request(method: String, path: String, body: Option[Json] = None, token: Option[String] = None): Reply =
    val b = HttpRequest.newBuilder(URI.create(if path.startsWith("http") then path else base + path))
      .timeout(Duration.ofSeconds(60))
      .method(method, body.fold(HttpRequest.BodyPublishers.noBody())(j => HttpRequest.BodyPublishers.ofString(j.noSpaces)))
    body.foreach(_ => b.header("Content-Type", "application/json"))
    token.foreach(t => b.header("Authorization", s"Bearer $t"))
    val r = client.send(b.build(), HttpResponse.BodyHandlers.ofString())
    Reply(r.statusCode(), r.body())

  def get(path: String, token: String = null): Reply = request("GET", path, None, Option(token))
  def post(path: String, body: Json = Json.obj(), token: String = null): Reply = request("POST", path, Some(body), Option(token))
  def put(path: String, body: Json, token: String = null): Reply = request("PUT", path, Some(body), Option(token))
  def patch(path: String, body: Json, token: String = null): Reply = request("PATCH", path, Some(body), Option(token))
  def delete(path: String, token: String = null): Reply = request("DELETE", path, None, Option(token))

  /** Asks the program's SessionManager as a module does, through TestModule's context. */
  def askSessions[R](command: org.apache.pekko.actor.typed.ActorRef[R] => hefty.core.session.SessionManager.Command): R =
    import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
    given ActorSystem[?] = TestModule.context.actorSystem
    given org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout.create(Duration.ofSeconds(60))
    scala.concurrent.Await.result(TestModule.context.sessionManager.ask(command), scala.concurrent.duration.Duration(60, "s"))

  /** The single-user token. */
  def autoLogin(): String = post("/api/v1/auth/auto-login").json.hcursor.get[String]("token").toOption.get

  /** Sends a chat message and returns the reply (201 with the activity and conversation ids). */
  def chat(message: String, token: String, fields: (String, Json)*): Reply =
    post("/api/v1/chat", Json.obj(("message" -> Json.fromString(message)) +: fields*), token)

  /** Polls the activity until it has ended, and returns it. */
  def awaitActivity(activityId: String, token: String, seconds: Int = 60): Json =
    val deadline = System.nanoTime() + seconds * 1000000000L
    var activity = Json.Null
    while
      activity = get(s"/api/v1/activities/$activityId", token).json
      val status = activity.hcursor.get[String]("status").getOrElse("")
      (status != "completed" && status != "failed") && System.nanoTime() < deadline
    do Thread.sleep(200)
    activity

  /** The caller's server-sent events, as they arrive. */
  final class Events(token: String):
    private val queue = new LinkedBlockingQueue[Json]()
    private val req = HttpRequest.newBuilder(URI.create(base + "/api/v1/events"))
      .header("Authorization", s"Bearer $token").build()
    client.sendAsync(req, HttpResponse.BodyHandlers.ofLines()).thenAccept { r =>
      r.body().iterator().asScala.foreach { line =>
        if line.startsWith("data:") then parse(line.stripPrefix("data:").trim).foreach(queue.put)
      }
    }
    Thread.sleep(500)

    /** The first event of `kind` for which `p` holds, waiting up to `seconds`. */
    def await(kind: String, seconds: Int = 60)(p: Json => Boolean = _ => true): Json =
      val deadline = System.nanoTime() + seconds * 1000000000L
      var found: Option[Json] = None
      while found.isEmpty && System.nanoTime() < deadline do
        Option(queue.poll(200, TimeUnit.MILLISECONDS)).foreach { e =>
          if e.hcursor.get[String]("type").toOption.contains(kind) && p(e) then found = Some(e)
        }
      found.getOrElse(throw new AssertionError(s"no '$kind' event within $seconds s"))
