package unnamed

import io.circe.{Decoder, Encoder, HCursor, Json}
import io.circe.syntax.*

/**
 * What an activity, a conversation or a user has cost: model tokens (prompt and generated), model
 * calls, executed actions and their time, per-instrument and per-model breakdowns, knowledge entries
 * saved by learning, platform service credits, and usage of calls whose answer was lost. The
 * reasoning, instrument and knowledge counts split the token totals by what the call was made for.
 */
final case class UsageStats(
  promptEvalCount: Int,
  evalCount: Int,
  model: Option[String],
  actionCount: Int = 0,
  totalActionDurationMs: Long = 0L,
  instrumentUsage: Map[String, InstrumentUsage] = Map.empty,
  llmCallCount: Int = 0,
  entryCounts: Map[String, Int] = Map.empty,
  lostPromptEvalCount: Int = 0,
  lostEvalCount: Int = 0,
  lostLlmCallCount: Int = 0,
  modelUsage: Map[String, ModelUsage] = Map.empty,
  reasoningPromptEvalCount: Int = 0,
  reasoningEvalCount: Int = 0,
  reasoningLlmCallCount: Int = 0,
  instrumentPromptEvalCount: Int = 0,
  instrumentEvalCount: Int = 0,
  instrumentLlmCallCount: Int = 0,
  knowledgePromptEvalCount: Int = 0,
  knowledgeEvalCount: Int = 0,
  knowledgeLlmCallCount: Int = 0,
  serviceCreditsUsed: Map[String, Int] = Map.empty
):

  /** Adds `other` to these stats: counts and map entries are summed; the later model name wins. */
  def merge(other: UsageStats): UsageStats =
    UsageStats(
      promptEvalCount + other.promptEvalCount,
      evalCount + other.evalCount,
      other.model.orElse(model),
      actionCount + other.actionCount,
      totalActionDurationMs + other.totalActionDurationMs,
      UsageStats.sumMaps(instrumentUsage, other.instrumentUsage)(_ merge _),
      llmCallCount + other.llmCallCount,
      UsageStats.sumMaps(entryCounts, other.entryCounts)(_ + _),
      lostPromptEvalCount + other.lostPromptEvalCount,
      lostEvalCount + other.lostEvalCount,
      lostLlmCallCount + other.lostLlmCallCount,
      UsageStats.sumMaps(modelUsage, other.modelUsage)(_ merge _),
      reasoningPromptEvalCount + other.reasoningPromptEvalCount,
      reasoningEvalCount + other.reasoningEvalCount,
      reasoningLlmCallCount + other.reasoningLlmCallCount,
      instrumentPromptEvalCount + other.instrumentPromptEvalCount,
      instrumentEvalCount + other.instrumentEvalCount,
      instrumentLlmCallCount + other.instrumentLlmCallCount,
      knowledgePromptEvalCount + other.knowledgePromptEvalCount,
      knowledgeEvalCount + other.knowledgeEvalCount,
      knowledgeLlmCallCount + other.knowledgeLlmCallCount,
      UsageStats.sumMaps(serviceCreditsUsed, other.serviceCreditsUsed)(_ + _)
    )

  /** Anything counted besides prompt tokens, generated tokens and actions. */
  def hasOtherUsage: Boolean =
    llmCallCount > 0 || lostPromptEvalCount > 0 || lostEvalCount > 0 || lostLlmCallCount > 0 ||
      entryCounts.nonEmpty || serviceCreditsUsed.nonEmpty

  /** Anything counted at all. */
  def hasUsage: Boolean =
    promptEvalCount > 0 || evalCount > 0 || actionCount > 0 || hasOtherUsage

object UsageStats:

  val noInstrumentUsage: Map[String, InstrumentUsage] = Map.empty

  val empty: UsageStats = UsageStats(0, 0, None)

  /** One model call with its token counts. */
  def llmCall(model: Option[String], promptEvalCount: Int, evalCount: Int): UsageStats =
    UsageStats(
      promptEvalCount, evalCount, model,
      llmCallCount = 1,
      modelUsage = model.map(m => Map(m -> ModelUsage(promptEvalCount, evalCount, 1))).getOrElse(Map.empty)
    )

  /** One model call made for reasoning, counted in the totals and in the reasoning split. */
  def reasoningCall(model: Option[String], promptEvalCount: Int, evalCount: Int): UsageStats =
    llmCall(model, promptEvalCount, evalCount).copy(
      reasoningPromptEvalCount = promptEvalCount,
      reasoningEvalCount = evalCount,
      reasoningLlmCallCount = 1
    )

  /** `calls` model calls that were made but whose usage never arrived. */
  def lostCallMarker(calls: Int): UsageStats = UsageStats(0, 0, None, lostLlmCallCount = calls)

  /**
   * One executed action: its duration, the instrument's own model usage (counted in the totals and
   * in the instrument split) and the platform service credits it used, per instrument.
   */
  def forAction(
    durationMs: Long,
    instrumentName: String,
    instrumentLlmUsage: Option[UsageStats],
    serviceCredits: Map[String, Int]
  ): UsageStats =
    val action = UsageStats(
      0, 0, None,
      actionCount = 1,
      totalActionDurationMs = durationMs,
      instrumentUsage = Map(instrumentName -> InstrumentUsage(1, durationMs, 0)),
      serviceCreditsUsed = serviceCredits
    )
    instrumentLlmUsage.fold(action): usage =>
      action.merge(usage.copy(
        instrumentPromptEvalCount = usage.promptEvalCount,
        instrumentEvalCount = usage.evalCount,
        instrumentLlmCallCount = usage.llmCallCount
      ))

  /** One action that ended with an error: counted as a failed call of its instrument. */
  def forAction(durationMs: Long, instrumentName: String, error: ErrorInfo): UsageStats =
    UsageStats(
      0, 0, None,
      actionCount = 1,
      totalActionDurationMs = durationMs,
      instrumentUsage = Map(instrumentName -> InstrumentUsage(1, durationMs, 1))
    )

  private def sumMaps[V](a: Map[String, V], b: Map[String, V])(add: (V, V) => V): Map[String, V] =
    b.foldLeft(a) { case (acc, (k, v)) => acc.updated(k, acc.get(k).fold(v)(add(_, v))) }

  given Encoder[UsageStats] = Encoder.instance: u =>
    Json.obj(
      "promptEvalCount" -> u.promptEvalCount.asJson,
      "evalCount" -> u.evalCount.asJson,
      "model" -> u.model.asJson,
      "actionCount" -> u.actionCount.asJson,
      "totalActionDurationMs" -> u.totalActionDurationMs.asJson,
      "instrumentUsage" -> u.instrumentUsage.asJson,
      "llmCallCount" -> u.llmCallCount.asJson,
      "entryCounts" -> u.entryCounts.asJson,
      "lostPromptEvalCount" -> u.lostPromptEvalCount.asJson,
      "lostEvalCount" -> u.lostEvalCount.asJson,
      "lostLlmCallCount" -> u.lostLlmCallCount.asJson,
      "modelUsage" -> u.modelUsage.asJson,
      "reasoningPromptEvalCount" -> u.reasoningPromptEvalCount.asJson,
      "reasoningEvalCount" -> u.reasoningEvalCount.asJson,
      "reasoningLlmCallCount" -> u.reasoningLlmCallCount.asJson,
      "instrumentPromptEvalCount" -> u.instrumentPromptEvalCount.asJson,
      "instrumentEvalCount" -> u.instrumentEvalCount.asJson,
      "instrumentLlmCallCount" -> u.instrumentLlmCallCount.asJson,
      "knowledgePromptEvalCount" -> u.knowledgePromptEvalCount.asJson,
      "knowledgeEvalCount" -> u.knowledgeEvalCount.asJson,
      "knowledgeLlmCallCount" -> u.knowledgeLlmCallCount.asJson,
      "serviceCreditsUsed" -> u.serviceCreditsUsed.asJson
    )

  /** Every field but the two token counts may be missing, as in stats stored before it existed. */
  given Decoder[UsageStats] = Decoder.instance: (c: HCursor) =>
    def int(key: String) = c.getOrElse[Int](key)(0)
    for
      promptEvalCount <- c.get[Int]("promptEvalCount")
      evalCount <- c.get[Int]("evalCount")
      model <- c.getOrElse[Option[String]]("model")(None)
      actionCount <- int("actionCount")
      totalActionDurationMs <- c.getOrElse[Long]("totalActionDurationMs")(0L)
      instrumentUsage <- c.getOrElse[Map[String, InstrumentUsage]]("instrumentUsage")(Map.empty)
      llmCallCount <- int("llmCallCount")
      entryCounts <- c.getOrElse[Map[String, Int]]("entryCounts")(Map.empty)
      lostPromptEvalCount <- int("lostPromptEvalCount")
      lostEvalCount <- int("lostEvalCount")
      lostLlmCallCount <- int("lostLlmCallCount")
      modelUsage <- c.getOrElse[Map[String, ModelUsage]]("modelUsage")(Map.empty)
      reasoningPromptEvalCount <- int("reasoningPromptEvalCount")
      reasoningEvalCount <- int("reasoningEvalCount")
      reasoningLlmCallCount <- int("reasoningLlmCallCount")
      instrumentPromptEvalCount <- int("instrumentPromptEvalCount")
      instrumentEvalCount <- int("instrumentEvalCount")
      instrumentLlmCallCount <- int("instrumentLlmCallCount")
      knowledgePromptEvalCount <- int("knowledgePromptEvalCount")
      knowledgeEvalCount <- int("knowledgeEvalCount")
      knowledgeLlmCallCount <- int("knowledgeLlmCallCount")
      serviceCreditsUsed <- c.getOrElse[Map[String, Int]]("serviceCreditsUsed")(Map.empty)
    yield UsageStats(
      promptEvalCount, evalCount, model, actionCount, totalActionDurationMs, instrumentUsage, llmCallCount,
      entryCounts, lostPromptEvalCount, lostEvalCount, lostLlmCallCount, modelUsage, reasoningPromptEvalCount,
      reasoningEvalCount, reasoningLlmCallCount, instrumentPromptEvalCount, instrumentEvalCount,
      instrumentLlmCallCount, knowledgePromptEvalCount, knowledgeEvalCount, knowledgeLlmCallCount, serviceCreditsUsed
    )

/** Calls of one instrument: how many, their total time, and how many of them failed. */
final case class InstrumentUsage(callCount: Int, totalDurationMs: Long, failedCount: Int):
  def merge(other: InstrumentUsage): InstrumentUsage =
    InstrumentUsage(callCount + other.callCount, totalDurationMs + other.totalDurationMs, failedCount + other.failedCount)

object InstrumentUsage:
  given Encoder[InstrumentUsage] =
    Encoder.forProduct3("callCount", "totalDurationMs", "failedCount")(u => (u.callCount, u.totalDurationMs, u.failedCount))
  given Decoder[InstrumentUsage] = Decoder.instance: c =>
    for
      calls <- c.getOrElse[Int]("callCount")(0)
      duration <- c.getOrElse[Long]("totalDurationMs")(0L)
      failed <- c.getOrElse[Int]("failedCount")(0)
    yield InstrumentUsage(calls, duration, failed)

/** Tokens and calls of one model. */
final case class ModelUsage(promptEvalCount: Int, evalCount: Int, llmCallCount: Int):
  def merge(other: ModelUsage): ModelUsage =
    ModelUsage(promptEvalCount + other.promptEvalCount, evalCount + other.evalCount, llmCallCount + other.llmCallCount)

object ModelUsage:
  given Encoder[ModelUsage] =
    Encoder.forProduct3("promptEvalCount", "evalCount", "llmCallCount")(u => (u.promptEvalCount, u.evalCount, u.llmCallCount))
  given Decoder[ModelUsage] = Decoder.instance: c =>
    for
      prompt <- c.getOrElse[Int]("promptEvalCount")(0)
      eval <- c.getOrElse[Int]("evalCount")(0)
      calls <- c.getOrElse[Int]("llmCallCount")(0)
    yield ModelUsage(prompt, eval, calls)

/** The kind and message of an error that ended an action. */
final case class ErrorInfo(kind: String, message: String)

object ErrorInfo:
  def of(e: Throwable): ErrorInfo =
    ErrorInfo(e.getClass.getSimpleName, Option(e.getMessage).getOrElse(e.toString))
