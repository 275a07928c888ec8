/*
 * Drives an activity's reasoning loop. runReasoning gathers image attachments, user secrets, an
 * action result store and activity paths into a first ReasoningContext, then hands off to
 * continueReasoning. Each pass of continueReasoning drains queued cues and streams one provider
 * call, forwarding response and thinking text to the client actor as progress while tallying
 * usage, then acts on the reflection. A final response ends the loop with a ReasoningResult, an
 * action plan is executed and folded into a new LoopState before the loop repeats, and anything
 * else re-prompts with a rethink cue. Cancellation and the loop cap fail the returned Future.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import com.typesafe.scalalogging.LazyLogging

import hefty.core.cognition.CognitionProvider
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ ActorRef, ActorSystem }

import ReasoningModels.{ LoopLog, LoopState, ReasoningLoopLimitException, UsageAccumulator }

/**
 * Stateless entry point. All per-activity state travels in LoopState values and in the
 * accumulators passed in, so concurrent activities share nothing here.
 */
object ReasoningPhase extends LazyLogging:

  export ReasoningModels.ReasoningResult

  /**
   * Character count treated as a full response when estimating streaming progress. It is a Float
   * so the division on the progress line stays floating point.
   */
  private val ExpectedResponseLength        = 1000f
  /** Log thinking-model progress once per this many chars. */
  private val ThinkingProgressLogChars      = 2000
  /** Always log at least once per this interval while the thinking model is still streaming. */
  private val ThinkingProgressLogIntervalMs = 10000L

  /** Run the full reasoning + action execution loop.
    *
    * The reasoning model processes all available context and either produces a final response or a plan of instrument calls. Instruments are executed, their results fed back, and reasoning
    * continues until the model produces a finalResponse. Returns a [[ReasoningResult]] for generation.
    */
  def runReasoning(
    activity: Activity,
    ref: ActorRef[ChatNotification],
    provider: CognitionProvider,
    config: ActivitySupervisor.ExecutionConfig,
    sessionId: String,
    conversationHistory: List[ChatMessage],
    control: SignalManager,
    userName: Option[String],
    userInstructions: Option[String],
    autonomous: Boolean,
    publicKey: Option[String],
    knowledgeRetriever: Option[KnowledgeRetriever],
    nlpService: Option[NlpService],
    userRoles: Set[Role],
    agentName: Option[String],
    agentLanguage: Option[String],
    conversationSource: Option[String],
    personaPreamble: Option[String],
    providerOverrides: Option[ProviderPreference],
    priority: Int,
    conversationTitle: String,
    activityUsageTracker: UsageAccumulator,
    loopRecorder: LoopLog,
  )(using ExecutionContext, ActorSystem[?]): Future[ReasoningResult] =
    // Scopes the log line to the activity id. The rest of this method runs outside that scope.
    RequestLogScope.withActivity(activity.id):
      logger.debug("ReasoningPhase started")

    // Extract image content parts from input attachments for multi-modal chat
    val inputAttachments = activity.input.attachments
      .filter(h => MediaTypes.isImage(h.mediaType))
      .flatMap:
        // A file path is preferred over inline base64 data when both exist. An image attachment
        // with neither is dropped by the flatMap.
        h =>
          h.sourcePath
            .map(sp => ImageContentPart.FileImage.create(sp, h.mediaType))
            .orElse(
              h.base64Data
                .map(b64 => ImageContentPart.DataUrlImage.create(s"data:${h.mediaType};base64,$b64"))
            )

    // Load user secrets
    val userSecrets = UserSecrets.load(config.dataDir, publicKey)

    // Result store backing action result lookups for this activity
    val resultStoreOpt = config.dataDir.map: dd =>
      // The store lives in the conversation's directory and is keyed by activity id. Without a
      // dataDir there is no store, so placeholders can't be resolved later.
      ActionResultStore.create(ConversationFiles.directoryPath(dd, conversationTitle, activity.conversationId), activity.id, config.externalBaseUrl)

    // Provide a result resolver so action results can be referenced in instrument params
    val resultResolver: Int => Option[String] = resultStoreOpt match
      // Action results are looked up by numeric index. Without a store every index resolves to
      // None, so references in instrument params stay unresolved.
      case Some(store) =>
        (idx: Int) => store.lookup(idx)
      case None        =>
        (_: Int) => None

    // Create activity directory and resolve paths/URLs for instrument output
    val activityDirPathOpt: Option[Path] = dataDirFor(config, conversationTitle, activity)
    // createDirectories does nothing if the folders already exist. It runs eagerly, so an I/O
    // failure throws from runReasoning itself rather than yielding a failed Future.
    val activityDirPath = activityDirPathOpt.map: dirs =>
      Files.createDirectories(dirs.resolve("actions"))
      Files.createDirectories(dirs.resolve("attachments"))
      dirs.toAbsolutePath.toString
    val activityFilesUrl = config.externalBaseUrl.map(url => s"$url/api/v1/activities/${activity.id}/files")

    // Resolve account info path for instruments
    val accountInfoPath = config.dataDir.map(dd => AccountFiles.infoPath(dd))

    // Resolve keyword catalog for the agent language
    val keywordCatalogResolved = config.keywordCatalog.map(f => f(agentLanguage))

    // Fields not named here (reflectionsHistory, pendingCues, loopRecaps) take the
    // ReasoningContext defaults. Later loops rebuild the context by copying every field, so any
    // new field must be carried through each rebuild below.
    val initialContext = ReasoningContext(
      activity = activity,
      availableInstruments = config.availableInstruments(),
      conversationHistory = conversationHistory,
      userName = userName,
      userInstructions = userInstructions,
      agentName = agentName,
      agentLanguage = agentLanguage,
      imageContentParts = inputAttachments,
      userSecrets = userSecrets,
      resultResolver = resultResolver,
      conversationSource = conversationSource,
      activityDirPath = activityDirPath,
      activityFilesUrl = activityFilesUrl,
      keywordCatalog = keywordCatalogResolved,
      personaPreamble = personaPreamble,
      providerPreference = providerOverrides,
    )

    // Loop count, executed actions, completed loops, action offset and usage all start from
    // LoopState's defaults.
    val initialState = LoopState(initialContext)

    // The activity directory is passed on as an absolute path string for instruments and the
    // execution environment.
    continueReasoning(
      initialState,
      sessionId,
      ref,
      provider,
      config,
      control,
      resultStoreOpt,
      autonomous,
      publicKey,
      knowledgeRetriever,
      nlpService,
      userRoles,
      priority,
      accountInfoPath,
      conversationTitle,
      activityDirPathOpt.map(_.toAbsolutePath.toString),
      activityUsageTracker,
      loopRecorder,
    )

  /**
   * Maps the optional data directory to the conversation's folder. This yields None when no
   * dataDir is configured.
   */
  private def dataDirFor(config: ActivitySupervisor.ExecutionConfig, conversationTitle: String, activity: Activity): Option[Path] =
    config.dataDir.map: dd =>
      ConversationFiles.directoryPath(dd, conversationTitle, activity.conversationId)

  /**
   * One reasoning pass. The "recursion" happens inside Future.flatMap callbacks, so each further
   * loop starts from a callback rather than growing the call stack. Every return is a Future, and
   * failures (cancellation, loop cap, stream errors) arrive as failed Futures.
   */
  private def continueReasoning(
    state: LoopState,
    sessionId: String,
    ref: ActorRef[ChatNotification],
    provider: CognitionProvider,
    config: ActivitySupervisor.ExecutionConfig,
    control: SignalManager,
    resultStore: Option[ActionResultStore],
    autonomous: Boolean,
    publicKey: Option[String],
    knowledgeRetriever: Option[KnowledgeRetriever],
    nlpService: Option[NlpService],
    userRoles: Set[Role],
    priority: Int,
    accountInfoPath: Option[String],
    conversationTitle: String,
    activityDirPath: Option[String],
    activityUsageTracker: UsageAccumulator,
    loopRecorder: LoopLog,
  )(using ExecutionContext, ActorSystem[?]): Future[ReasoningResult] =
    val activityId     = state.context.activity.id
    val conversationId = state.context.activity.conversationId
    val loopCount      = state.loopCount
    // Cancellation is checked before anything else, so a stopped activity never starts another
    // provider call.
    if control.isCancelled(activityId) then Future.failed(ActivityStoppedException(activityId))
    else if loopCount > config.maxReflectionLoops() then
      // Safety limit reached — fail rather than fabricating a response
      RequestLogScope.withActivity(activityId):
        // The check is strictly greater-than, so a count equal to maxReflectionLoops() still runs.
        // With a limit of 3, count 3 reasons normally and count 4 fails.
        logger.warn("Max reasoning loops reached ({}), failing the activity instead of fabricating a response", loopCount)
      Future.failed(ReasoningLoopLimitException(loopCount))
    else
      // Check for pending cues and inject them into the context
      val pendingCues   = control.drainCues(activityId)
      // drainCues removes the cues from the SignalManager, so each cue is injected exactly once.
      // The client is told which cues entered this loop.
      val contextWithCues =
        if pendingCues.nonEmpty then
          RequestLogScope.withActivity(activityId):
            logger.debug("Injecting {} cues into reasoning context (loop {})", pendingCues.size, loopCount)
          ref ! CuesInjected.create(activityId, conversationId, pendingCues, "reasoning", loopCount)
          // Cues are appended to any already pending, such as a rethink cue from the previous
          // pass.
          state.context.copy(pendingCues = state.context.pendingCues ++ pendingCues)
        else state.context

      RequestLogScope.withActivity(activityId):
        logger.debug("Reasoning loop {} - executedActions={}", loopCount, state.allExecutedActions.size)

      // The provider returns the live chunk stream and, separately, a Future of the parsed
      // reflection. The reflection is awaited only after the stream has been consumed.
      val (chunkSource, reflectionFuture) =
        provider.reasonStreaming(
          contextWithCues,
          state.allExecutedActions,
          userRoles,
          Some(priority),
        )

      // Per-loop accumulators: only this loop's chunks land here
      val contentSoFar   = new StringBuilder
      // The mutable accumulators below are touched only inside runForeach, which handles elements
      // one at a time. loopUsageStats is an AtomicReference because it is also read later from
      // Future callbacks.
      val thinkingSoFar  = new StringBuilder
      val loopUsageStats = new AtomicReference[UsageStats](UsageStats.empty)
      // Once-per-loop flags and the throttling state for thinking-progress logs.
      var thinkingNotified = false
      var responseChunkSeen = false
      var lastThinkingLogLength = 0
      var lastThinkingLogTime = 0L

      // takeWhile stops consuming the stream as soon as the activity is cancelled. The later
      // cancellation check then turns that stop into a failure.
      chunkSource
        .takeWhile(_ => !control.isCancelled(activityId))
        .runForeach:
          // Empty text chunks fall through to the catch-all case and produce no update.
          case StreamChunk.FinalResponseChunk(text) if text.nonEmpty =>
            contentSoFar.append(text)
            // Logs the switch from thinking to response once, and only when thinking text came
            // first.
            if !responseChunkSeen && thinkingSoFar.nonEmpty then
              responseChunkSeen = true
              RequestLogScope.withActivity(activityId):
                logger.debug("Reasoning loop {} - model finished thinking ({} chars), streaming response", loopCount, thinkingSoFar.length)
            // Progress is the response length over the expected length, capped below 1. Example:
            // 450 chars gives 0.45, while 1500 chars gives 1.5, which is capped to 0.99 so the bar
            // never reads complete while streaming.
            val progress = math.min(0.99f, contentSoFar.length / ExpectedResponseLength)
            ref ! ProgressUpdate.create(activityId, conversationId, text, progress, s"loop-$loopCount")
          // Thinking text is forwarded with progress 0 and a "thinking-N" tag, so clients can tell
          // it from "loop-N" response text.
          case StreamChunk.ThinkingChunk(text) if text.nonEmpty =>
            thinkingSoFar.append(text)
            val length = thinkingSoFar.length
            val now    = System.currentTimeMillis()
            // The first thinking chunk only logs the start and sets the timer.
            // lastThinkingLogLength stays 0 until the next log.
            if !thinkingNotified then
              thinkingNotified = true
              lastThinkingLogTime = now
              RequestLogScope.withActivity(activityId):
                logger.debug("Reasoning loop {} - thinking stream started ({} chars so far)", loopCount, length)
            else if length - lastThinkingLogLength >= ThinkingProgressLogChars || now - lastThinkingLogTime >= ThinkingProgressLogIntervalMs then
              lastThinkingLogLength = length
              lastThinkingLogTime = now
              RequestLogScope.withActivity(activityId):
                logger.debug("Reasoning loop {} - model thinking progress: {} chars so far", loopCount, length)
            ref ! ProgressUpdate.create(activityId, conversationId, text, 0f, s"thinking-$loopCount")
          case StreamChunk.UsageChunk(stats) =>
            // Usage is counted twice on purpose: once in this loop's own stats and once in the
            // activity-wide tracker.
            loopUsageStats.updateAndGet(_.merge(stats))
            activityUsageTracker.accumulate(stats)
          case _ => ()
        .recoverWith:
          // The stream was truncated; record a lost-call marker when no usage arrived for this loop
          case truncated: StreamTruncatedException =>
            val streamedUsage = loopUsageStats.get()
            // The marker is added only when nothing was counted for this loop, so a truncated
            // stream that already reported usage isn't counted twice.
            if streamedUsage.promptEvalCount == 0 && streamedUsage.evalCount == 0 && streamedUsage.llmCallCount == 0 then
              RequestLogScope.withActivity(activityId):
                logger.debug("Reasoning loop {} stream truncated before any usage arrived — recording a lost-call marker", loopCount)
              activityUsageTracker.accumulate(UsageStats.lostCallMarker(1))
            Future.failed(truncated)
        .flatMap:
          _ =>
            // Cancellation during streaming fails here instead of using a reflection built from
            // partial output.
            if control.isCancelled(activityId) then Future.failed(ActivityStoppedException(activityId))
            else
              reflectionFuture
        .flatMap:
          reflection =>
            // withUsage adds this loop's streamed usage to the running totals. The state is then
            // rebuilt around contextWithCues so drained cues stay in it.
            val withLoopUsage = state.withUsage(loopUsageStats.get())
            val loopState = LoopState(
              contextWithCues,
              withLoopUsage.allExecutedActions,
              withLoopUsage.completedLoops,
              withLoopUsage.loopCount,
              withLoopUsage.activityActionOffset,
              withLoopUsage.usageStats,
            )

            // Case order matters. A final response wins even if a plan is also present, and a plan
            // with no actions falls through to the rethink case.
            reflection match
              case ReflectionResult(_, Some(draft), _) =>
                // Resolve {{action_N}} placeholders in finalResponse from the stored action results
                val resolvedFinalResponse = resultStore match
                  // Substitution runs only with a store and when the draft contains an "{{action_"
                  // marker. Each result is normalized and wrapped as a JSON string before
                  // substitution.
                  case Some(store) if draft.contains("{{action_") =>
                    val substituted = ActionExecutor.substituteText(draft, (id: Int) => store.lookup(id).map(value => Json.fromString(ResultText.normalize(value))))
                    RequestLogScope.withActivity(activityId):
                      logger.debug("Substituted action result placeholders in finalResponse")
                    substituted
                  case _ => draft

                RequestLogScope.withActivity(activityId):
                  logger.debug("Reasoning complete (loop {}) - finalResponse, length={}", loopCount, resolvedFinalResponse.length)

                // Build per-loop usage only when the reasoning model reported any usage
                val finalLoopStats = loopUsageStats.get()
                // This loop ran no actions, so actionCount isn't consulted. A loop with no
                // reported usage records None rather than a zero entry.
                val loopUsage: Option[UsageStats] =
                  if finalLoopStats.promptEvalCount > 0 || finalLoopStats.evalCount > 0 || finalLoopStats.hasOtherUsage then Some(finalLoopStats)
                  else None

                // Create reasoning loop record
                val loopRecord = ReasoningLoop.create(
                  loopNumber = loopCount,
                  response = resolvedFinalResponse,
                  actionRequests = List.empty,
                  actionResults = List.empty,
                  usage = loopUsage,
                  thinking = Option.when(thinkingSoFar.nonEmpty)(thinkingSoFar.toString),
                )
                // The loop is recorded before the result is returned, so the LoopLog holds it even
                // if a caller later fails.
                loopRecorder.recordLoop(loopRecord)
                val allCompletedLoops = loopState.completedLoops :+ loopRecord

                // The final text joins reflectionsHistory. Pending cues are kept here, unlike the
                // plan branch, which clears them.
                val lastContext = ReasoningContext(
                  activity = contextWithCues.activity,
                  availableInstruments = contextWithCues.availableInstruments,
                  conversationHistory = contextWithCues.conversationHistory,
                  reflectionsHistory = contextWithCues.reflectionsHistory :+ resolvedFinalResponse,
                  pendingCues = contextWithCues.pendingCues,
                  loopRecaps = contextWithCues.loopRecaps,
                  userName = contextWithCues.userName,
                  userInstructions = contextWithCues.userInstructions,
                  agentName = contextWithCues.agentName,
                  agentLanguage = contextWithCues.agentLanguage,
                  imageContentParts = contextWithCues.imageContentParts,
                  userSecrets = contextWithCues.userSecrets,
                  resultResolver = contextWithCues.resultResolver,
                  conversationSource = contextWithCues.conversationSource,
                  activityDirPath = contextWithCues.activityDirPath,
                  activityFilesUrl = contextWithCues.activityFilesUrl,
                  keywordCatalog = contextWithCues.keywordCatalog,
                  personaPreamble = contextWithCues.personaPreamble,
                  providerPreference = contextWithCues.providerPreference,
                )

                // Unlike the per-loop check, the total also counts actions executed in earlier
                // loops. An activity with no usage at all reports None.
                val accumulatedUsageStats = loopState.usageStats
                val totalUsage: Option[UsageStats] =
                  if accumulatedUsageStats.promptEvalCount > 0 || accumulatedUsageStats.evalCount > 0 || accumulatedUsageStats.actionCount > 0 || accumulatedUsageStats.hasOtherUsage then
                    Some(accumulatedUsageStats)
                  else None

                Future
                  .successful:
                    ReasoningResult(
                      response = resolvedFinalResponse,
                      reasoningLoops = allCompletedLoops,
                      usageStats = totalUsage,
                      finalContext = lastContext,
                    )

              // Reached only when there is no final response and the plan has at least one action.
              case ReflectionResult(Some(plan), None, _) if plan.actions.nonEmpty =>
                RequestLogScope.withActivity(activityId):
                  logger.debug("Reasoning (loop {}) produced plan - actions={}, confidence={}", loopCount, plan.actions.size, plan.confidence)
                  // One debug line per planned action. A missing risk level is logged as an empty
                  // string.
                  plan.actions.zipWithIndex.foreach:
                    case (action, idx) =>
                      logger.debug("Planned action {}: {} (risk={})", idx, action.instrument, action.riskLevel.getOrElse(""))

                // Convert actions to ReasoningAction records
                val requests = plan.actions.map: action =>
                  // Records are tagged with the current loop number so results can be traced back
                  // to the loop that planned them.
                  ReasoningAction.create(
                    instrument = action.instrument,
                    rationale = action.rationale,
                    riskLevel = action.riskLevel,
                    loopNumber = Some(loopCount),
                  )

                // Notify client about the plan
                ref ! PlanNotification
                  .create(activityId, conversationId, requests, plan.confidence, if plan.responseDraft.nonEmpty then Some(plan.responseDraft) else None, if loopCount == 0 then "initial" else "continuation")

                // Execute the action plan
                val env = ExecutionEnv(
                  sessionId,
                  ref,
                  config,
                  control,
                  resultStore,
                  autonomous,
                  loopCount,
                  publicKey,
                  config.dataDir,
                  config.externalBaseUrl,
                  accountInfoPath,
                  activityDirPath,
                  config.accountInfoRef,
                  contextWithCues.agentLanguage,
                )

                // state.activityActionOffset numbers this plan's actions after those of earlier
                // loops. execution.nextActionIndex becomes the offset for the next loop.
                ActionExecutor
                  .executePlan(contextWithCues, plan, env, state.activityActionOffset)
                  .flatMap:
                    execution =>
                      // A failed action, if any, is placed after the successful results and counts
                      // as an executed action.
                      val allResults = execution.actionResults ++ execution.failedAction.toList
                      // Reasoning usage was already added chunk by chunk, so only the execution
                      // usage is added to the activity tracker here.
                      activityUsageTracker.accumulate(execution.usageSummary)
                      val executionDigests = allResults.map: result =>
                        val attachmentSummary = result.digest.map(_.attachmentSummary).filter(_.nonEmpty)
                        // Each result becomes a digest with a status string and flag. File,
                        // preview and size fields are empty when the result has no digest, and
                        // parameters are included as JSON only when non-empty.
                        ExecutionSummary.create(
                          result.planned.instrument,
                          if result.success then "success" else "error",
                          result.success,
                          result.digest.map(_.filePath),
                          result.digest.map(_.stdoutPreview),
                          result.digest.map(_.stderrPreview),
                          result.digest.map(_.sizeBytes),
                          result.error,
                          result.planned.rationale,
                          result.loopNumber,
                          if result.planned.parameters.nonEmpty then Some(result.planned.parameters.asJson) else None,
                          Some(result.durationMs),
                          attachmentSummary,
                        )

                      // Build per-loop usage from this iteration's reasoning call and its action executions
                      val loopStats = loopUsageStats.get().merge(execution.usageSummary)
                      // The per-loop record combines the reasoning call's streamed usage with this
                      // plan's execution usage, including actionCount.
                      val loopUsage: Option[UsageStats] =
                        if loopStats.promptEvalCount > 0 || loopStats.evalCount > 0 || loopStats.actionCount > 0 || loopStats.hasOtherUsage then Some(loopStats)
                        else None

                      // Create reasoning loop record
                      val loopRecord = ReasoningLoop.create(
                        loopNumber = loopCount,
                        response = plan.responseDraft,
                        actionRequests = requests,
                        actionResults = executionDigests,
                        usage = loopUsage,
                        thinking = Option.when(thinkingSoFar.nonEmpty)(thinkingSoFar.toString),
                      )
                      // The loop is recorded before enrichment and the next pass, so it is kept
                      // even if a later step fails.
                      loopRecorder.recordLoop(loopRecord)

                      // The summary is the trimmed draft, or else "instrument: rationale" pairs
                      // joined by "; " with each rationale cut to 200 chars. Example: search with
                      // "find docs" and fetch with "open page" gives "search: find docs; fetch:
                      // open page". Actions without a rationale are skipped, so the summary can be
                      // empty.
                      val loopRecap = LoopRecap(
                        loopNumber = loopCount,
                        summary = if plan.responseDraft.trim.nonEmpty then plan.responseDraft.trim
                        else plan.actions.flatMap(action => action.rationale.map(r => s"${action.instrument}: ${r.trim.take(200)}")).mkString("; "),
                        thinking = Option.when(thinkingSoFar.nonEmpty)(thinkingSoFar.toString),
                      )

                      // Only successful results that carry a digest contribute previews.
                      val successfulPreviews = allResults.filter(_.success).flatMap(_.digest.map(_.stdoutPreview))

                      // Enrich enrichment fields from successful action results (skip if there are none)
                      val currentEnrichment = contextWithCues.activity.enrichment.getOrElse(Enrichment.empty)
                      // Enrichment is refined only when a retriever exists and at least one
                      // preview is available. Otherwise the current enrichment, or an empty one,
                      // carries over unchanged.
                      val enrichmentGenerationInput: Future[Enrichment] =
                        knowledgeRetriever match
                          case Some(retriever) =>
                            if successfulPreviews.nonEmpty then Enricher.refine(currentEnrichment, successfulPreviews, retriever, nlpService)
                            else Future.successful(currentEnrichment)
                          case _           =>
                            Future.successful(currentEnrichment)

                      // The next context stores the refined enrichment on the activity, appends
                      // the draft and recap, and clears the cues that were just handled.
                      enrichmentGenerationInput.flatMap: enrichment =>
                        val newContext = ReasoningContext(
                          activity = contextWithCues.activity.copy(enrichment = Some(enrichment)),
                          availableInstruments = contextWithCues.availableInstruments,
                          conversationHistory = contextWithCues.conversationHistory,
                          reflectionsHistory = contextWithCues.reflectionsHistory :+ plan.responseDraft,
                          pendingCues = List.empty, // Clear the injected cues after they've been processed
                          loopRecaps = contextWithCues.loopRecaps :+ loopRecap,
                          userName = contextWithCues.userName,
                          userInstructions = contextWithCues.userInstructions,
                          agentName = contextWithCues.agentName,
                          agentLanguage = contextWithCues.agentLanguage,
                          imageContentParts = contextWithCues.imageContentParts,
                          userSecrets = contextWithCues.userSecrets,
                          resultResolver = contextWithCues.resultResolver,
                          conversationSource = contextWithCues.conversationSource,
                          activityDirPath = contextWithCues.activityDirPath,
                          activityFilesUrl = contextWithCues.activityFilesUrl,
                          keywordCatalog = contextWithCues.keywordCatalog,
                          personaPreamble = contextWithCues.personaPreamble,
                          providerPreference = contextWithCues.providerPreference,
                        )

                        // Usage carries the streamed reasoning usage (already in loopState) plus
                        // this plan's execution usage. The loop count advances by one toward the
                        // cap.
                        val newState = LoopState(
                          newContext,
                          state.allExecutedActions ++ allResults,
                          state.completedLoops :+ loopRecord,
                          loopCount + 1,
                          execution.nextActionIndex,
                          loopState.withUsage(execution.usageSummary).usageStats,
                        )

                        // Continue reasoning loop
                        continueReasoning(
                          newState,
                          sessionId,
                          ref,
                          provider,
                          config,
                          control,
                          resultStore,
                          autonomous,
                          publicKey,
                          knowledgeRetriever,
                          nlpService,
                          userRoles,
                          priority,
                          accountInfoPath,
                          conversationTitle,
                          activityDirPath,
                          activityUsageTracker,
                          loopRecorder,
                        )

              // Nothing is recorded in the LoopLog for this pass, and its thinking text is
              // discarded. Only a corrective cue carries forward.
              case _ =>
                // Neither finalResponse nor valid nextPlan - force a rethink
                RequestLogScope.withActivity(activityId):
                  logger.warn("Reasoning (loop {}) returned no clear decision, forcing rethink", loopCount)

                // A fixed instruction appended to the pending cues for the next pass.
                val rethinkCue = "Previous reasoning was indecisive. You MUST decide: either provide a finalResponse, or create a nextPlan with actions."

                // The cues drained this loop are kept, so the next pass sees them together with
                // the rethink cue.
                val rethinkCues = contextWithCues.pendingCues :+ rethinkCue

                val newContext = ReasoningContext(
                  activity = contextWithCues.activity,
                  availableInstruments = contextWithCues.availableInstruments,
                  conversationHistory = contextWithCues.conversationHistory,
                  reflectionsHistory = contextWithCues.reflectionsHistory,
                  pendingCues = rethinkCues,
                  loopRecaps = contextWithCues.loopRecaps,
                  userName = contextWithCues.userName,
                  userInstructions = contextWithCues.userInstructions,
                  agentName = contextWithCues.agentName,
                  agentLanguage = contextWithCues.agentLanguage,
                  imageContentParts = contextWithCues.imageContentParts,
                  userSecrets = contextWithCues.userSecrets,
                  resultResolver = contextWithCues.resultResolver,
                  conversationSource = contextWithCues.conversationSource,
                  activityDirPath = contextWithCues.activityDirPath,
                  activityFilesUrl = contextWithCues.activityFilesUrl,
                  keywordCatalog = contextWithCues.keywordCatalog,
                  personaPreamble = contextWithCues.personaPreamble,
                  providerPreference = contextWithCues.providerPreference,
                )

                // Rethinks count toward maxReflectionLoops(), so repeated indecision ends in
                // ReasoningLoopLimitException. Streamed usage from the indecisive call is kept
                // through loopState.
                val rethinkState = LoopState(
                  newContext,
                  loopState.allExecutedActions,
                  loopState.completedLoops,
                  loopCount + 1, // Increment so we don't get an infinite loop
                  loopState.activityActionOffset,
                  loopState.usageStats,
                )

                // Starts the next pass with the same parameters. It drains any new cues before
                // calling the provider again.
                continueReasoning(
                  rethinkState,
                  sessionId,
                  ref,
                  provider,
                  config,
                  control,
                  resultStore,
                  autonomous,
                  publicKey,
                  knowledgeRetriever,
                  nlpService,
                  userRoles,
                  priority,
                  accountInfoPath,
                  conversationTitle,
                  activityDirPath,
                  activityUsageTracker,
                  loopRecorder,
                )

  /** Adds a loop's usage to the activity's running total. */
  def mergeUsage(usage: UsageStats, current: UsageStats): UsageStats = current.merge(usage)

  /** Appends a finished loop to the loops recorded so far. */
  def appendLoop(loop: ReasoningLoop, current: List[ReasoningLoop]): List[ReasoningLoop] = current :+ loop
