package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.{InstrumentResult, InvocationContext}
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * Runs activities: spawns one ActivityProcessor per activity, hands it the stops and cues meant
 * for it, and keeps track of the running ones. A processor that ends without finishing its
 * activity (it crashed) has the activity marked failed and its caller told.
 */
object ActivitySupervisor extends LazyLogging:

  /**
   * How reasoning reaches the instruments.
   *
   * @param maxReflectionLoops    current limit of reasoning loops per activity
   * @param instrumentInvoker     runs an instrument by name
   * @param availableInstruments  the instruments offered to the model
   * @param dataDir               the data directory; without it, action outputs are not stored
   * @param resolveMaxTimeout     longest run time of an instrument, by name, in ms
   * @param actionTimeoutBufferMs added to that before an action counts as timed out
   * @param externalBaseUrl       the URL the server is reached at from outside, if configured
   * @param instrumentFilter      narrows the instruments offered to the caller's roles
   * @param keywordCatalog        the keyword catalog text for a language
   * @param accountInfoRef        the platform account, when synced
   */
  final case class ExecutionConfig(
    maxRetries: Int,
    maxReflectionLoops: () => Int,
    instrumentInvoker: (String, Json, InvocationContext) => Future[InstrumentResult],
    availableInstruments: () => List[InstrumentInfo],
    dataDir: Option[Path],
    resolveMaxTimeout: String => Long,
    actionTimeoutBufferMs: Long,
    externalBaseUrl: Option[String],
    instrumentFilter: Option[RoleBasedInstrumentFilter],
    availablePromptInstruments: () => List[InstrumentInfo],
    keywordCatalog: Option[Option[String] => String],
    accountInfoRef: AtomicReference[Option[AccountInfo]]
  )

  sealed trait Command

  /** Starts processing an activity; its notifications go to notifyActor. */
  final case class StartActivity(
    activity: Activity,
    conversation: Conversation,
    notifyActor: ActorRef[ChatNotification],
    autonomous: Boolean,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    personaPreamble: Option[String],
    providerPreference: Option[ProviderPreference],
    priority: Int,
    pinnedKnowledgeIds: List[String]
  ) extends Command

  /** Stops a running activity of the requester; the outcome is told to notifyActor. */
  final case class StopActivity(
    activityId: String,
    conversationId: String,
    notifyActor: ActorRef[ChatNotification],
    requesterPublicKey: String
  ) extends Command

  /** Hands a cue to a running activity of the requester. */
  final case class InjectCue(
    activityId: String,
    conversationId: String,
    cue: String,
    notifyActor: ActorRef[ChatNotification],
    requesterPublicKey: String
  ) extends Command

  /** Sent by a processor when its activity has reached its end. */
  final case class ActivityEnded(activityId: String) extends Command

  private final case class ProcessorTerminated(activityId: String) extends Command

  private final case class Running(
    processor: ActorRef[ActivityProtocol.Command],
    conversation: Conversation,
    notifyActor: ActorRef[ChatNotification]
  )

  def apply(deps: ActivityProtocol.Deps): Behavior[Command] =
    Behaviors.setup(ctx => supervising(ctx, deps, Map.empty))

  private def supervising(
    ctx: ActorContext[Command],
    deps: ActivityProtocol.Deps,
    running: Map[String, Running]
  ): Behavior[Command] =
    Behaviors.receiveMessage {
      case StartActivity(activity, conversation, notifyActor, autonomous, userRoles, customRoleConfig,
          personaPreamble, providerPreference, priority, pinnedKnowledgeIds) =>
        if running.contains(activity.id) then
          logger.warn("Activity {} is already running - start ignored", activity.id)
          Behaviors.same
        else
          val processor = ctx.spawn(
            ActivityProcessor.start(activity, conversation, notifyActor, autonomous, userRoles, customRoleConfig,
              personaPreamble, providerPreference, priority, pinnedKnowledgeIds, deps, ctx.self),
            s"activity-${URLEncoder.encode(activity.id, StandardCharsets.UTF_8)}"
          )
          ctx.watchWith(processor, ProcessorTerminated(activity.id))
          logger.debug("Activity {} started - {} running", activity.id, running.size + 1)
          supervising(ctx, deps, running.updated(activity.id, Running(processor, conversation, notifyActor)))

      case StopActivity(activityId, _, notifyActor, requesterPublicKey) =>
        running.get(activityId) match
          case Some(r) if r.conversation.publicKey == requesterPublicKey =>
            r.processor ! ActivityProtocol.Stop("Stopped by user", Some(notifyActor))
          case Some(_) =>
            logger.warn("Stop of activity {} refused: the requester does not own it", activityId)
          case None =>
            logger.info("Stop of activity {} ignored: it is not running", activityId)
        Behaviors.same

      case InjectCue(activityId, _, cue, _, requesterPublicKey) =>
        running.get(activityId) match
          case Some(r) if r.conversation.publicKey == requesterPublicKey =>
            r.processor ! ActivityProtocol.Cue(cue)
          case Some(_) =>
            logger.warn("Cue for activity {} refused: the requester does not own it", activityId)
          case None =>
            logger.info("Cue for activity {} ignored: it is not running", activityId)
        Behaviors.same

      case ActivityEnded(activityId) =>
        logger.debug("Activity {} ended - {} running", activityId, (running - activityId).size)
        supervising(ctx, deps, running - activityId)

      case ProcessorTerminated(activityId) =>
        running.get(activityId).foreach(r => failUnfinished(activityId, r, deps))
        supervising(ctx, deps, running - activityId)
    }

  /** Marks an activity failed whose processor stopped before storing its end. */
  private def failUnfinished(activityId: String, r: Running, deps: ActivityProtocol.Deps): Unit =
    deps.store.findActivity(activityId) match
      case Success(Some(activity)) if activity.status == ActivityStatus.Completed || activity.status == ActivityStatus.Failed =>
        ()
      case Success(_) | Failure(_) =>
        RequestLogScope.withActivity(activityId):
          logger.error("Activity processor stopped before the activity ended - marking it failed")
        deps.signalManager.signals.remove(activityId)
        ActivityResources.release(activityId)
        deps.store.completeActivity(activityId, "", ActivityStatus.Failed)
        deps.store.updateConversationStatus(r.conversation.id, ConversationStatus.Idle)
        ActivityMetrics.failureCounter.add(1L, ActivityMetrics.attributes(r.conversation.id, "failed"))
        r.notifyActor ! ActivityFailedEvent(activityId, r.conversation.id, ActivityStatus.Failed, None,
          ErrorDetail("PROCESSING_ERROR", "The activity stopped unexpectedly"))
