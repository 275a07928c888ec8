package unnamed

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.common.{AttributeKey, Attributes}
import io.opentelemetry.api.metrics.{LongCounter, LongHistogram, Meter}

/**
 * Metrics of LLM calls and activity completion, recorded through the OpenTelemetry API; they reach
 * a collector when an OpenTelemetry SDK or agent is installed, and cost nothing otherwise.
 */
object LlmMetrics:
  private val meter: Meter = GlobalOpenTelemetry.getMeter("hefty.llm")

  private val SubjectKey: AttributeKey[String] = AttributeKey.stringKey("subject")
  private val OperationKey: AttributeKey[String] = AttributeKey.stringKey("operation")

  val requestCounter: LongCounter =
    meter.counterBuilder("hefty.llm.requests").setDescription("LLM requests started").build()

  val failureCounter: LongCounter =
    meter.counterBuilder("hefty.llm.failures").setDescription("LLM requests that failed after all retries").build()

  val latencyHistogram: LongHistogram =
    meter.histogramBuilder("hefty.llm.latency").ofLongs().setUnit("ms")
      .setDescription("LLM request time, retries and backoff included").build()

  val completionDuration: LongHistogram =
    meter.histogramBuilder("hefty.activity.completion.duration").ofLongs().setUnit("ms")
      .setDescription("Time from an activity's creation to its completion").build()

  /** What was measured (a model, or a conversation) and the operation or outcome. */
  def attributes(subject: String, operation: String): Attributes =
    Attributes.of(SubjectKey, subject, OperationKey, operation)

/** Metrics of activities: how many started and how many failed, per conversation and status. */
object ActivityMetrics:
  private val meter: Meter = GlobalOpenTelemetry.getMeter("hefty.activity")

  private val ConversationKey: AttributeKey[String] = AttributeKey.stringKey("conversation")
  private val StatusKey: AttributeKey[String] = AttributeKey.stringKey("status")

  val activityCounter: LongCounter =
    meter.counterBuilder("hefty.activity.started").setDescription("Activities that started processing").build()

  val failureCounter: LongCounter =
    meter.counterBuilder("hefty.activity.failed").setDescription("Activities that failed").build()

  def attributes(conversationId: String, status: String): Attributes =
    Attributes.of(ConversationKey, conversationId, StatusKey, status)
