package unnamed

import org.apache.pekko.actor.typed.ActorSystem

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.NonFatal

/**
 * Whether the server is rate-limiting us, since when, how many 429 answers came in a row, and the
 * wait the last one asked for.
 */
final case class ThrottleState(isThrottled: Boolean, throttleStartedAtMs: Long, consecutiveThrottles: Int, retryAfterMs: Long)

/** Exponential backoff after rate limits: 1s, 2s, 4s, ... up to one minute. */
object ThrottleBackoff:
  val BaseMs: Long = 1000L
  val MaxMs: Long = 60000L

  /** The backoff of the current throttle and how much of it is left. */
  final case class Backoff(totalMs: Long, remainingMs: Long)

  def compute(isThrottled: Boolean, throttleStartedAtMs: Long, consecutiveThrottles: Int): Backoff =
    if !isThrottled || consecutiveThrottles <= 0 then Backoff(0L, 0L)
    else
      val total = math.min(MaxMs, BaseMs << math.min(consecutiveThrottles - 1, 16))
      Backoff(total, math.max(0L, throttleStartedAtMs + total - System.currentTimeMillis()))

/**
 * Holds calls back while the server is rate-limiting: after a 429 each new call starts only once both
 * the backoff and the server's retry-after have passed; a successful answer clears the state.
 */
final class RateLimitThrottle(system: ActorSystem[?]):
  val state: AtomicReference[ThrottleState] = new AtomicReference(ThrottleState(false, 0L, 0, 0L))

  def throttle[T](f: => Future[T]): Future[T] =
    val s = state.get()
    val backoffMs = ThrottleBackoff.compute(s.isThrottled, s.throttleStartedAtMs, s.consecutiveThrottles).remainingMs
    val retryAfterLeftMs = if s.isThrottled then s.throttleStartedAtMs + s.retryAfterMs - System.currentTimeMillis() else 0L
    val waitMs = math.max(backoffMs, retryAfterLeftMs)
    if waitMs <= 0 then start(f)
    else
      val promise = Promise[T]()
      system.classicSystem.scheduler.scheduleOnce(waitMs.millis) {
        promise.completeWith(start(f))
      }(using ExecutionContext.parasitic)
      promise.future

  private def start[T](f: => Future[T]): Future[T] =
    try f
    catch case NonFatal(e) => Future.failed(e)

  def recordSuccess(): Unit = state.set(ThrottleState(false, 0L, 0, 0L))

  def recordThrottle(retryAfterMs: Long): Unit =
    state.updateAndGet(s => ThrottleState(true, System.currentTimeMillis(), s.consecutiveThrottles + 1, retryAfterMs))
    ()
