package hefty.core.instrument

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

import scala.concurrent.{ExecutionContext, Future}

/**
 * Something the agent can call while it reasons: a name, what it does, how risky it is, and the
 * call itself.
 */
trait Instrument:
  def metadata: InstrumentMetadata
  def name: String
  def origin: InstrumentOrigin
  def riskLevel: RiskLevel

  def invoke(params: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult]

  def healthCheck(using ExecutionContext): Future[InstrumentHealth]

  /** What the instrument may touch, derived from its category and access mode. */
  def descriptor: InstrumentDescriptor = InstrumentDescriptor(name, Capability.of(metadata))

final case class InstrumentDescriptor(name: String, capabilities: Set[Capability])

/**
 * Static description of an instrument.
 *
 * @param parametersSchema JSON schema of the parameters the instrument takes
 * @param resultSchema     JSON schema of the data it returns
 * @param defaultTimeoutMs time an invocation is given unless configured otherwise
 * @param maxTimeoutMs     longest time an invocation is allowed
 */
final case class InstrumentMetadata(
  name: String,
  category: InstrumentCategory,
  description: String,
  accessMode: AccessMode,
  platform: Platform,
  parametersSchema: Json,
  resultSchema: Json,
  keywords: List[String] = Nil,
  defaultTimeoutMs: Long,
  maxTimeoutMs: Long,
  localizations: Map[String, LocalizedStrings] = Map.empty,
):
  /** An instrument that does more than read has side effects. */
  def sideEffects: Boolean = accessMode != AccessMode.ReadOnly

/** Name and description of an instrument in one language; absent strings are left out of JSON. */
final case class LocalizedStrings(name: Option[String], description: Option[String])

object LocalizedStrings:
  given Encoder[LocalizedStrings] = Encoder.instance { s =>
    Json.fromFields(s.name.map("name" -> Json.fromString(_)).toList ++
      s.description.map("description" -> Json.fromString(_)).toList)
  }

/** The platforms an instrument runs on. */
enum Platform:
  case All

enum InstrumentCategory:
  case Shell, Prompt, Network, Mcp, Feed

object InstrumentCategory:
  def asString(category: InstrumentCategory): String = category.toString.toLowerCase

/** How an instrument touches shared state: only reads, writes alongside others, or alone. */
enum AccessMode:
  case ReadOnly, Shared, Exclusive

object AccessMode:
  given Encoder[AccessMode] = Encoder.encodeString.contramap(_.toString)
  given Decoder[AccessMode] = Decoder.decodeString.emap(s =>
    AccessMode.values.find(_.toString.equalsIgnoreCase(s.trim)).toRight(s"Unknown access mode: $s"))

/** Risk of running an instrument, from lowest to highest. */
enum RiskLevel:
  case ReadOnly, NetworkRead, LocalWrite, NetworkWrite, Execute

  def <=(other: RiskLevel): Boolean = ordinal <= other.ordinal

object RiskLevel:
  def fromName(name: String): Option[RiskLevel] =
    val wanted = name.trim.replace("_", "").replace("-", "")
    values.find(_.toString.equalsIgnoreCase(wanted))

  /** A read-only instrument is at most a network read; a writing one is rated by what it writes to. */
  def fromSideEffects(sideEffects: Boolean, category: InstrumentCategory): RiskLevel =
    val network = category match
      case InstrumentCategory.Network | InstrumentCategory.Mcp | InstrumentCategory.Feed => true
      case _                                                                          => false
    if !sideEffects then (if network then NetworkRead else ReadOnly)
    else category match
      case InstrumentCategory.Shell => Execute
      case _ if network            => NetworkWrite
      case _                       => LocalWrite

  given Encoder[RiskLevel] = Encoder.encodeString.contramap(_.toString)
  given Decoder[RiskLevel] = Decoder.decodeString.emap(s => fromName(s).toRight(s"Unknown risk level: $s"))

enum Capability:
  case ProcessExecution, FileSystem, NetworkAccess, LlmCompletion

object Capability:
  def of(metadata: InstrumentMetadata): Set[Capability] = metadata.category match
    case InstrumentCategory.Shell  => Set(ProcessExecution, FileSystem)
    case InstrumentCategory.Prompt => Set(LlmCompletion)
    case _                         => Set(NetworkAccess)

  given Encoder[Capability] = Encoder.encodeString.contramap(_.toString)

/** Where an instrument comes from. */
enum InstrumentOrigin:
  case Internal
  case Dynamic(source: DynamicSource)
  case PlatformService(serviceId: String)

object InstrumentOrigin:
  /** Short name of the origin: `internal`, `platform_service`, or the kind of a dynamic instrument. */
  def label(origin: InstrumentOrigin): String = origin match
    case Internal                                 => "internal"
    case PlatformService(_)                       => "platform_service"
    case Dynamic(DynamicSource.CustomPrompt(_))   => "custom_prompt"
    case Dynamic(DynamicSource.ApiEndpoint(_))    => "api_endpoint"
    case Dynamic(DynamicSource.McpClient(_, _))   => "mcp_client"
    case Dynamic(DynamicSource.RssFeed(_))        => "rss_feed"

  given Encoder[InstrumentOrigin] = Encoder.encodeString.contramap(label)

/** The configuration a dynamic instrument was created from. */
enum DynamicSource:
  case CustomPrompt(configId: String)
  case ApiEndpoint(configId: String)
  case McpClient(clientId: String, toolName: String)
  case RssFeed(feedId: String)

enum InstrumentHealth:
  case Healthy
