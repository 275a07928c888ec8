package hefty.core.cognition

import hefty.core.instrument.{AccessMode, RiskLevel}
import io.circe.{Decoder, Json}
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import unnamed.{ActionStep, ChatMessage, ReasoningContext, ReflectionResult, Role, StreamChunk, UsageStats}

import scala.concurrent.{ExecutionContext, Future}

/**
 * What the reasoning, enrichment and learning code asks of a model: a streamed reasoning or reflection
 * step, JSON extraction, and plain or JSON-enforced completions. Each answer carries the usage it cost.
 */
trait CognitionProvider:

  /** Switches the text model used by later calls. */
  def updateTextModel(model: String): Unit

  /**
   * Streams one reasoning step (no actions) or reflection step (actions just executed). The source
   * carries thinking, final-response and usage chunks; the future holds the parsed decision once the
   * source has been run to its end.
   */
  def reasonStreaming(
    ctx: ReasoningContext,
    actions: List[ActionStep] = List.empty,
    roles: Set[Role] = Set.empty,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): (Source[StreamChunk, NotUsed], Future[ReflectionResult])

  /** Sends a self-contained prompt and decodes the JSON answer as `T`. */
  def extractJson[T: Decoder](
    prompt: String,
    activityId: String,
    roles: Set[Role] = Set.empty,
    maxTokens: Option[Int] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(T, Option[UsageStats])]

  /** Free-text completion. */
  def complete(
    prompt: String,
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])]

  /** JSON-enforced completion. */
  def completeJson(
    prompt: String,
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])]

  /** JSON-enforced completion after the given conversation history. */
  def completeJsonWithHistory(
    prompt: String,
    history: List[ChatMessage],
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])]

/**
 * An instrument as the model is shown it: name, description, the category it is grouped under, its
 * JSON input schema, and per-language descriptions of its parameters (language -> parameter -> text);
 * with its risk level, access mode and origin label, by which callers' roles filter it.
 */
final case class InstrumentInfo(
  name: String,
  description: String,
  category: String,
  inputSchema: Option[Json] = None,
  riskLevel: RiskLevel,
  accessMode: AccessMode,
  origin: String,
  localizedParamDescriptions: Map[String, Map[String, String]] = Map.empty
)
