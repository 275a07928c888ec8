/*
 * Callers submit a lazy future with a priority; submit enqueues it, drain starts entries while a
 * slot is free, and each completion frees its slot and drains again. The running count and the
 * heap are guarded by the instance's lock, but entries run outside it.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.atomic.AtomicLong
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.NonFatal

/**
 * Runs at most `maxConcurrent` LLM requests at once; waiting requests start by priority (higher
 * first), then in the order they came.
 */
final class PriorityQueue(maxConcurrent: Int) extends LazyLogging:

  private final case class Entry(priority: Int, seq: Long, activity: String, run: () => Unit)

  /**
   * The heap dequeues the largest entry first; negating seq puts earlier arrivals ahead among
   * equals, e.g. seq 3 before seq 7 at priority 5.
   */
  private given Ordering[Entry] = Ordering.by((e: Entry) => (e.priority, -e.seq))

  private val waiting = mutable.PriorityQueue.empty[Entry]
  private var running = 0
  private val sequence = new AtomicLong(0L)

  def submit[T](priority: Int, activity: String, f: => Future[T]): Future[T] =
    val promise = Promise[T]()
    val entry = Entry(priority, sequence.incrementAndGet(), activity, () => start(promise, f))
    synchronized(waiting.enqueue(entry))
    drain()
    promise.future

  private def start[T](promise: Promise[T], f: => Future[T]): Unit =
    // A synchronous throw becomes a failed future, so the slot is still released.
    val future = try f catch case NonFatal(e) => Future.failed(e)
    promise.completeWith(future)
    future.onComplete { _ =>
      synchronized(running -= 1)
      drain()
    }(using ExecutionContext.parasitic)

  private def drain(): Unit =
    var next = takeNext()
    while next.isDefined do
      next.foreach { e =>
        logger.debug("Starting LLM request for activity {} (priority {})", e.activity, e.priority)
        e.run()
      }
      next = takeNext()

  private def takeNext(): Option[Entry] = synchronized {
    if running < maxConcurrent && waiting.nonEmpty then
      running += 1
      Some(waiting.dequeue())
    else None
  }
