package hefty.core.instrument

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

import java.nio.file.{Path, Paths}

enum InstrumentResultStatus:
  case Success, Error

/**
 * What an invocation returned.
 *
 * @param data         the instrument's output
 * @param llmUsage     LLM usage the instrument itself caused, if any
 * @param serviceUsage platform service credits the instrument consumed, if any
 */
final case class InstrumentResult(
  status: InstrumentResultStatus,
  data: Option[Json] = None,
  error: Option[InstrumentError] = None,
  llmUsage: Option[Json] = None,
  serviceUsage: Option[Json] = None,
)

object InstrumentResult:
  /** A result whose data is the standard output and error text of a process. */
  def stdio(
    stdout: String,
    stderr: String,
    status: InstrumentResultStatus = InstrumentResultStatus.Success,
    error: Option[InstrumentError] = None,
  ): InstrumentResult =
    InstrumentResult(status, Some(ActionOutputEnvelope(stdout, stderr).asJson), error)

  def success(data: Json): InstrumentResult = InstrumentResult(InstrumentResultStatus.Success, Some(data))

  def failure(code: String, message: String, retryable: Option[Boolean] = None): InstrumentResult =
    InstrumentResult(InstrumentResultStatus.Error, error = Some(InstrumentError(code, message, retryable)))

final case class InstrumentError(
  code: String,
  message: String,
  retryable: Option[Boolean] = None,
  details: Option[Json] = None,
)

/** The text output of an action, as the result store keeps it. */
final case class ActionOutputEnvelope(stdout: String, stderr: String)

object ActionOutputEnvelope:
  given Encoder[ActionOutputEnvelope] = Encoder.forProduct2("stdout", "stderr")(e => (e.stdout, e.stderr))
  given Decoder[ActionOutputEnvelope] = Decoder.forProduct2("stdout", "stderr")(ActionOutputEnvelope.apply)

/**
 * The circumstances of one invocation: which activity asks, for whom, and where its files live.
 *
 * @param conversationDirPath directory of the conversation the activity belongs to
 * @param activityToken       token the instrument may use to call the local API on the user's behalf
 * @param maxTimeoutMs        longest time the caller waits for the result
 */
final case class InvocationContext(
  activityId: String,
  sessionId: String,
  parentId: Option[String],
  autonomous: Boolean,
  publicKey: Option[String],
  dataDir: Option[String],
  conversationDirPath: Option[String],
  activityToken: Option[String],
  localApiBaseUrl: Option[String],
  userAgent: Option[String],
  maxTimeoutMs: Option[Long],
  accountPlan: Option[String],
  purchasedPlugins: List[String],
  agentLanguage: Option[String],
):
  /** The directory of the activity's files, if the activity has one. */
  def activityDir: Option[Path] = conversationDirPath.map(Paths.get(_))

/** Builders for the JSON schemas instruments declare. */
object InstrumentHelpers:
  def prop(`type`: String, description: String): Json =
    Json.obj("type" -> Json.fromString(`type`), "description" -> Json.fromString(description))

  def arrayProp(itemType: String, description: String): Json =
    Json.obj(
      "type"        -> Json.fromString("array"),
      "items"       -> Json.obj("type" -> Json.fromString(itemType)),
      "description" -> Json.fromString(description),
    )

  def makeSchemaWithRequired(required: List[String], properties: (String, Json)*): Json =
    Json.obj(
      "type"       -> Json.fromString("object"),
      "properties" -> Json.obj(properties*),
      "required"   -> Json.arr(required.map(Json.fromString)*),
    )
