package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

/** The messages of an ActivityProcessor, and the services it runs an activity with. */
object ActivityProtocol:

  sealed trait Command

  /**
   * Asks the activity to stop. The stop is told to `replyTo` (else to the activity's own
   * notification target), which then receives the rest of the activity's notifications.
   */
  final case class Stop(reason: String, replyTo: Option[ActorRef[ChatNotification]] = None) extends Command

  /** A cue from the user, taken into the next reasoning loop. */
  final case class Cue(cue: String) extends Command

  final case class EnrichmentDone(result: Enrichment) extends Command

  final case class ContextDone(messages: List[ChatMessage]) extends Command

  /** Enrichment and context have both arrived. */
  case object PreReasoningReady extends Command

  final case class ReasoningDone(
    response: String,
    loops: List[ReasoningLoop],
    usageStats: Option[UsageStats],
    finalContext: ReasoningContext
  ) extends Command

  /** Reasoning failed; the usage and loops counted before the failure are kept. */
  final case class Failed(
    error: String,
    partialResponse: Option[String],
    usageStats: Option[UsageStats],
    completedLoops: List[ReasoningLoop]
  ) extends Command

  /** Reasoning ended because the activity was stopped. */
  final case class Stopped(reason: String, usageStats: Option[UsageStats], completedLoops: List[ReasoningLoop])
      extends Command

  /** What every activity runs with. */
  final case class Deps(
    store: ConversationStore,
    config: CognitionLoop.CognitionConfig,
    sessionManager: Option[ActorRef[SessionManager.Command]],
    signalManager: SignalManager,
    executionConfig: ActivitySupervisor.ExecutionConfig,
    cognitionProvider: CognitionProvider,
    i18nService: I18nService
  )
