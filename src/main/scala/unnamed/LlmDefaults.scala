package unnamed

import org.apache.pekko.http.scaladsl.model.HttpResponse

import scala.util.{Failure, Success, Try}

/** Fixed settings of the LLM client. */
object LlmDefaults:

  /** Token cap of a response when no positive stream-max-tokens is configured. */
  val defaultStreamMaxTokens: Int = ModelLimits.getFallbackStreamMaxTokens

  /** How often an open stream logs that it is still alive. */
  val livenessLogIntervalMs: Long = 30000L

  /** How often a stream that is receiving data logs its progress. */
  val progressLogIntervalMs: Long = 10000L

  /** A stream waiting for admission gains `streamAgingStep` priority per this interval. */
  val streamAgingIntervalMs: Long = 5000L
  val streamAgingStep: Int = 1

  /**
   * Whether an outcome counts against the circuit breaker: server errors, timeouts and broken
   * connections do; rate limits (handled by the throttle) and 4xx answers (the request's fault) do not.
   */
  def countsAsBreakerFailure(result: Try[?]): Boolean = result match
    case Success(_)                         => false
    case Failure(_: RateLimitException)     => false
    case Failure(e: HttpStatusException)    => e.statusCode >= 500
    case Failure(_)                         => true

  /** The request id the server gave the response, or "none". */
  def requestId(response: HttpResponse): String =
    List("x-request-id", "request-id", "x-amzn-requestid")
      .flatMap(name => response.headers.find(_.is(name)).map(_.value))
      .headOption
      .getOrElse("none")

  /** How long the server says the request waited in its queue, when it says so. */
  def backlogHintMs(response: HttpResponse): Option[Long] =
    response.headers.find(_.is("x-queue-time-ms")).flatMap(h => Try(h.value.trim.toDouble.toLong).toOption)

/** Scheduling priority of LLM requests: higher runs sooner. */
object PriorityDefaults:
  /** Priority of a request that names none. */
  val priority: Int = 50
