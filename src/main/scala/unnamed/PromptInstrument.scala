/*
 * Turns a stored prompt configuration into an instrument that sends a filled-in template to the
 * LLM. PromptConfig is read from JSON, with defaults for every field except id, name, description
 * and promptTemplate. On each call, PromptInstrument fills the template with the call's parameters
 * and asks a freshly obtained CognitionProvider for a completion. It wraps the answer in an
 * InstrumentResult. When parseAsJson is set, the answer comes from completeJson, loses any
 * Markdown code fence and must parse as JSON; otherwise the text goes back in an
 * ActionOutputEnvelope.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.*
import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

import scala.concurrent.{ExecutionContext, Future}

/** Which kind of model a prompt instrument asks for. */
enum ModelHint:
  case Default, Fast, Capable

object ModelHint:
  /**
   * Written as the lowercase case name, such as "fast". Read back after trimming and ignoring
   * case, so " FAST " decodes to Fast, and an unknown string fails with that string in the
   * message.
   */
  given Encoder[ModelHint] = Encoder.encodeString.contramap(_.toString.toLowerCase)
  given Decoder[ModelHint] = Decoder.decodeString.emap(s =>
    ModelHint.values.find(_.toString.equalsIgnoreCase(s.trim)).toRight(s"Unknown model hint: $s"))

/**
 * A prompt instrument: a template whose `{{name}}` placeholders are filled with the call's
 * parameters and sent to the LLM.
 *
 * @param parseAsJson the answer is decoded as JSON and returned as such
 */
final case class PromptConfig(
  id: String,
  name: String,
  description: String,
  promptTemplate: String,
  inputSchema: Json,
  outputSchema: Json,
  modelHint: ModelHint,
  riskLevel: RiskLevel,
  maxTokens: Int,
  parseAsJson: Boolean,
)

object PromptConfig:

  /** The template with each placeholder replaced by its parameter; strings go in as they are. */
  def fill(template: String, params: Json): String =
    // Parameters that are not a JSON object give an empty map, so every placeholder stays as
    // written.
    val values = params.asObject.map(_.toMap).getOrElse(Map.empty)
    // A string goes in without its quotes. Any other value goes in as compact JSON: 3 becomes "3"
    // and {"a":1} becomes {"a":1}.
    PromptTemplates.render(template, values.map((k, v) => k -> v.asString.getOrElse(v.noSpaces)))

  val DefaultMaxTokens = 1000

  given Encoder[PromptConfig] = Encoder.instance { c =>
    Json.obj(
      "id"             -> c.id.asJson,
      "name"           -> c.name.asJson,
      "description"    -> c.description.asJson,
      "promptTemplate" -> c.promptTemplate.asJson,
      "inputSchema"    -> c.inputSchema,
      "outputSchema"   -> c.outputSchema,
      "modelHint"      -> c.modelHint.asJson,
      "riskLevel"      -> c.riskLevel.asJson,
      "maxTokens"      -> c.maxTokens.asJson,
      "parseAsJson"    -> c.parseAsJson.asJson,
    )
  }

  /** Schemas default to those of the template and of a text answer; the rest to plain values. */
  given Decoder[PromptConfig] = Decoder.instance { c =>
    // Each Option field decodes to None when the key is missing or null, and then gets its
    // default. A missing or null id, name, description or promptTemplate fails the whole decode.
    for
      id             <- c.get[String]("id")
      name           <- c.get[String]("name")
      description    <- c.get[String]("description")
      promptTemplate <- c.get[String]("promptTemplate")
      inputSchema    <- c.get[Option[Json]]("inputSchema")
      outputSchema   <- c.get[Option[Json]]("outputSchema")
      modelHint      <- c.get[Option[ModelHint]]("modelHint")
      riskLevel      <- c.get[Option[RiskLevel]]("riskLevel")
      maxTokens      <- c.get[Option[Int]]("maxTokens")
      parseAsJson    <- c.get[Option[Boolean]]("parseAsJson")
    yield PromptConfig(
      id, name, description, promptTemplate,
      inputSchema.getOrElse(PromptTemplates.promptSchema(promptTemplate)),
      outputSchema.getOrElse(Json.obj("type" -> Json.fromString("string"))),
      modelHint.getOrElse(ModelHint.Default),
      riskLevel.getOrElse(RiskLevel.LocalWrite),
      maxTokens.getOrElse(DefaultMaxTokens),
      parseAsJson.getOrElse(false),
    )
  }

/** Fills the template of its configuration and returns the LLM's answer. */
final class PromptInstrument(val config: PromptConfig, cognition: () => CognitionProvider) extends Instrument:

  /**
   * The access mode is ReadOnly for every prompt, whatever riskLevel the configuration sets. Calls
   * default to 120 seconds and may run up to 300.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = config.name,
    category = InstrumentCategory.Prompt,
    description = config.description,
    accessMode = AccessMode.ReadOnly,
    platform = Platform.All,
    parametersSchema = config.inputSchema,
    resultSchema = config.outputSchema,
    keywords = List("prompt", "llm"),
    defaultTimeoutMs = 120000,
    maxTimeoutMs = 300000,
  )

  val name: String = config.name

  val origin: InstrumentOrigin = InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(config.id))

  val riskLevel: RiskLevel = config.riskLevel

  def invoke(params: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    val prompt = PromptConfig.fill(config.promptTemplate, params)
    // The provider is fetched again on every call rather than held by the instrument.
    val provider = cognition()
    val answer =
      if config.parseAsJson then provider.completeJson(prompt, config.maxTokens)
      else provider.complete(prompt, config.maxTokens)
    // Token usage, when the provider reports it, is encoded to JSON and attached to every result,
    // including the error one.
    answer.map { (text, usage) =>
      val llmUsage: Option[Json] = usage.map(_.asJson)
      if config.parseAsJson then
        io.circe.parser.parse(stripCodeFence(text)) match
          case Right(json) => InstrumentResult(InstrumentResultStatus.Success, Some(json), llmUsage = llmUsage)
          // The raw text stays in the result so the caller still sees what the model said. The
          // error is marked retryable, since another completion may come back as valid JSON.
          case Left(e) =>
            InstrumentResult(
              InstrumentResultStatus.Error,
              Some(ActionOutputEnvelope(text, "").asJson),
              Some(InstrumentError("INVALID_JSON", s"The answer is not JSON: ${e.getMessage}", retryable = Some(true))),
              llmUsage = llmUsage,
            )
      else InstrumentResult(InstrumentResultStatus.Success, Some(ActionOutputEnvelope(text, "").asJson), llmUsage = llmUsage)
    }

  def healthCheck(using ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

  /** An answer wrapped in a Markdown code fence is unwrapped. */
  private def stripCodeFence(text: String): String =
    val trimmed = text.trim
    if trimmed.startsWith("```") then
      // "```json" is stripped before "```", so both a tagged and a bare fence come off. For
      // example, "```json\n{\"a\":1}\n```" becomes {"a":1}.
      trimmed.stripPrefix("```json").stripPrefix("```").stripSuffix("```").trim
    else trimmed
