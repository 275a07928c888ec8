/*
 * Runs one activity as an actor, from marking it processing through reasoning to a recorded
 * outcome. start registers signal state, then launches enrichment and contextualization side by
 * side and hands off to active. active keeps both results as parameters and returns a fresh
 * behavior with each one filled in. Whichever result arrives second triggers reasoning, and
 * reasoning's outcome comes back as ReasoningDone, Failed or Stopped. Each of those three runs
 * cleanup, tells the supervisor ActivityEnded and stops the actor. Failure categories travel as
 * string prefixes and are decoded back into error codes when the failure event is built.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.circe.syntax.*
import org.apache.pekko.pattern.CircuitBreakerOpenException
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.Behaviors.*
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

private[unnamed] object ActivityProcessor extends LazyLogging {

  import ActivityProtocol.{Command, Stop, Cue, EnrichmentDone, ContextDone, PreReasoningReady, ReasoningDone, Failed, Stopped}

  /**
   * The MDC tags every log line of this actor with the activity and conversation ids, and the
   * per-message function adds nothing further.
   */
  def start(activity: Activity, conversation: Conversation, conversationRef: ActorRef[ChatNotification], autonomous: Boolean, userRoles: Set[Role], customRoleConfig: Option[CustomRoleConfig], personaPreamble: Option[String], providerPreference: Option[ProviderPreference], priority: Int, pinnedKnowledgeIds: List[String], deps: ActivityProtocol.Deps, supervisor: ActorRef[ActivitySupervisor.Command]): Behavior[Command] = withMdc[Command](Map("activityId" -> activity.id, "conversationId" -> conversation.id), (_: Command) => Map.empty[String, String]):

    setup[Command] { ctx =>

      import deps.*

      given ec: ExecutionContext = ctx.executionContext

      ctx.log.info("ActivityProcessor started - inputLength: {}, autonomous: {}", activity.input.rawText.map(_.length).getOrElse(0), autonomous)

      ActivityMetrics.activityCounter.add(1L, ActivityMetrics.attributes(conversation.id, "processing"))

      // putIfAbsent leaves any signal state already held for this activity id in place, and
      // cleanup removes the entry on every terminal path.
      signalManager.signals.putIfAbsent(activity.id, SignalManager.SignalState())

      store.updateActivityStatus(activity.id, ActivityStatus.Processing)
      conversationRef ! ActivityStatusChanged(activity.id, conversation.id, ActivityStatus.Processing, 0, activity.input.rawText)

      // A failed enrichment does not fail the activity: it is logged and replaced by
      // Enrichment.empty, so an EnrichmentDone message always arrives and the join in active can
      // complete.
      ctx.pipeToSelf(Enricher.enrich(activity, config, pinnedKnowledgeIds)) {
        case scala.util.Success(r) => EnrichmentDone(r)
        case scala.util.Failure(e) =>
          RequestLogScope.withActivity(activity.id) {
            logger.warn("Enrichment failed: {}", e.getMessage)
          }
          EnrichmentDone(Enrichment.empty)
      }
      // A failed contextualization is treated the same way and becomes an empty history, so
      // ContextDone always arrives.
      ctx.pipeToSelf(Contextualizer.contextualize(conversation, store, config, activity.id)) {
        case scala.util.Success(r) => ContextDone(r)
        case scala.util.Failure(e) =>
          RequestLogScope.withActivity(activity.id) {
            logger.warn("Contextualizing failed: {}", e.getMessage)
          }
          ContextDone(List.empty)
      }

      // Both pre-reasoning results start as None, and active fills them in as their messages
      // arrive.
      active(activity, conversation, conversationRef, autonomous, userRoles, customRoleConfig, personaPreamble, providerPreference, priority, deps, supervisor, None, None)

    }

  /**
   * enrichmentResult and contextResult act as a two-way join. For example, if ContextDone arrives
   * first, enrichment is still None, so it only stores Some(messages). The later EnrichmentDone
   * then sees context defined and sends PreReasoningReady.
   */
  private def active(activity: Activity, conversation: Conversation, conversationRef: ActorRef[ChatNotification], autonomous: Boolean, userRoles: Set[Role], customRoleConfig: Option[CustomRoleConfig], personaPreamble: Option[String], providerPreference: Option[ProviderPreference], priority: Int, deps: ActivityProtocol.Deps, supervisor: ActorRef[ActivitySupervisor.Command], enrichmentResult: Option[Enrichment], contextResult: Option[List[ChatMessage]]): Behavior[Command] =

    Behaviors.receive[Command] { (ctx, msg) =>

    import deps.*

    given ec: ExecutionContext = ctx.executionContext
    given system: ActorSystem[?] = ctx.system
    // The two-second timeout bounds each session manager ask below; an ask that times out is
    // recovered to None rather than failing reasoning.
    given timeout: Timeout = Timeout(2.seconds)

    msg match

      // Stop does not end the actor; it signals and cancels the running work and keeps waiting for
      // a terminal message. When replyTo is given, the event goes there, and that ref replaces
      // conversationRef for every later notification, terminal events included.
      case Stop(reason, replyTo) =>
        ctx.log.info("Stop signal received")
        signalManager.stop(activity.id)
        ActivityCancellation.cancel(activity.id)
        val target = replyTo.getOrElse(conversationRef)
        target ! ActivityStoppedEvent(activity.id, conversation.id, reason)
        if (replyTo.isDefined) active(activity, conversation, target, autonomous, userRoles, customRoleConfig, personaPreamble, providerPreference, priority, deps, supervisor, enrichmentResult, contextResult)
        else Behaviors.same

      case Cue(cue) =>
        ctx.log.info("Cue injected - cue: {}", cue.take(50))
        signalManager.injectCue(activity.id, cue)
        conversationRef ! CueInjected(activity.id, conversation.id, cue)
        Behaviors.same

      case EnrichmentDone(result) =>
        ctx.log.info("Enrichment complete - skills={}, antipatterns={}", result.matchedSkills.size, result.matchedAntipatterns.size)
        store.updateActivityEnrichment(activity.id, result)
        // Only the second of the two results sends PreReasoningReady, because the first sees the
        // other result still None.
        if (contextResult.isDefined) ctx.self ! PreReasoningReady
        active(activity, conversation, conversationRef, autonomous, userRoles, customRoleConfig, personaPreamble, providerPreference, priority, deps, supervisor, Some(result), contextResult)

      case ContextDone(messages) =>
        ctx.log.info("Context complete - messageCount={}", messages.size)
        store.updateActivityContext(activity.id, messages.asJson.noSpaces)
        if (enrichmentResult.isDefined) ctx.self ! PreReasoningReady
        active(activity, conversation, conversationRef, autonomous, userRoles, customRoleConfig, personaPreamble, providerPreference, priority, deps, supervisor, enrichmentResult, Some(messages))

      case PreReasoningReady =>

        val cfg = executionConfig

        val availableInstruments = cfg.availableInstruments()
        // Without an instrument filter, reasoning gets every available instrument, whatever the
        // user's roles.
        val instrumentInfo = cfg.instrumentFilter match
          case Some(filter) => filter.filterInstrumentInfo(availableInstruments, userRoles, customRoleConfig)
          case None => availableInstruments

        ctx.log.info(
          "Pre-reasoning phases complete - starting LLM reasoning with {} instruments (filtered from {} based on roles: {})",
          instrumentInfo.size, availableInstruments.size, userRoles.mkString(",")
        )

        store.updateActivityStatus(activity.id, ActivityStatus.Streaming)

        val contextData = contextResult.map(_.asJson.noSpaces)
        conversationRef ! ReasoningStarted(activity.id, conversation.id, enrichmentResult, contextData, contextResult)
        conversationRef ! ActivityStatusChanged(activity.id, conversation.id, ActivityStatus.Streaming)

        val historyData = contextResult.getOrElse(List.empty)
        // availableInstruments is replaced by a function returning the filtered list, so reasoning
        // sees only the instruments allowed for these roles.
        val reasoningConfig = ActivitySupervisor.ExecutionConfig(
          maxRetries = cfg.maxRetries,
          maxReflectionLoops = cfg.maxReflectionLoops,
          instrumentInvoker = cfg.instrumentInvoker,
          availableInstruments = () => instrumentInfo,
          dataDir = cfg.dataDir,
          resolveMaxTimeout = cfg.resolveMaxTimeout,
          actionTimeoutBufferMs = cfg.actionTimeoutBufferMs,
          externalBaseUrl = cfg.externalBaseUrl,
          instrumentFilter = cfg.instrumentFilter,
          availablePromptInstruments = cfg.availablePromptInstruments,
          keywordCatalog = cfg.keywordCatalog,
          accountInfoRef = cfg.accountInfoRef
        )

        // The copy matches the original activity in every field except enrichment, which now holds
        // the result gathered in this run.
        val currentActivity = Activity(
          id = activity.id,
          conversationId = activity.conversationId,
          input = activity.input,
          enrichment = enrichmentResult,
          conversationContext = activity.conversationContext,
          reasoningLoops = activity.reasoningLoops,
          response = activity.response,
          status = activity.status,
          createdAt = activity.createdAt,
          completedAt = activity.completedAt,
          usageStats = activity.usageStats
        )

        val publicKey = conversation.publicKey
        // Both trackers are shared with runReasoning and are read again on failure, so usage and
        // loops completed before the error can still be reported.
        val usageTracker = new ReasoningModels.UsageAccumulator()
        val loopTracker = new ReasoningModels.LoopLog()

        // Fetch user instructions, display name and agent name concurrently; any failure falls back to None.
        val instructionsF: Future[Option[String]] = sessionManager match
          case Some(sm) =>
            sm.ask[SessionManager.GetInstructionsResult](ref => SessionManager.GetCachedInstructions(publicKey, ref))
              .map {
                case SessionManager.GetInstructionsSuccess(instructions) => instructions
                case _ => None
              }
              .recover { case _ => None }
          case None => Future.successful(None)

        // A reply other than success makes the partial match throw inside map, and recover turns
        // that into None as well.
        val displayNameF: Future[Option[String]] = sessionManager match
          case Some(sm) =>
            sm.ask[SessionManager.GetDisplayNameResult](ref => SessionManager.GetDisplayName(publicKey, ref))
              .map { case SessionManager.GetDisplayNameSuccess(dn) => dn }
              .recover { case _ => None }
          case None => Future.successful(None)

        val agentNameF: Future[Option[String]] = sessionManager match
          case Some(sm) =>
            sm.ask[SessionManager.GetAgentNameResult](ref => SessionManager.GetAgentName(ref))
              .map { case SessionManager.GetAgentNameSuccess(name) => name }
              .recover { case _ => None }
          case None => Future.successful(None)

        // Unlike the three lookups above, this future gets no recover here, so its failure flows
        // into reasoningF and arrives as a Failed message.
        val languageF = LanguageResolver.resolve(publicKey, sessionManager, i18nService)

        // All four lookup futures already exist before this comprehension, so they run
        // concurrently; the comprehension only waits for each in turn before starting reasoning.
        val reasoningF = for {
          instructions <- instructionsF
          displayName <- displayNameF
          agentName <- agentNameF
          language <- languageF
          // Only a language other than the configured default is passed on.
          languageOverride = Option.when(language != i18nService.i18nConfig.defaultLanguage)(language)
          result <- ReasoningPhase.runReasoning(
            currentActivity, conversationRef, cognitionProvider, reasoningConfig, conversation.sessionId, historyData, signalManager,
            displayName, instructions, autonomous, Some(publicKey), config.knowledgeRetriever, config.nlpService, userRoles, agentName,
            languageOverride, conversation.source.map(_.channelType), personaPreamble, providerPreference, priority,
            conversation.title, usageTracker, loopTracker
          )
        } yield result

        // The specific exception cases must come before the catch-all. Each one prefixes its
        // category; for example, a RateLimitException with message "busy" becomes
        // "RATE_LIMIT:busy". A null message falls back to the exception's toString.
        ctx.pipeToSelf(reasoningF) {
          case scala.util.Success(f) => ReasoningDone(f.response, f.reasoningLoops, f.usageStats, f.finalContext)
          case scala.util.Failure(e: ActivityStoppedException) =>
            Stopped(e.reason, lostUsage(usageTracker), loopTracker.getLoops)
          case scala.util.Failure(e: RateLimitException) =>
            Failed(s"RATE_LIMIT:${e.getMessage}", None, lostUsage(usageTracker), loopTracker.getLoops)
          case scala.util.Failure(e: RequestTimeoutException) =>
            Failed(s"TIMEOUT:${e.getMessage}", None, lostUsage(usageTracker), loopTracker.getLoops)
          case scala.util.Failure(e: CircuitBreakerOpenException) =>
            Failed(s"CIRCUIT_BREAKER:${e.getMessage}", None, lostUsage(usageTracker), loopTracker.getLoops)
          case scala.util.Failure(e: ProvidersExhaustedException) =>
            Failed(s"PROVIDERS_EXHAUSTED:${e.getMessage}", None, lostUsage(usageTracker), loopTracker.getLoops)
          case scala.util.Failure(e) =>
            Failed(Option(e.getMessage).getOrElse(e.toString), None, lostUsage(usageTracker), loopTracker.getLoops)
        }
        // The actor returns immediately while reasoning runs, so Stop and Cue can still be handled
        // during it.
        Behaviors.same

      case ReasoningDone(response, loops, usageStats, finalContext) =>
        // Executed actions are summed across all reasoning loops for the log line.
        val actionsExecuted = loops.flatMap(_.executedActions).size
        ctx.log.info("Activity completed - responseLength={}, loops={}, actionsExecuted={}", response.length, loops.size, actionsExecuted)
        // Cleanup runs before the completion handler, so signal state and resources are already
        // released when completion is processed.
        cleanup(activity.id, conversation.id, conversation.title, deps)
        ActivityCompletionHandler.onActivityCompleted(
          CompletionModels.CompletionData(activity, conversation, response, loops, usageStats, finalContext),
          conversationRef,
          deps,
          userRoles,
          customRoleConfig
        )
        // Every terminal path reports ActivityEnded to the supervisor before stopping.
        supervisor ! ActivitySupervisor.ActivityEnded(activity.id)
        Behaviors.stopped

      case Failed(error, partialResponse, usageStats, completedLoops) =>
        ctx.log.error("Activity failed: {}", error)
        cleanup(activity.id, conversation.id, conversation.title, deps)
        // When there is no partial response, the activity is completed with an empty string.
        store.completeActivity(activity.id, partialResponse.getOrElse(""), ActivityStatus.Failed)
        store.updateConversationStatus(conversation.id, ConversationStatus.Idle)

        // Record LLM usage that accumulated before the failure was delivered.
        recordLostUsage(activity.id, conversation, usageStats, completedLoops, deps)

        ActivityMetrics.failureCounter.add(1L, ActivityMetrics.attributes(conversation.id, "failed"))

        // Decodes the category prefix added when the reasoning outcome was piped. For example,
        // "TIMEOUT:read timed out" becomes ErrorCodes.timeout with "read timed out". Text with no
        // known prefix becomes PROCESSING_ERROR with the whole message.
        val errorDetail = {
          if (error.startsWith("RATE_LIMIT:")) ErrorDetail(ErrorCodes.rateLimit, error.stripPrefix("RATE_LIMIT:"))
          else if (error.startsWith("TIMEOUT:")) ErrorDetail(ErrorCodes.timeout, error.stripPrefix("TIMEOUT:"))
          else if (error.startsWith("CIRCUIT_BREAKER:")) ErrorDetail(ErrorCodes.circuitBreaker, error.stripPrefix("CIRCUIT_BREAKER:"))
          else if (error.startsWith("PROVIDERS_EXHAUSTED:")) ErrorDetail(ErrorCodes.providersExhausted, error.stripPrefix("PROVIDERS_EXHAUSTED:"))
          else ErrorDetail("PROCESSING_ERROR", error)
        }
        conversationRef ! ActivityFailedEvent(activity.id, conversation.id, ActivityStatus.Failed, partialResponse, errorDetail)
        supervisor ! ActivitySupervisor.ActivityEnded(activity.id)
        Behaviors.stopped

      case Stopped(reason, usageStats, completedLoops) =>
        ctx.log.info("Activity stopped: {}", reason)
        cleanup(activity.id, conversation.id, conversation.title, deps)
        // A stopped activity is stored with status Failed and an empty response; the stop reason
        // goes only to the notification below.
        store.completeActivity(activity.id, "", ActivityStatus.Failed)
        store.updateConversationStatus(conversation.id, ConversationStatus.Idle)
        recordLostUsage(activity.id, conversation, usageStats, completedLoops, deps)
        conversationRef ! ActivityStoppedEvent(activity.id, conversation.id, reason)
        supervisor ! ActivitySupervisor.ActivityEnded(activity.id)
        Behaviors.stopped

    }

  // Usage counted by the tracker so far, if there is any.
  private def lostUsage(usageTracker: ReasoningModels.UsageAccumulator): Option[UsageStats] = {
    // The accumulator's current snapshot is returned only when hasUsage is true, so an idle
    // tracker yields None.
    val usage = usageTracker.ref.get()
    Option.when(usage.hasUsage)(usage)
  }

  /**
   * Nothing is written only when there is neither usage nor a completed loop. Loops are stored
   * even when usage is None, while merging into the conversation and user totals happens only when
   * usage is present.
   */
  private def recordLostUsage(activityId: String, conversation: Conversation, usageStats: Option[UsageStats], completedLoops: List[ReasoningLoop], deps: ActivityProtocol.Deps): Unit = {
    if usageStats.isEmpty && completedLoops.isEmpty then
      logger.debug("No usage accumulated before activity {} failed/stopped - nothing to record as lost", activityId)
    else
      logger.debug(
        "Recording lost usage for failed/stopped activity {} - loops={}, lostPromptEvalCount={}, lostEvalCount={}, lostLlmCallCount={}",
        activityId,
        completedLoops.size,
        usageStats.map(_.lostPromptEvalCount).getOrElse(0),
        usageStats.map(_.lostEvalCount).getOrElse(0),
        usageStats.map(_.lostLlmCallCount).getOrElse(0)
      )
      // Writes the completed loops and usage, if any, onto the activity record.
      deps.store.updateActivityMetadata(
        activityId,
        completedLoops,
        usageStats
      )
      usageStats.foreach { u =>
        deps.store.mergeUsageStats(conversation.id, u)
        // The per-user usage update is sent only when a session manager is configured.
        deps.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(conversation.publicKey, u))
      }
  }

  /**
   * Releases per-activity state: the signal entry, any held resources and, when a data directory
   * is configured, this activity's attachment metadata under the conversation's directory.
   */
  private def cleanup(activityId: String, conversationId: String, title: String, deps: ActivityProtocol.Deps): Unit = {
    deps.signalManager.signals.remove(activityId)
    ActivityResources.release(activityId)
    deps.executionConfig.dataDir.foreach { dir =>
      val userPath = ConversationFiles.directoryPath(dir, title, conversationId)
      val attachmentProcessor = AttachmentProcessor(userPath, activityId, deps.executionConfig.externalBaseUrl)
      attachmentProcessor.attachmentMeta.clear()
    }
  }

}
