/*
 * Turns chat requests into persisted conversations and activities, hands them to a supervised
 * child cognition loop, and serves read, list, rename, archive, resume and delete requests for
 * conversations owned by a public key. The manager owns no mutable state of its own: every branch
 * reads or writes the injected ConversationStore and returns Behaviors.same. Chat work runs in two
 * stages: the manager saves the conversation and the pending activity, replies at once with a
 * streaming placeholder, and the cognition loop does the rest. Stop and cue messages are forwarded
 * to the same child. Conversation directories on disk follow store changes, but directory errors
 * are only logged.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}
import org.apache.pekko.actor.typed.scaladsl.Behaviors

import java.nio.file.Path
import java.time.{Duration, Instant}
import scala.util.{Failure, Success, Try}

/**
 * Holds the behavior factory plus a few constants; the LazyLogging logger is shared by every
 * branch of the handler.
 */
object ConversationManager extends LazyLogging {
  import ConversationMessages.*
  import ErrorMapper.mapError

  /**
   * Creates the actor behavior, supervised to restart up to 5 times within one minute.
   *
   * The cognition loop is spawned as a child and supervised separately
   * (restart up to 10 times within five minutes).
   */
  def create(dataDir: Path, config: ConversationConfig, inferenceAdapter: CognitionProvider, cognitionConfig: CognitionLoop.CognitionConfig, conversationStore: Option[ConversationStore]): Behavior[Message] =
    // The outer supervisor wraps the whole setup block, so a restart runs setup again and spawns a
    // fresh cognition loop from the same arguments.
    Behaviors
      .supervise(
        Behaviors.setup[Message] { context =>
          // A missing store throws inside setup, so the actor fails at start instead of running
          // with nothing to persist to.
          val store = conversationStore.getOrElse(
            throw new IllegalStateException("ConversationManager requires an existing ConversationStore")
          )
          // Supervise the cognition loop with restart strategy
          val supervisedCognitionLoop = Behaviors
            .supervise(
              CognitionLoop.create(
                store,
                config,
                inferenceAdapter,
                cognitionConfig
              )
            )
            .onFailure(
              SupervisorStrategy
                .restart
                .withLimit(maxNrOfRetries = 10, withinTimeRange = Duration.ofMinutes(5))
                .withLoggingEnabled(true)
            )

          // The child has a fixed name, so each manager instance has one cognition loop; all chat
          // dispatch, stop signals and cues go to this ref.
          val cognitionLoopRef = context.spawn(supervisedCognitionLoop, "cognition-loop")
          // Learning availability is only logged here; nothing else in this handler reads
          // LearningModule.
          logger.info("ConversationManager started (LLM mode, learning={})",
            LearningModule.store.isDefined)

          // Read once per setup and reused by every AttachmentProcessor built below.
          val externalBaseUrl = cognitionConfig.externalBaseUrl

          // Message handler
          Behaviors.receiveMessage[Message] { message =>
            // Messages are handled one at a time, so the store calls for one request never
            // interleave with another request's calls on this actor.
            message match {
              case ProcessChat(
                  sessionId,
                  publicKey,
                  request,
                  notifyActor,
                  replyTo,
                  autonomousExecution,
                  userRoles,
                  customRoleConfig,
                  personaPreamble,
                  personaProviderPreference,
                  priority,
                  pinnedKnowledgeIds
                  ) =>
                // The provider check runs on every chat before the store is touched, so a rejected
                // chat creates no conversation or activity.
                if !LlmProviders.isConfigured(dataDir) then
                  logger.warn("Rejecting chat for user {} — no LLM provider is configured", publicKey)
                  replyTo ! ChatFailure(HeftyError.ProviderNotConfigured())
                else
                  // Each step runs only if the one before it succeeded; the first Failure ends the
                  // chain, but writes already made (a new conversation, a status change) are not
                  // undone.
                  val prepared: Try[(Conversation, Activity)] =
                    for
                      // An explicit id that is not found fails with the same message as the
                      // ownership mismatch below, so the caller sees both cases alike.
                      conversation <- request.conversationId match
                        case Some(id) =>
                          store.findConversation(id).flatMap(found =>
                            if found.isDefined then Success(found)
                            else Failure(new Exception("Conversation not found or access denied")))
                        // A session with no earlier conversation also yields None here, which
                        // falls through to creating a new one.
                        case None =>
                          // No explicit conversationId: start a new conversation only when forceNew is true,
                          // otherwise continue the latest conversation of the session.
                          if request.forceNew.contains(true) then Success(None)
                          else store.findLatestConversationBySession(sessionId)

                      // Rebinds conversation from the Option found above to a resolved
                      // Conversation that is owned, activated or newly created.
                      conversation <- conversation match
                        // The status change is saved first, and the returned copy shows Active
                        // without a second read from the store.
                        case Some(s) if s.publicKey == publicKey =>
                          // Mark existing conversation as active
                          store.updateConversationStatus(s.id, ConversationStatus.Active)
                            .map(_ => s.copy(status = ConversationStatus.Active))
                        // A conversation found for another public key is refused rather than
                        // replaced with a new one.
                        case Some(s) =>
                          Failure(new Exception("Conversation not found or access denied"))
                        case None =>
                          // Create new conversation with the user's message as the title
                          val now = Instant.now()
                          // Titles are cut at 50 characters with "..." added: a 60-character
                          // message gives a 53-character title; a message of exactly 50 keeps all
                          // 50 with no ellipsis.
                          val title = request.message.take(50) + (if request.message.length > 50 then "..." else "")
                          val newConversation = Conversation(
                            id = Ids.newId(),
                            sessionId = sessionId,
                            publicKey = publicKey,
                            title = title,
                            status = ConversationStatus.Active,
                            createdAt = now,
                            updatedAt = now,
                            activityCount = 0,
                            tokenEstimate = 0
                          )
                          // The directory is created only after the store save succeeds; a
                          // directory failure is logged and the new conversation is still used.
                          store.saveConversation(newConversation).map { _ =>
                            ConversationFiles.createDirectory(dataDir, title, newConversation.id) match
                              case Failure(e) =>
                                logger.warn("Failed to create conversation directory: {}", e.getMessage)
                              case Success(_) => ()
                            newConversation
                          }

                      // The activity id exists before attachments are processed, so attachment
                      // handling can tie its output to this activity.
                      activityId = Ids.newId()
                      // The path comes from the same title and id pair used in createDirectory, so
                      // attachments land in that conversation's folder.
                      conversationDir = ConversationFiles.directoryPath(dataDir, conversation.title, conversation.id)
                      attachments =
                        // With no attachments the processor is skipped and the empty collection is
                        // passed through unchanged.
                        if request.attachments.isEmpty then request.attachments
                        else AttachmentProcessor(conversationDir, activityId, externalBaseUrl).process(request.attachments)
                      // The activity starts as Pending with input kind "chat" and the raw message;
                      // the other optional fields start empty.
                      activity = Activity(
                        activityId,
                        conversation.id,
                        ActivityInput("chat", None, Some(request.message), attachments),
                        None,
                        None,
                        List.empty,
                        None,
                        ActivityStatus.Pending,
                        Instant.now(),
                        None
                      )
                      // The activity is saved before the count is incremented; if the increment
                      // fails the activity stays saved, but the chat is still reported as failed.
                      _ <- store.saveActivity(activity)
                      _ <- store.incrementActivityCount(conversation.id)
                    yield (conversation, activity)

                  // Failures go back through replyTo; on success replyTo gets a placeholder and
                  // the cognition loop receives notifyActor.
                  prepared match
                    case Failure(e) =>
                      logger.error("Failed to process chat: {}", e.getMessage)
                      // mapError turns the exception into a HeftyError for the caller; the
                      // original message is only logged.
                      replyTo ! ChatFailure(mapError(e))

                    // The activity is dispatched first and the reply follows without waiting: it
                    // carries the activity and conversation ids, status "streaming" and empty
                    // text, and later output goes through notifyActor.
                    case Success((conversation, activity)) =>
                      // The log scope covers only these two log lines, not the dispatch below it.
                      RequestLogScope.withActivity(activity.id) {
                        logger.info("Created activity {} in conversation {}", activity.id, conversation.id)
                        logger.debug(
                          "Dispatching activity {} to cognition loop with priority {}, pinnedKnowledge={}",
                          activity.id,
                          priority,
                          pinnedKnowledgeIds.size
                        )
                      }

                      // Send to cognition loop for processing
                      cognitionLoopRef ! CognitionLoop.ProcessActivity(
                        activity,
                        conversation,
                        notifyActor,
                        autonomousExecution,
                        userRoles,
                        customRoleConfig,
                        personaPreamble,
                        personaProviderPreference,
                        priority,
                        pinnedKnowledgeIds
                      )

                      // Reply immediately with a streaming response
                      replyTo ! ChatSuccess(
                        ChatResponseEncoders.streaming(activity.id, conversation.id, "streaming", "")
                      )

                // Every path of this branch, including the provider rejection, keeps the same
                // behavior.
                Behaviors.same

              // Unlike a chat-created conversation, this one starts Idle, and a missing title
              // becomes "New Conversation" with no truncation.
              case CreateConversation(sessionId, publicKey, request, replyTo) =>
                val now = Instant.now()
                val title = request.title.getOrElse(defaultTitle)
                val conversation = Conversation(
                  id = Ids.newId(),
                  sessionId = sessionId,
                  publicKey = publicKey,
                  title = title,
                  status = ConversationStatus.Idle,
                  createdAt = now,
                  updatedAt = now,
                  activityCount = 0,
                  tokenEstimate = 0
                )

                // The directory is created only after a successful save; its failure is logged and
                // the reply is still a success.
                store.saveConversation(conversation) match
                  case Success(_) =>
                    logger.info("Created conversation {}", conversation.id)
                    ConversationFiles.createDirectory(dataDir, title, conversation.id) match
                      case Failure(e) =>
                        logger.warn("Failed to create conversation directory: {}", e.getMessage)
                      case Success(_) => ()
                    replyTo ! CreateConversationSuccess(
                      ConversationCreated(
                        id = conversation.id,
                        status = "idle"
                      )
                    )
                  case Failure(e) =>
                    // Store failures are mapped to HeftyError, unlike the lookup branches below
                    // that reply with the raw message.
                    logger.error("Failed to create conversation: {}", e.getMessage, e)
                    replyTo ! CreateConversationStoreFailure(mapError(e))

                Behaviors.same

              // Lookup misses and conversations owned by another key both give the "Conversation
              // not found" message.
              case GetConversation(publicKey, request, replyTo) =>
                val result = for
                  conversationOpt               <- store.findConversation(request.conversationId)
                  // filter drops a conversation owned by someone else, and toRight then toTry
                  // turns the resulting None into a Failure.
                  conversation                  <- conversationOpt.filter(_.publicKey == publicKey).toRight(missingConversationError).toTry
                  // Recent activities are capped by config.maxRecentActivities from the store's
                  // default offset; a failure here fails the whole request.
                  recentActivities              <- store.listRecentActivities(conversation.id, config.maxRecentActivities, ConversationStore.defaultActivityOffset)
                yield ConversationDetailCompanion(
                  id = conversation.id,
                  title = conversation.title,
                  status = conversation.status,
                  activityCount = conversation.activityCount,
                  tokenEstimate = conversation.tokenEstimate,
                  createdAt = conversation.createdAt,
                  updatedAt = conversation.updatedAt,
                  recentActivities = recentActivities.map(a => ActivityItem(a.id, a.status, a.createdAt)),
                  usageStats = conversation.usageStats
                )
                result match
                  case Success(detail) =>
                    replyTo ! GetConversationSuccess(detail)
                  case Failure(e) =>
                    replyTo ! GetConversationFailure(e.getMessage)

                Behaviors.same

              case ListConversations(publicKey, request, replyTo) =>
                // Status text is matched case-insensitively against the enum names; an
                // unrecognised string becomes None, the same as giving no status at all.
                val convStatus = request.status.flatMap { s =>
                  ConversationStatus.values.find(_.toString.equalsIgnoreCase(s))
                }
                val result =
                  for
                    // Paging defaults to limit 20 and offset 0 when the request leaves them out.
                    conversations <- store.listConversations(
                      publicKey,
                      convStatus,
                      request.limit.getOrElse(defaultLimit),
                      request.offset.getOrElse(defaultOffset)
                    )
                    // The total is counted with the same owner and status filter but without
                    // paging, so it can exceed the number of conversations returned.
                    totalCount    <- store.countConversations(publicKey, convStatus)
                  yield ConversationListCompanion(
                    conversations = conversations.map(s =>
                      ConversationSummaryCompanion(s.id, s.title, s.status, s.activityCount, s.updatedAt)
                    ),
                    totalCount = totalCount
                  )
                result match
                  case Success(result) =>
                    replyTo ! ListConversationsSuccess(result)
                  case Failure(e) =>
                    logger.error("Failed to list conversations: {}", e.getMessage, e)
                    replyTo ! ListConversationsStoreFailure(mapError(e))

                Behaviors.same

              // Archiving changes only the stored status; the directory on disk is left as it is.
              case ArchiveConversation(publicKey, request, replyTo) =>
                val result =
                  for
                    conversationOpt <- store.findConversation(request.conversationId)
                    conversation    <- conversationOpt.filter(_.publicKey == publicKey).toRight(missingConversationForArchive).toTry
                    _               <- store.updateConversationStatus(conversation.id, ConversationStatus.Archived)
                  yield ()
                result match
                  case Success(_) =>
                    logger.info("Archived conversation {}", request.conversationId)
                    replyTo ! ArchiveConversationSuccess
                  case Failure(e) =>
                    replyTo ! ArchiveConversationFailure(e.getMessage)

                Behaviors.same

              // Store rows are removed first; the directory is deleted only if that succeeds,
              // using the title read before deletion.
              case DeleteConversation(publicKey, conversationId, replyTo) =>
                val result =
                  for
                    conversationOpt <- store.findConversation(conversationId)
                    conversation    <- conversationOpt.filter(_.publicKey == publicKey).toRight(missingConversationForDelete).toTry
                    activities      <- store.deleteConversation(conversation.id)
                  yield (conversation, activities)
                result match
                  case Success((conversation, activities)) =>
                    ConversationFiles.deleteDirectory(dataDir, conversation.title, conversationId) match
                      case Failure(e) =>
                        logger.warn("Failed to delete conversation directory: {}", e.getMessage)
                      case Success(_) => ()
                    // The interpolated string already contains the id, and the single placeholder
                    // that is left takes the activity count.
                    logger.info(s"Deleted conversation $conversationId ({} activities)", activities.size)
                    replyTo ! DeleteConversationSuccess
                  case Failure(e) =>
                    replyTo ! DeleteConversationFailure(e.getMessage)

                Behaviors.same

              // Resuming sets the status to Idle, the same status a newly created conversation
              // gets, not Active.
              case ResumeConversation(publicKey, conversationId, replyTo) =>
                val result =
                  for
                    conversationOpt <- store.findConversation(conversationId)
                    conversation    <- conversationOpt.filter(_.publicKey == publicKey).toRight(missingConversationForResume).toTry
                    _               <- store.updateConversationStatus(conversation.id, ConversationStatus.Idle)
                  yield ()
                result match
                  case Success(_) =>
                    logger.info("Resumed conversation {}", conversationId)
                    replyTo ! ResumeConversationSuccess
                  case Failure(e) =>
                    replyTo ! ResumeConversationFailure(e.getMessage)

                Behaviors.same

              // Limit and offset come straight from the message, with no defaults applied here.
              case ListActivities(publicKey, conversationId, limit, offset, replyTo) =>
                val result = for
                  conversationOpt <- store.findConversation(conversationId)
                  conversation    <- conversationOpt.filter(_.publicKey == publicKey).toRight(missingConversationForTurns).toTry
                  // Usage stats come from the conversation row that the ownership check read, not
                  // from a second lookup.
                  activities      <- store.listRecentActivities(conversation.id, limit, offset)
                yield (activities, conversation.usageStats)
                result match
                  case Success((activities, usageStats)) => replyTo ! ListActivitiesSuccess(activities, usageStats)
                  case Failure(e)                        => replyTo ! ListActivitiesFailure(e.getMessage)

                Behaviors.same

              // Unlike the other lookups, this branch keeps missing activity, missing conversation
              // and wrong owner as separate failure messages.
              case GetActivity(publicKey, activityId, replyTo) =>
                store.findActivity(activityId) match
                  case Success(Some(activity)) =>
                    // Verify conversation belongs to publicKey
                    store.findConversation(activity.conversationId) match
                      case Success(Some(conversation)) =>
                        if conversation.publicKey == publicKey then
                          replyTo ! GetActivitySuccess(activity)
                        else
                          replyTo ! GetActivityFailure("Access denied")
                      case Success(None) =>
                        replyTo ! GetActivityFailure("Conversation not found")
                      case Failure(e) =>
                        replyTo ! GetActivityFailure(e.getMessage)
                  case Success(None) =>
                    replyTo ! GetActivityFailure("Activity not found")
                  case Failure(e) =>
                    replyTo ! GetActivityFailure(e.getMessage)

                Behaviors.same

              // The stored title is changed first, and the pre-update conversation is returned so
              // its id can locate the directory.
              case RenameConversation(publicKey, conversationId, newTitle, replyTo) =>
                val result =
                  for
                    convOpt      <- store.findConversation(conversationId)
                    conv         <- convOpt.filter(_.publicKey == publicKey).toRight(missingConversationForRename).toTry
                    _            <- store.updateConversationTitle(conv.id, newTitle)
                  yield conv

                result match
                  case Success(oldConv) =>
                    // The directory is found by id and given the new title; a rename failure is
                    // logged and does not undo the stored title change.
                    ConversationFiles.renameDirectory(dataDir, oldConv.id, newTitle) match
                      case Failure(e) =>
                        logger.warn("Failed to rename conversation directory: {}", e.getMessage)
                      case Success(_) => ()

                    // Fetch updated conversation
                    store.findConversation(conversationId) match
                      case Success(Some(updated)) =>
                        store.listRecentActivities(updated.id, config.maxRecentActivities, ConversationStore.defaultActivityOffset) match
                          case Success(recentActivities) =>
                            val detail = ConversationDetailCompanion(
                              id = updated.id,
                              title = updated.title,
                              status = updated.status,
                              activityCount = updated.activityCount,
                              tokenEstimate = updated.tokenEstimate,
                              createdAt = updated.createdAt,
                              updatedAt = updated.updatedAt,
                              recentActivities = recentActivities.map(a => ActivityItem(a.id, a.status, a.createdAt)),
                              usageStats = updated.usageStats
                            )
                            logger.info("Renamed conversation {} to '{}'", conversationId, newTitle)
                            replyTo ! RenameConversationSuccess(detail)
                          // The rename is already saved at this point, yet the caller gets a
                          // failure if the recent activities cannot be read.
                          case Failure(e) =>
                            logger.warn("Failed to fetch recent activities after rename: {}", e.getMessage)
                            replyTo ! RenameConversationFailure(e.getMessage)
                      case Success(None) =>
                        replyTo ! RenameConversationFailure("Conversation not found after update")
                      case Failure(e) =>
                        replyTo ! RenameConversationFailure(e.getMessage)
                  case Failure(e) =>
                    replyTo ! RenameConversationFailure(e.getMessage)

                Behaviors.same

              // No ownership check happens here; the requester key is passed through unchanged
              // with the stop signal.
              case StopActivity(activityId, conversationId, notifyActor, requesterPublicKey) =>
                logger.info("Forwarding stop signal to cognition loop for activity {}", activityId)
                cognitionLoopRef ! CognitionLoop.StopActivity(
                  activityId,
                  conversationId,
                  notifyActor,
                  requesterPublicKey
                )
                Behaviors.same

              case InjectCue(activityId, conversationId, cue, notifyActor, requesterPublicKey) =>
                // Only the first 50 characters of the cue are logged; the full cue is forwarded.
                logger.info("Forwarding cue to cognition loop for activity {}: {}", activityId, cue.take(50))
                cognitionLoopRef ! CognitionLoop.InjectCue(
                  activityId,
                  conversationId,
                  cue,
                  notifyActor,
                  requesterPublicKey
                )
                Behaviors.same

              // Any other message is ignored and the behavior is kept.
              case _ =>
                Behaviors.same
            }
          }
        }
      )
      .onFailure(
        // Supervision strategy: restart up to 5 times within 1 minute
        SupervisorStrategy
          .restart
          .withLimit(maxNrOfRetries = 5, withinTimeRange = Duration.ofMinutes(1))
          .withLoggingEnabled(true)
      )

  /**
   * These are defs, so each call to a missing-conversation helper builds a new Exception; all of
   * them carry the same "Conversation not found" message.
   */
  private def defaultTitle = "New Conversation"
  private def missingConversationError = new Exception("Conversation not found")
  /**
   * Paging defaults used by ListConversations when the request gives no limit or offset.
   */
  private def defaultLimit = 20
  private def defaultOffset = 0
  private def missingConversationForArchive = new Exception("Conversation not found")
  private def missingConversationForDelete = new Exception("Conversation not found")
  private def missingConversationForResume = new Exception("Conversation not found")
  private def missingConversationForRename = new Exception("Conversation not found")
  private def missingConversationForTurns = new Exception("Conversation not found")
}
