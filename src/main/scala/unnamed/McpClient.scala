/*
 * JSON-RPC 2.0 over HTTP to one MCP server, and each of its tools exposed as an instrument. A
 * server's settings decode with defaults, and the factory turns them into a client. `initialize`
 * opens the session; after that, the session id from any response is sent with every later POST,
 * and `close` ends it with a DELETE. `listTools` gathers the tools across pages. A
 * `McpToolInstrument` forwards each call through `callTool`, joins the text of the answer into an
 * output envelope, and turns protocol errors into failure results.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.*
import io.circe.{Decoder, Json}
import io.circe.syntax.*

import java.util.concurrent.atomic.{AtomicLong, AtomicReference}
import scala.concurrent.{ExecutionContext, Future}

/** An MCP server reached over HTTP; each of its tools becomes an instrument named `<name>_<tool>`. */
final case class McpClientConfig(
  id: String,
  name: String,
  url: String,
  headers: Map[String, String],
  timeoutMs: Long,
)

object McpClientConfig:
  /**
   * Missing or null `headers` become an empty map and a missing `timeoutMs` becomes 60000 ms; a
   * field of the wrong type fails the decoding.
   */
  given Decoder[McpClientConfig] = Decoder.instance { c =>
    for
      id        <- c.get[String]("id")
      name      <- c.get[String]("name")
      url       <- c.get[String]("url")
      headers   <- c.get[Option[Map[String, String]]]("headers")
      timeoutMs <- c.get[Option[Long]]("timeoutMs")
    yield McpClientConfig(id, name, url, headers.getOrElse(Map.empty), timeoutMs.getOrElse(60000L))
  }

/** A tool an MCP server lists. */
final case class McpTool(name: String, description: String, inputSchema: Json, readOnly: Boolean)

/** An error answer to a JSON-RPC request. */
final class McpException(val code: Long, message: String) extends RuntimeException(message)

/** Creates the clients of MCP servers over the dynamic HTTP client. */
final class McpClientFactory(httpClient: DynamicHttpClient):
  /**
   * Each call builds a new client with its own request ids and session.
   */
  def create(config: McpClientConfig): McpClient = McpClient(config, httpClient)

/**
 * JSON-RPC 2.0 over HTTP to one MCP server: `initialize`, `tools/list` and `tools/call`. The
 * session id the server hands out at initialization is sent with every later request; an answer
 * may come as JSON or as a server-sent event stream.
 */
final class McpClient(val config: McpClientConfig, http: DynamicHttpClient) extends LazyLogging:

  private val ProtocolVersion = "2025-03-26"
  private val SessionHeader = "Mcp-Session-Id"

  /**
   * Ids start at 1 and rise by one per request, even when requests run at once; notifications take
   * none.
   */
  private val nextId = AtomicLong(1)
  /**
   * Empty until a response carries the session header; a later header value replaces it.
   */
  private val sessionId = AtomicReference[Option[String]](None)

  def initialize()(using ExecutionContext): Future[Json] =
    val params = Json.obj(
      "protocolVersion" -> Json.fromString(ProtocolVersion),
      "capabilities"    -> Json.obj(),
      "clientInfo"      -> Json.obj("name" -> Json.fromString("hefty"), "version" -> Json.fromString(BuildInfoValues.version)),
    )
    // The notification is sent only after `initialize` succeeds, and its failure fails the whole
    // call even though the result has arrived.
    for
      result <- request("initialize", params)
      _      <- notify("notifications/initialized")
    yield result

  /** Every tool of the server, following `nextCursor` across pages. */
  def listTools()(using ExecutionContext): Future[List[McpTool]] =
    def page(cursor: Option[String], acc: List[McpTool]): Future[List[McpTool]] =
      // The first page sends empty params; later pages send the cursor they were handed.
      request("tools/list", cursor.fold(Json.obj())(c => Json.obj("cursor" -> Json.fromString(c)))).flatMap { result =>
        // Missing or non-array `tools` gives no tools, and entries without a string name are
        // dropped. A missing schema becomes a bare object schema, and a tool is read-only only
        // when its annotation says true.
        val tools = result.hcursor.downField("tools").values.toList.flatten.flatMap { t =>
          val c = t.hcursor
          c.get[String]("name").toOption.map(name => McpTool(
            name,
            c.get[String]("description").getOrElse(""),
            c.downField("inputSchema").focus.getOrElse(Json.obj("type" -> Json.fromString("object"))),
            c.downField("annotations").get[Boolean]("readOnlyHint").getOrElse(false),
          ))
        }
        // An empty `nextCursor` ends paging just as an absent one does. Pages of 3 and then 2
        // tools yield 5, in the server's order.
        result.hcursor.get[String]("nextCursor").toOption.filter(_.nonEmpty) match
          case Some(next) => page(Some(next), acc ++ tools)
          case None       => Future.successful(acc ++ tools)
      }
    page(None, Nil)

  /** The `tools/call` result: `content` parts and `isError`. */
  def callTool(tool: String, arguments: Json)(using ExecutionContext): Future[Json] =
    request("tools/call", Json.obj("name" -> Json.fromString(tool), "arguments" -> arguments))

  /** Ends the server session, if one was opened. */
  def close()(using ExecutionContext): Future[Unit] =
    // The id is cleared before the DELETE, so a second `close` sends nothing; the response is
    // ignored and a failed DELETE is only logged.
    sessionId.getAndSet(None) match
      case None => Future.unit
      case Some(id) =>
        http.request(HttpMethod.DELETE, config.url, config.headers + (SessionHeader -> id), None, config.timeoutMs)
          .map(_ => ()).recover { case e => logger.debug("MCP session close failed for {}: {}", config.url, e.getMessage) }

  private def headers: Map[String, String] =
    // Later maps win on equal keys, so these content headers replace same-named configured
    // headers, and the session header goes in last.
    config.headers ++ Map(
      "Content-Type" -> "application/json",
      "Accept"       -> "application/json, text/event-stream",
    ) ++ sessionId.get().map(SessionHeader -> _)

  private def request(method: String, params: Json)(using ExecutionContext): Future[Json] =
    val id = nextId.getAndIncrement()
    val body = Json.obj(
      "jsonrpc" -> Json.fromString("2.0"),
      "id"      -> Json.fromLong(id),
      "method"  -> Json.fromString(method),
      "params"  -> params,
    )
    http.request(HttpMethod.POST, config.url, headers, Some(body.noSpaces), config.timeoutMs).flatMap { response =>
      // The session header is taken even from an error response.
      response.header(SessionHeader).foreach(s => sessionId.set(Some(s)))
      if !response.isSuccess then
        // The HTTP status becomes the exception code, and at most 300 characters of the body go
        // into the message.
        Future.failed(new McpException(response.status, s"MCP $method answered HTTP ${response.status}: ${response.body.take(300)}"))
      else
        answer(response, id) match
          case None => Future.failed(new McpException(-32603, s"MCP $method: no answer with id $id"))
          case Some(json) =>
            // An `error` member fails the call with its code, or -32603 when it has none, and with
            // its message, or else its raw JSON. Without one, a missing `result` reads as an empty
            // object.
            json.hcursor.downField("error").focus match
              case Some(error) =>
                val c = error.hcursor
                Future.failed(new McpException(c.get[Long]("code").getOrElse(-32603L),
                  s"MCP $method failed: ${c.get[String]("message").getOrElse(error.noSpaces)}"))
              case None =>
                Future.successful(json.hcursor.downField("result").focus.getOrElse(Json.obj()))
    }

  private def notify(method: String)(using ExecutionContext): Future[Unit] =
    // Without an id this is a notification: its body is ignored and its HTTP status is not
    // checked.
    val body = Json.obj("jsonrpc" -> Json.fromString("2.0"), "method" -> Json.fromString(method))
    http.request(HttpMethod.POST, config.url, headers, Some(body.noSpaces), config.timeoutMs).map(_ => ())

  /** The JSON-RPC message answering `id`, from a JSON body or from the `data:` lines of an event stream. */
  private def answer(response: DynamicHttpResponse, id: Long): Option[Json] =
    // A case-insensitive prefix test, so a content type with parameters such as a charset still
    // counts.
    val eventStream = response.header("Content-Type").exists(_.toLowerCase.startsWith("text/event-stream"))
    val messages =
      if eventStream then
        // Events are split on blank lines. An event's `data:` lines are stripped, trimmed and
        // joined with newlines, and events that do not parse are dropped.
        response.body.split("\r?\n\r?\n").toList.flatMap { event =>
          val data = event.linesIterator.filter(_.startsWith("data:")).map(_.stripPrefix("data:").trim).mkString("\n")
          io.circe.parser.parse(data).toOption
        }
      else io.circe.parser.parse(response.body).toOption.toList.flatMap(j => j.asArray.map(_.toList).getOrElse(List(j)))
    // A plain body may hold one message or a batch array. Messages with another id or none are
    // skipped, and a body that does not parse leaves no match.
    messages.find(_.hcursor.get[Long]("id").toOption.contains(id))

/** One tool of an MCP server; a call is forwarded as `tools/call`. */
final class McpToolInstrument(client: McpClient, tool: McpTool) extends Instrument:

  /**
   * The server and tool names are joined, so server `files` with tool `read` gives `files_read`.
   * The default and the maximum timeout are both the client's timeout.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = s"${client.config.name}_${tool.name}",
    category = InstrumentCategory.Mcp,
    description = if tool.description.nonEmpty then tool.description else s"MCP tool ${tool.name} of ${client.config.name}",
    accessMode = if tool.readOnly then AccessMode.ReadOnly else AccessMode.Shared,
    platform = Platform.All,
    parametersSchema = tool.inputSchema,
    resultSchema = Json.obj("type" -> Json.fromString("string"), "description" -> Json.fromString("Text content of the tool's answer")),
    keywords = List("mcp", client.config.name),
    defaultTimeoutMs = client.config.timeoutMs,
    maxTimeoutMs = client.config.timeoutMs,
  )

  val name: String = metadata.name

  val origin: InstrumentOrigin = InstrumentOrigin.Dynamic(DynamicSource.McpClient(client.config.id, tool.name))

  val riskLevel: RiskLevel = RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)

  def invoke(params: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    // Arguments that are not a JSON object are replaced by an empty object.
    val arguments = if params.isObject then params else Json.obj()
    client.callTool(tool.name, arguments).map { result =>
      val c = result.hcursor
      // Parts are joined with newlines: a part's `text` when it has one, else its compact JSON.
      val text = c.downField("content").values.toList.flatten.map { part =>
        part.hcursor.get[String]("text").getOrElse(part.noSpaces)
      }.mkString("\n")
      val envelope = Some(ActionOutputEnvelope(text, "").asJson)
      // A tool-reported error keeps the envelope and adds an error whose message holds at most 300
      // characters of the text.
      if c.get[Boolean]("isError").getOrElse(false) then
        InstrumentResult(InstrumentResultStatus.Error, envelope,
          Some(InstrumentError("MCP_TOOL_ERROR", s"${tool.name} reported an error: ${text.take(300)}")))
      else InstrumentResult(InstrumentResultStatus.Success, envelope)
    }.recover { case e: McpException =>
      // Only protocol and HTTP-status errors become a non-retryable failure result; other failures
      // leave the future failed.
      InstrumentResult.failure("MCP_ERROR", e.getMessage, retryable = Some(false))
    }

  /**
   * Reports healthy without contacting the server.
   */
  def healthCheck(using ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)
