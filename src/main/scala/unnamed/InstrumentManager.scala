package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.instrument.*
import io.circe.Json

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}

/** A call of an instrument by name, as the dispatcher takes it. */
final case class InstrumentRequest(name: String, params: Json, context: InvocationContext)

/**
 * The catalogue of instruments: `run_command` from the start, and the dynamic ones (prompt, API
 * endpoint, MCP tool, RSS feed) registered while the program runs. It invokes instruments by name
 * and holds the timeout configuration, whose user overrides live in the data directory.
 */
final class InstrumentManager(
  dataDir: Path,
  httpClient: DynamicHttpClient,
  cognition: () => CognitionProvider,
  secrets: () => SecretStore,
)(using ec: ExecutionContext) extends LazyLogging:

  private val instruments = TrieMap[String, Instrument](RunCommandInstrument.name -> RunCommandInstrument)
  private val promptConfigs = TrieMap.empty[String, PromptConfig]
  /** MCP clients by configuration id, with the names of their instruments. */
  private val mcpClients = TrieMap.empty[String, (McpClient, List[String])]
  private val timeouts = AtomicReference(InstrumentTimeoutConfig.load(dataDir))

  // ── Catalogue ───────────────────────────────────────────────────────────

  def allInstruments: List[Instrument] = instruments.values.toList.sortBy(_.name)

  def get(name: String): Option[Instrument] = instruments.get(name)

  /** The instruments as the LLM is shown them. */
  def instrumentInfos: List[InstrumentInfo] = allInstruments.map { i =>
    InstrumentInfo(
      name = i.name,
      description = i.metadata.description,
      category = InstrumentCategory.asString(i.metadata.category),
      inputSchema = Some(i.metadata.parametersSchema),
      riskLevel = i.riskLevel,
      accessMode = i.metadata.accessMode,
      origin = InstrumentOrigin.label(i.origin),
    )
  }

  def getPromptConfig(name: String): Option[PromptConfig] = promptConfigs.get(name)

  // ── Registration ────────────────────────────────────────────────────────

  def registerPromptInstrument(config: PromptConfig): Either[InstrumentError, Instrument] = synchronized {
    add(PromptInstrument(config, cognition)).map { instrument =>
      promptConfigs.put(config.name, config)
      instrument
    }
  }

  def updatePromptInstrument(name: String, updated: PromptConfig): Either[InstrumentError, Instrument] = synchronized {
    if !promptConfigs.contains(name) then Left(InstrumentError("NOT_FOUND", s"Prompt instrument not found: $name"))
    else if updated.name != name then Left(InstrumentError("INVALID_CONFIG", s"A prompt instrument keeps its name: $name"))
    else
      val instrument = PromptInstrument(updated, cognition)
      instruments.put(name, instrument)
      promptConfigs.put(name, updated)
      Right(instrument)
  }

  def registerApiEndpoint(config: ApiEndpointConfig, client: DynamicHttpClient): Either[InstrumentError, Instrument] =
    synchronized(add(ApiEndpointInstrument(config, client, secrets)))

  def registerRssFeedInstrument(config: RssFeedConfig): Either[InstrumentError, Instrument] =
    synchronized(add(RssFeedInstrument(config, httpClient)))

  /** Connects to the MCP server and registers one instrument per tool it lists. */
  def registerMcpClient(config: McpClientConfig, factory: McpClientFactory): Future[Either[InstrumentError, List[Instrument]]] =
    if mcpClients.contains(config.id) then
      Future.successful(Left(InstrumentError("CONFLICT", s"MCP client already registered: ${config.id}")))
    else
      val client = factory.create(config)
      val registered = for
        _     <- client.initialize()
        tools <- client.listTools()
      yield synchronized {
        val created = tools.map(McpToolInstrument(client, _))
        created.map(_.name).find(n => instruments.contains(n)).orElse(
          Option.when(mcpClients.contains(config.id))(config.id)) match
          case Some(taken) =>
            Left(InstrumentError("CONFLICT", s"Instrument already exists: $taken"))
          case None if created.isEmpty =>
            Left(InstrumentError("NO_TOOLS", s"MCP server ${config.url} lists no tools"))
          case None =>
            created.foreach(i => instruments.put(i.name, i))
            mcpClients.put(config.id, (client, created.map(_.name)))
            Right(created)
      }
      registered
        .recover { case e =>
          logger.warn("MCP client {} failed to connect to {}: {}", config.id, config.url, e.getMessage)
          Left(InstrumentError("MCP_CONNECT_FAILED", s"Cannot reach MCP server ${config.url}: ${e.getMessage}"))
        }
        .andThen { case scala.util.Success(Left(_)) => client.close() }

  /**
   * Removes a dynamic instrument, or every instrument of an MCP client given its id. False when
   * there is no such dynamic instrument (the built-in ones cannot be removed).
   */
  def unregister(name: String): Boolean = synchronized {
    instruments.get(name) match
      case Some(i) if i.origin != InstrumentOrigin.Internal =>
        instruments.remove(name)
        promptConfigs.remove(name)
        i.origin match
          case InstrumentOrigin.Dynamic(DynamicSource.McpClient(clientId, _)) =>
            mcpClients.get(clientId).foreach { (client, names) =>
              val rest = names.filterNot(_ == name)
              if rest.isEmpty then
                mcpClients.remove(clientId)
                client.close()
              else mcpClients.put(clientId, (client, rest))
            }
          case _ => ()
        true
      case Some(_) => false
      case None =>
        mcpClients.remove(name) match
          case Some((client, names)) =>
            names.foreach(instruments.remove)
            client.close()
            true
          case None => false
  }

  private def add(instrument: Instrument): Either[InstrumentError, Instrument] =
    if instrument.name.trim.isEmpty then Left(InstrumentError("INVALID_CONFIG", "An instrument needs a name"))
    else if instruments.contains(instrument.name) then
      Left(InstrumentError("CONFLICT", s"Instrument already exists: ${instrument.name}"))
    else
      instruments.put(instrument.name, instrument)
      Right(instrument)

  // ── Invocation ──────────────────────────────────────────────────────────

  /** Runs an instrument; an unknown name gives a failed result, a thrown error a failed future. */
  def invoke(name: String, params: Json, context: InvocationContext): Future[InstrumentResult] =
    instruments.get(name) match
      case None => Future.successful(InstrumentResult.failure("NOT_FOUND", s"Instrument not found: $name"))
      case Some(instrument) => Future.delegate(instrument.invoke(params, context))

  // ── Timeouts ────────────────────────────────────────────────────────────

  def timeoutConfig: InstrumentTimeoutConfig = timeouts.get()

  def updateTimeoutConfig(config: InstrumentTimeoutConfig): Unit = timeouts.set(config)

  /** The longest an instrument may run; the global default for an unknown name. */
  def resolveMaxTimeout(name: String): Long =
    val config = timeouts.get()
    instruments.get(name) match
      case Some(i) => config.resolveMax(name, i.metadata, InstrumentManager.originKey(i.origin))
      case None    => config.overrides.get(name).map(_.maxTimeoutMs).getOrElse(config.globalDefault.maxTimeoutMs)

  def actionTimeoutBufferMs: Long = timeouts.get().actionTimeoutBufferMs

  // ── Lifecycle ───────────────────────────────────────────────────────────

  /** Closes the sessions of the MCP clients. */
  def shutdown(): Unit =
    mcpClients.values.foreach((client, _) => client.close())
    mcpClients.clear()

object InstrumentManager:
  /** The timeout key of a kind of instrument, as the timeout overrides name it. */
  def originKey(origin: InstrumentOrigin): Option[String] = origin match
    case InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(_))  => Some("_prompt")
    case InstrumentOrigin.Dynamic(DynamicSource.McpClient(_, _)) => Some("_mcp_client")
    case InstrumentOrigin.Dynamic(DynamicSource.RssFeed(_))      => Some("_rss_feed")
    case InstrumentOrigin.PlatformService(_)                     => Some("_platform_service")
    case _                                                       => None
