package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.stream.{Attributes, FlowShape, Inlet, Outlet}
import org.apache.pekko.stream.stage.{GraphStage, GraphStageLogic, InHandler, OutHandler}

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}

/** Admission to stream: `release()` returns it to its gate; only the first call counts. */
final class StreamPermit(onRelease: () => Unit):
  val released: AtomicBoolean = new AtomicBoolean(false)

  def release(): Unit =
    if released.compareAndSet(false, true) then onRelease()

/**
 * Admits at most `maxConcurrent` streams at once. Waiting streams are admitted by priority (higher
 * first); a stream gains `agingStep` priority for every `agingIntervalMs` it has waited, so a low
 * priority cannot wait forever. A stream that waits longer than its timeout fails.
 */
final class StreamGate(maxConcurrent: Int, agingIntervalMs: Long, agingStep: Int, system: ActorSystem[?])
  extends LazyLogging:

  private final class Waiter(val priority: Int, val seq: Long, val activity: String, val enqueuedAtMs: Long):
    val promise: Promise[StreamPermit] = Promise()

    def effectivePriority(nowMs: Long): Long =
      if agingIntervalMs <= 0 then priority.toLong
      else priority.toLong + agingStep.toLong * ((nowMs - enqueuedAtMs) / agingIntervalMs)

  private val waiting = ListBuffer[Waiter]()
  private var active = 0
  private val sequence = new AtomicLong(0L)

  def acquire(timeoutMs: Long, priority: Int, activity: String): Future[StreamPermit] =
    synchronized {
      if active < maxConcurrent then
        active += 1
        Left(newPermit())
      else
        val waiter = new Waiter(priority, sequence.incrementAndGet(), activity, System.currentTimeMillis())
        waiting += waiter
        Right(waiter)
    } match
      case Left(permit) => Future.successful(permit)
      case Right(waiter) =>
        logger.debug("Stream for activity {} waits for admission ({} waiting)", activity, waitingCount)
        if timeoutMs > 0 then
          system.classicSystem.scheduler.scheduleOnce(timeoutMs.millis) {
            synchronized(waiting -= waiter)
            if waiter.promise.tryFailure(
                new TimeoutException(s"Stream admission for activity $activity timed out after ${timeoutMs}ms")) then
              logger.warn("Stream for activity {} was not admitted within {}ms", activity, timeoutMs)
          }(using ExecutionContext.parasitic)
        waiter.promise.future

  private def waitingCount: Int = synchronized(waiting.size)

  private def newPermit(): StreamPermit = new StreamPermit(() => handOver())

  /** Passes a released place to the waiter with the highest aged priority, or frees it. */
  private def handOver(): Unit =
    var done = false
    while !done do
      val next = synchronized {
        if waiting.isEmpty then
          active -= 1
          None
        else
          val now = System.currentTimeMillis()
          val best = waiting.maxBy(w => (w.effectivePriority(now), -w.seq))
          waiting -= best
          Some(best)
      }
      next match
        case None => done = true
        // A waiter that already timed out is skipped and the place goes to the next one.
        case Some(waiter) => done = waiter.promise.trySuccess(newPermit())

/** Counters of one stream, shared by its stages, its liveness timer and its termination handler. */
final class StreamDiagnostics:
  val startedAtMs: Long = System.currentTimeMillis()
  val terminalSeen: AtomicBoolean = new AtomicBoolean(false)
  val dataLines: AtomicLong = new AtomicLong(0L)
  val chunksEmitted: AtomicLong = new AtomicLong(0L)
  val contentChars: AtomicLong = new AtomicLong(0L)
  val thinkingChars: AtomicLong = new AtomicLong(0L)
  val firstEventAtMs: AtomicLong = new AtomicLong(0L)
  val lastEventAtMs: AtomicLong = new AtomicLong(0L)
  val lastProgressLogAtMs: AtomicLong = new AtomicLong(0L)
  @volatile var finishReason: Option[String] = None
  @volatile var requestId: String = "none"

  def markTerminal(): Unit = terminalSeen.set(true)

  def finishReasonLabel: String = finishReason.getOrElse("none")

  def elapsedMs: Long = System.currentTimeMillis() - startedAtMs

  /** Time since the last event, or since the start when none has arrived. */
  def msSinceLastEvent: Long =
    val last = lastEventAtMs.get
    System.currentTimeMillis() - (if last == 0L then startedAtMs else last)

/**
 * Passes chunks through; when upstream completes, asks `check` whether the stream really ended and
 * fails with the returned error if it did not.
 */
final class StreamTerminationCheck(check: () => Option[Throwable]) extends GraphStage[FlowShape[StreamChunk, StreamChunk]]:
  private val in = Inlet[StreamChunk]("StreamTerminationCheck.in")
  private val out = Outlet[StreamChunk]("StreamTerminationCheck.out")
  override val shape: FlowShape[StreamChunk, StreamChunk] = FlowShape(in, out)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new GraphStageLogic(shape) with InHandler with OutHandler:
      override def onPush(): Unit = push(out, grab(in))
      override def onPull(): Unit = pull(in)
      override def onUpstreamFinish(): Unit =
        check() match
          case Some(error) => failStage(error)
          case None        => completeStage()
      setHandlers(in, out, this)
