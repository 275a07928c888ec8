package unnamed

import org.apache.pekko.http.scaladsl.model.HttpResponse

import java.time.{Duration, ZonedDateTime}
import java.time.format.DateTimeFormatter
import scala.util.Try

/** The LLM server answered with a status other than success or 429. */
final class HttpStatusException(val statusCode: Int, val body: String, val label: String)
  extends RuntimeException(s"[$label] LLM server answered HTTP $statusCode: $body")

/** No answer arrived within the configured timeout. */
final class RequestTimeoutException(val waitedMs: Long, val label: String, cause: Throwable)
  extends RuntimeException(s"[$label] LLM request timed out after ${waitedMs}ms", cause)

/** The LLM server rate-limited the call; it may be retried after `retryAfterMs`. */
final class RateLimitException(val retryAfterMs: Long, val statusCode: Int, message: String)
  extends RuntimeException(message)

object RateLimitException:
  /** Wait used when a 429 answer names no retry time. */
  val DefaultRetryAfterMs: Long = 5000L

  /**
   * Reads the wait from `retry-after-ms`, or from `Retry-After` given in seconds or as an HTTP date.
   */
  def fromResponse(response: HttpResponse): RateLimitException =
    def header(name: String) = response.headers.find(_.is(name)).map(_.value.trim)
    val retryAfterMs = header("retry-after-ms").flatMap(v => Try(v.toDouble.toLong).toOption)
      .orElse(header("retry-after").flatMap { v =>
        Try((v.toDouble * 1000).toLong).toOption.orElse(
          Try(Duration.between(ZonedDateTime.now(), ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME)).toMillis).toOption)
      })
      .map(math.max(0L, _))
      .getOrElse(DefaultRetryAfterMs)
    new RateLimitException(retryAfterMs, response.status.intValue, s"LLM rate limited (HTTP ${response.status.intValue}), retry after ${retryAfterMs}ms")

/** A streamed answer ended before the server sent its terminal event. */
final class StreamTruncatedException(val chunks: Long, val msSinceLastEvent: Long, val finishReason: Option[String])
  extends RuntimeException(
    s"LLM stream ended without its terminal event after $chunks chunks " +
      s"(${msSinceLastEvent}ms since the last event, finish reason ${finishReason.getOrElse("none")})"
  )

/** Every LLM provider of the chain failed; `failures` holds each provider's label and error, in order. */
final class ProvidersExhaustedException(val failures: List[(String, Throwable)])
  extends RuntimeException(
    s"All ${failures.size} LLM providers failed: " +
      failures.map((label, e) => s"$label: ${Option(e.getMessage).getOrElse(e.getClass.getSimpleName)}").mkString("; ")
  )
