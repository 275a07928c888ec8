/*
 * Finishes a completed activity: it writes the response, status and reasoning metadata to the
 * store, sets the conversation back to idle, adds the usage to the conversation totals, reports it
 * to the session manager, records a duration metric and sends an ActivityCompleted notification.
 * It then starts two follow-ups that it does not wait for, and their callbacks run on the
 * parasitic context. One embeds the query and response and saves the vector. The other, only when
 * the "learning" feature is enabled, submits learning and reports its usage and results. The
 * returned stats cover the activity alone, never learning usage.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

import java.time.{Duration, Instant}
import scala.concurrent.ExecutionContext
import scala.util.Success
import scala.util.Failure

/**
 * Handles completion of an activity - storing final data and notifying clients.
 */
object ActivityCompletionHandler extends LazyLogging:
  private type UserRoles = Set[Role]
  import LlmMetrics.attributes

  private type UserPref = Option[CustomRoleConfig]

  /**
   * Handle activity completion.
   *
   * Stores final response, metadata, merges usage stats, records session usage,
   * generates embedding, notifies the client and submits learning.
   */
  def onActivityCompleted(
    completion: CompletionModels.CompletionData, notifyActor: ActorRef[ChatNotification],
    services: ActivityProtocol.Deps, userRoles: UserRoles, customRoleConfig: UserPref
  )(using ec: ExecutionContext): Option[UsageStats] =
    val activity = completion.activity
    val activityId = activity.id
    val conversation = completion.conversation
    val conversationId = conversation.id

    // Count total actions executed
    val actionsExecuted = completion.reasoningLoops.flatMap(_.executedActions).size

    // Extract usage stats from completion result
    val usageStats = completion.usageStats

    services.store.completeActivity(activityId, completion.response, ActivityStatus.Completed)
    services.store.updateActivityMetadata(activityId, completion.reasoningLoops, usageStats)

    // Update conversation back to idle
    services.store.updateConversationStatus(conversationId, ConversationStatus.Idle)

    // Accumulate usage stats for this conversation and get running totals
    val usageStatsForConversation = usageStats.flatMap: usage =>
      // A failed merge becomes None, so the notification then carries no conversation totals; with
      // no activity usage nothing is merged at all.
      services.store.mergeUsageStats(conversationId, usage).toOption

    // Notify SessionManager of completed activity usage
    services.sessionManager.foreach: userSessionManager =>
      // Sent even when no usage was reported, using UsageStats.empty, so the completion is still
      // counted.
      userSessionManager ! SessionManager.AddUserUsageStats(
        conversation.publicKey,
        usageStats.getOrElse(UsageStats.empty),
        countsAsActivityCompletion = true
      )
    // Log inside the activity's request log scope
    RequestLogScope.withActivity(activityId) {
      logger.debug(s"Recorded completed activity usage write - usageReported=${usageStats.isDefined}, countedAsCompletion=true")
    }

    // Elapsed milliseconds from activity creation to now, e.g. created 2.5 s earlier gives 2500.
    LlmMetrics.completionDuration.record(
      Duration.between(activity.createdAt, Instant.now).toMillis,
      attributes(conversationId, "completed")
    )

    notifyActor ! ActivityCompleted.create(
      activityId, conversationId, ActivityStatus.Completed, completion.response,
      completion.reasoningLoops.size, actionsExecuted, usageStats, usageStatsForConversation,
      reasoningLoops = completion.reasoningLoops
    )

    // Generate embedding for the activity (query + response)
    services.config.embeddingService.foreach: embedService =>
      // Missing raw text becomes an empty string, so the embedded text then starts with the
      // newline; only the first 200 characters of the query go in the second argument.
      val queryText = activity.input.rawText.getOrElse("")
      val responseText = completion.response
      embedService.embed(s"$queryText\n$responseText", Some(queryText.take(200))).onComplete {
        // An empty vector matches the next case and is dropped without saving or logging.
        case Success(embedding) if embedding.nonEmpty =>
          services.store.saveEmbedding(activityId, embedding) match
            case Success(_) =>
              RequestLogScope.withActivity(activityId) {
                logger.debug(s"Activity embedding saved — dimension=${embedding.size}")
              }
            case Failure(e) =>
              RequestLogScope.withActivity(activityId) {
                logger.debug(s"Failed to save activity embedding: ${e.getMessage}")
              }
        case Success(_) => ()
        case Failure(e) =>
          RequestLogScope.withActivity(activityId) {
            logger.debug(s"Activity embedding generation failed: ${e.getMessage}")
          }
      }(using ExecutionContext.parasitic)

    // Submit learning task asynchronously (with quality signal)
    if FeatureGate.isEnabled(userRoles, customRoleConfig, "learning") then
      LearningRegistry.current.foreach: coordinator =>
        val executedActions = completion.reasoningLoops.flatMap(_.executedActions)
        // The success signal is true only with at least one executed action and all of them
        // successful, so zero actions give false. The duration is 0 when completedAt is absent.
        val quality = LearningInputs.build(
          executedActions.nonEmpty && executedActions.forall(_.success),
          completion.response.take(500),
          activity.completedAt.map(_.toEpochMilli - activity.createdAt.toEpochMilli).getOrElse(0L)
        )
        val reasoningResult = completion.finalContext
        val learningFuture = coordinator.submit(activity, quality, reasoningResult)
        learningFuture.onComplete {
          case Success(result) =>
            RequestLogScope.withActivity(activityId) {
              // Zero counts are dropped, e.g. 2 skills, 0 antipatterns and 1 entity give Map(skill
              // -> 2, entity -> 1).
              val entryCounts = Map(
                "skill" -> result.skillsSaved, "antipattern" -> result.antipatternsSaved,
                "entity" -> result.entitiesSaved
              ).filter(_._2 > 0)
              val totalLearnings = result.skillsSaved + result.antipatternsSaved + result.entitiesSaved
              // Usage is reported even when nothing was extracted.
              val learningUsage: Option[UsageStats] = result.llmUsage match
                // Copies every field of the learning LLM usage but puts entryCounts in the
                // per-category counts position.
                case Some(usage) =>
                  // Merge per-category counts into the LLM usage from learning
                  Some(UsageStats(
                    usage.promptEvalCount,
                    usage.evalCount,
                    usage.model,
                    usage.actionCount,
                    usage.totalActionDurationMs,
                    usage.instrumentUsage,
                    usage.llmCallCount,
                    entryCounts,
                    usage.lostPromptEvalCount,
                    usage.lostEvalCount,
                    usage.lostLlmCallCount,
                    usage.modelUsage,
                    usage.reasoningPromptEvalCount,
                    usage.reasoningEvalCount,
                    usage.reasoningLlmCallCount,
                    usage.instrumentPromptEvalCount,
                    usage.instrumentEvalCount,
                    usage.instrumentLlmCallCount,
                    usage.knowledgePromptEvalCount,
                    usage.knowledgeEvalCount,
                    usage.knowledgeLlmCallCount,
                    usage.serviceCreditsUsed,
                  ))
                // Entries were saved without LLM usage, so this reports zero tokens and calls with
                // only the counts. With neither, nothing is reported or merged.
                case None if entryCounts.nonEmpty =>
                  Some(UsageStats(0, 0, None, 0, 0L, UsageStats.noInstrumentUsage, 0, entryCounts))
                case _ => None
              learningUsage.foreach: usage =>
                services.sessionManager.foreach: userSessionManager =>
                  // Marked as not counting as a completion, because onActivityCompleted already
                  // counted this activity once.
                  userSessionManager ! SessionManager.AddUserUsageStats(
                    conversation.publicKey,
                    usage,
                    countsAsActivityCompletion = false
                  )
                // The running total returned here is not used, so the client only sees
                // learningUsage in the notification below.
                services.store.mergeUsageStats(conversationId, usage)

              // Any conversation with a source counts as a heartbeat, and the learning
              // notification is suppressed for it.
              val isHeartbeat = conversation.source.isDefined
              if totalLearnings > 0 && !isHeartbeat then
                val learnings = result.items.map: e =>
                  KnowledgeItemFactory.create(e.name, e.description, e.knowledgeType)
                notifyActor ! LearningNotificationFactory.create(
                  activityId, conversationId, result.skillsSaved, result.antipatternsSaved,
                  result.entitiesSaved, List.empty, learnings, learningUsage
                )
              else if totalLearnings == 0 then logger.debug("Learning complete - no new learnings extracted")
            }
          // Learning failure is logged at warn, unlike the debug-level embedding failures, and it
          // reports no usage.
          case Failure(e) =>
            RequestLogScope.withActivity(activityId) {
              logger.warn(s"Learning failed: ${e.getMessage}")
            }
        }(using ExecutionContext.parasitic)
    else
      // The roles are joined with commas, so an empty role set logs an empty list.
      RequestLogScope.withActivity(activityId) {
        logger.debug(s"Skipping learning submission - learning feature is disabled for user roles ${userRoles.mkString(",")}")
      }

    // Returned without waiting for the embedding or learning futures.
    usageStats
end ActivityCompletionHandler
