/*
 * Defines what ConversationManager accepts and how it answers. Each request that expects an answer
 * carries a replyTo typed to its own sealed result trait, so an ask can only be completed with
 * that request's outcomes. ConversationRoutes builds these messages from HTTP calls and turns each
 * result back into a response. Store failures carry a HeftyError, while the other failures carry
 * only a message text. StopActivity and InjectCue have no replyTo. The payload classes after the
 * object get circe encoders derived with the default configuration, so their JSON field names are
 * the case class field names.
 */
package unnamed

import hefty.core.common.HeftyError
import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import org.apache.pekko.actor.typed.ActorRef

import java.time.Instant

/**
 * The messages ConversationManager handles and the results it answers with.
 */
object ConversationMessages:

  /**
   * The requests below all extend this sealed trait, so a match over Message can be checked for
   * exhaustiveness. The payloads such as CreateConversationRequest and the result traits do not
   * extend it.
   */
  sealed trait Message

  // ---- Chat ----

  final case class ProcessChat(
    sessionId: String,
    publicKey: String,
    request: ChatRequest,
    notifyActor: ActorRef[ChatNotification],
    replyTo: ActorRef[ChatResult],
    autonomousExecution: Boolean,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    personaPreamble: Option[String],
    personaProviderPreference: Option[ProviderPreference],
    priority: Int,
    pinnedKnowledgeIds: List[String] = List.empty
  ) extends Message

  /**
   * This is the final answer to ProcessChat on its replyTo; notifications during the chat go
   * separately to its notifyActor.
   */
  sealed trait ChatResult
  final case class ChatSuccess(response: ChatResponse) extends ChatResult
  final case class ChatFailure(error: HeftyError) extends ChatResult

  // ---- Conversations ----

  final case class CreateConversationRequest(title: Option[String])
  /**
   * This is the only conversation request that carries the sessionId; the others name the user by
   * publicKey alone. The routes drop a blank title before sending, so a title of None here means
   * the conversation gets the default title.
   */
  final case class CreateConversation(
    sessionId: String,
    publicKey: String,
    request: CreateConversationRequest,
    replyTo: ActorRef[CreateConversationResult]
  ) extends Message

  sealed trait CreateConversationResult
  final case class CreateConversationSuccess(created: ConversationCreated) extends CreateConversationResult
  /**
   * The routes answer this with status 500 built from the HeftyError.
   */
  final case class CreateConversationStoreFailure(error: HeftyError) extends CreateConversationResult

  final case class GetConversationRequest(conversationId: String)
  /**
   * The routes send this for GET of a conversation and also to look up the title that names an
   * activity's files directory.
   */
  final case class GetConversation(
    publicKey: String,
    request: GetConversationRequest,
    replyTo: ActorRef[GetConversationResult]
  ) extends Message

  sealed trait GetConversationResult
  final case class GetConversationSuccess(detail: ConversationDetailCompanion) extends GetConversationResult
  /**
   * The message text decides the HTTP status in the routes: exactly "Access denied" gives 403, any
   * text containing "not found" gives 404, and anything else gives 500. The same mapping applies
   * to every failure below that carries a message.
   */
  final case class GetConversationFailure(message: String) extends GetConversationResult

  /** status is matched case-insensitively; limit and offset default to 20 and 0. */
  final case class ListConversationsRequest(status: Option[String], limit: Option[Int], offset: Option[Int])
  /**
   * The raw query values are passed through, so defaults and status matching are applied by the
   * receiver.
   */
  final case class ListConversations(
    publicKey: String,
    request: ListConversationsRequest,
    replyTo: ActorRef[ListConversationsResult]
  ) extends Message

  sealed trait ListConversationsResult
  final case class ListConversationsSuccess(list: ConversationListCompanion) extends ListConversationsResult
  final case class ListConversationsStoreFailure(error: HeftyError) extends ListConversationsResult

  final case class ArchiveConversationRequest(conversationId: String)
  /**
   * On success the route reports status "archived" itself, because ArchiveConversationSuccess
   * carries no data.
   */
  final case class ArchiveConversation(
    publicKey: String,
    request: ArchiveConversationRequest,
    replyTo: ActorRef[ArchiveConversationResult]
  ) extends Message

  sealed trait ArchiveConversationResult
  case object ArchiveConversationSuccess extends ArchiveConversationResult
  final case class ArchiveConversationFailure(message: String) extends ArchiveConversationResult

  /**
   * This takes the id directly rather than wrapped in a request payload. The route's reply echoes
   * the id from the path.
   */
  final case class DeleteConversation(
    publicKey: String,
    conversationId: String,
    replyTo: ActorRef[DeleteConversationResult]
  ) extends Message

  sealed trait DeleteConversationResult
  case object DeleteConversationSuccess extends DeleteConversationResult
  final case class DeleteConversationFailure(message: String) extends DeleteConversationResult

  /**
   * On success the route reports the conversation's status as idle.
   */
  final case class ResumeConversation(
    publicKey: String,
    conversationId: String,
    replyTo: ActorRef[ResumeConversationResult]
  ) extends Message

  sealed trait ResumeConversationResult
  case object ResumeConversationSuccess extends ResumeConversationResult
  final case class ResumeConversationFailure(message: String) extends ResumeConversationResult

  /**
   * The route trims newTitle and rejects a blank one before sending, so the title that arrives
   * here is non-empty.
   */
  final case class RenameConversation(
    publicKey: String,
    conversationId: String,
    newTitle: String,
    replyTo: ActorRef[RenameConversationResult]
  ) extends Message

  sealed trait RenameConversationResult
  /**
   * A successful rename returns the whole detail, so the client sees the new title without another
   * GET.
   */
  final case class RenameConversationSuccess(detail: ConversationDetailCompanion) extends RenameConversationResult
  final case class RenameConversationFailure(message: String) extends RenameConversationResult

  // ---- Activities ----

  /** Activities oldest first: the newest `limit` after skipping `offset`. */
  final case class ListActivities(
    publicKey: String,
    conversationId: String,
    limit: Int,
    offset: Int,
    replyTo: ActorRef[ListActivitiesResult]
  ) extends Message

  sealed trait ListActivitiesResult
  /**
   * The usage statistics sit beside the list and are not inside any single activity.
   */
  final case class ListActivitiesSuccess(activities: List[Activity], usageStats: Option[UsageStats]) extends ListActivitiesResult
  final case class ListActivitiesFailure(message: String) extends ListActivitiesResult

  /**
   * The activity routes send this before every stop, cue or file read, so its failure message also
   * decides whether those calls are refused.
   */
  final case class GetActivity(publicKey: String, activityId: String, replyTo: ActorRef[GetActivityResult]) extends Message

  sealed trait GetActivityResult
  final case class GetActivitySuccess(activity: Activity) extends GetActivityResult
  final case class GetActivityFailure(message: String) extends GetActivityResult

  /** Stops a running activity; the outcome arrives on notifyActor. */
  final case class StopActivity(
    activityId: String,
    conversationId: String,
    notifyActor: ActorRef[ChatNotification],
    requesterPublicKey: String
  ) extends Message

  /** Hands a cue to a running activity, taken into its next reasoning loop. */
  final case class InjectCue(
    activityId: String,
    conversationId: String,
    cue: String,
    notifyActor: ActorRef[ChatNotification],
    requesterPublicKey: String
  ) extends Message

/** A conversation just created, as its creator is told. */
final case class ConversationCreated(id: String, status: String)

object ConversationCreated:
  /**
   * The companion encoders here and below are all derived with Configuration.default and carry no
   * renaming.
   */
  given Encoder[ConversationCreated] = ConfiguredEncoder.derived(using Configuration.default)

/** One activity in a conversation's list of recent activities. */
final case class ActivityItem(id: String, status: ActivityStatus, createdAt: Instant)

object ActivityItem:
  given Encoder[ActivityItem] = ConfiguredEncoder.derived(using Configuration.default)

/** A conversation with its most recent activities, as GET and PATCH of a conversation return it. */
final case class ConversationDetailCompanion(
  id: String,
  title: String,
  status: ConversationStatus,
  activityCount: Int,
  tokenEstimate: Int,
  createdAt: Instant,
  updatedAt: Instant,
  recentActivities: List[ActivityItem],
  usageStats: Option[UsageStats]
)

object ConversationDetailCompanion:
  given Encoder[ConversationDetailCompanion] = ConfiguredEncoder.derived(using Configuration.default)

/** One conversation in a listing. */
final case class ConversationSummaryCompanion(
  id: String,
  title: String,
  status: ConversationStatus,
  activityCount: Int,
  updatedAt: Instant
)

object ConversationSummaryCompanion:
  given Encoder[ConversationSummaryCompanion] = ConfiguredEncoder.derived(using Configuration.default)

/** A page of conversations; totalCount counts every match, whatever the limit and offset. */
final case class ConversationListCompanion(conversations: List[ConversationSummaryCompanion], totalCount: Int)

object ConversationListCompanion:
  given Encoder[ConversationListCompanion] = ConfiguredEncoder.derived(using Configuration.default)
