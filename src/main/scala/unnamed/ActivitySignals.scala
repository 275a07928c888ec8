package unnamed

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The signals sent to running activities from outside: a stop, and cues from the user. An
 * activity's processor registers its entry when it starts and removes it when it ends; reasoning
 * and action execution read it between their steps. Signals for an activity without an entry
 * (not started, or already ended) are dropped.
 */
final class SignalManager:

  val signals: ConcurrentHashMap[String, SignalManager.SignalState] = ConcurrentHashMap()

  def stop(activityId: String): Unit =
    Option(signals.get(activityId)).foreach(_.cancelled.set(true))

  def isCancelled(activityId: String): Boolean =
    Option(signals.get(activityId)).exists(_.cancelled.get())

  def injectCue(activityId: String, cue: String): Unit =
    Option(signals.get(activityId)).foreach(_.cues.add(cue))

  /** The cues received since the last drain, oldest first; they are removed. */
  def drainCues(activityId: String): List[String] =
    Option(signals.get(activityId)).map(_.drain()).getOrElse(Nil)

object SignalManager:

  final class SignalState:
    val cancelled: AtomicBoolean = AtomicBoolean(false)
    val cues: ConcurrentLinkedQueue[String] = ConcurrentLinkedQueue()

    def drain(): List[String] = Iterator.continually(cues.poll()).takeWhile(_ != null).toList

/** Reasoning or action execution saw that its activity was asked to stop. */
final class ActivityStoppedException(val activityId: String)
    extends RuntimeException(s"Activity $activityId was stopped"):
  def reason: String = getMessage

/**
 * What a stop ends at once, before reasoning notices it: the activity tokens handed to its
 * actions are no longer accepted, so a running action can no longer act through the local API.
 */
object ActivityCancellation:
  def cancel(activityId: String): Unit = AgentTokenRegistry.revokeActivity(activityId)

/** Releases what an activity held once it has ended: its activity tokens. */
object ActivityResources:
  def release(activityId: String): Unit = AgentTokenRegistry.revokeActivity(activityId)
