package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.Decoder
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.stream.scaladsl.Source

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration._
import unnamed.StreamChunk._

/**
 * CognitionProvider implementation that uses an LLM for reasoning and completion.
 *
 * This class acts as an **orchestration layer**: it translates between the framework's
 * domain vocabulary ([[ReasoningContext]], [[ActionStep]], [[ReflectionResult]]) and the
 * infrastructure concerns handled by [[LlmHttpClient]] (HTTP transport, streaming),
 * [[PromptBuilder]] (prompt assembly), and [[PromptTemplates]] (prompt content).
 *
 * == Responsibilities ==
 *
 *  - '''Reasoning & Reflection''' — assembles a full prompt from [[ReasoningContext]] fields
 *    (instruments, user info, secrets, conversation history) and delegates to the streaming
 *    pipeline via [[reasonStreaming]].
 *  - '''Completion''' — forwards pre-built prompts to the HTTP client.
 *  - '''JSON extraction''' — sends a prompt and decodes the JSON answer.
 *
 * == Streaming architecture ==
 *
 * {{{
 *   LlmHttpClient.streamChat
 *       │  (Source[StreamChunk])
 *       ▼
 *   LlmCognitionProvider.reasonStreaming
 *       │  map + watchTermination → accumulate content/reasoning buffers
 *       │  scan + mapConcat → split think blocks & emit thinking/final-response deltas
 *       ▼
 *   Source[StreamChunk] + Future[ReflectionResult]
 * }}}
 *
 * The same pipeline serves REASONING and REFLECTION phases. The distinction is made solely
 * by the presence of executed actions (empty = reasoning, non-empty = reflection).
 *
 * @param config Configuration for the LLM provider (URL, model, timeout, backend, prompt config).
 * @param priorityQueue Optional priority queue passed to the HTTP client for request scheduling.
 */
class LlmCognitionProvider(config: LlmCognitionProvider.Config, priorityQueue: Option[PriorityQueue] = None
                                )(implicit system: ActorSystem[?]) extends LazyLogging with CognitionProvider {

  // -- HTTP client ---------------------------------------------------------------

  private val httpClient = LlmHttpClient(
    LlmHttpClient.Config(
      baseUrl              = config.baseUrl,
      textModel            = config.textModel,
      timeoutMs            = config.reasoningTimeoutMs,
      // Backend detection
      llmBackend           = if ("ollama".equals(config.backend)) OllamaBackend else OtherBackend,
      maxRetries           = 3,
      initialRetryDelayMs  = 500L,
      circuitBreakerMaxFailures = config.circuitBreakerMaxFailures,
      circuitBreakerResetTimeout = config.circuitBreakerResetTimeoutMs.millis,
      streamMaxTokens      = config.streamMaxTokens,
      maxFrameLength       = 65536,
      keepAliveMinutes     = config.keepAliveMinutes,
      apiKey               = config.apiKey,
      temperature            = config.temperature,
      topP                   = config.topP,
      think                  = config.think,
      reasoningEffort        = config.reasoningEffort,
      maxConcurrentStreams    = config.maxConcurrentStreams,
      streamQueueTimeoutMs    = config.streamQueueTimeoutMs,
      streamAgingIntervalMs   = config.streamAgingIntervalMs,
      streamAgingStep         = config.streamAgingStep
    ),
    priorityQueue, system
  )

  /**
   * The open tag is 7 characters long. Detecting waits until the trimmed content has at least that
   * many characters or contains "{".
   */
  private val ThinkOpenTag  = "<think>"
  private val ThinkCloseTag = "</think>"

  /** How much of the thinking text can be streamed: a tail that may begin a split close tag waits. */
  private def emittableThinking(text: String): Int =
    (ThinkCloseTag.length - 1 to 1 by -1).find(n => text.endsWith(ThinkCloseTag.take(n))).fold(text.length)(text.length - _)

  override def updateTextModel(model: String): Unit = httpClient.updateTextModel(model)

  /** Phases of inline `<think>` block detection in streamed content. */
  object ThinkPhase {
    /**
     * Detecting moves to Active, Ended or Absent. Active moves only to Ended. Ended and Absent
     * never change again within a stream.
     */
    val Detecting = 0
    val Active    = 1
    val Ended     = 2
    val Absent    = 3
  }

  /** State carried between scan steps while splitting the stream. */
  final case class StreamState(
    accumulated: String         = "",
    lastResponseLength: Int     = 0,
    thinkPhase: Int             = ThinkPhase.Detecting,
    thinkingEmitted: Int        = 0,
    jsonStartOffset: Int        = 0
  )

  // -- Reasoning & Reflection ----------------------------------------------------

  /**
   * Generates a reasoning or reflection step from the LLM, streaming chunks as they arrive.
   *
   * @param ctx      The accumulated reasoning context (user info, plan, results, history, etc.).
   * @param actions  Actions just executed (empty = initial reasoning, non-empty = reflection).
   * @param roles    Agent's available roles
   * @param priority Request priority (higher = scheduled sooner). Defaults to
   *                 `PriorityDefaults.priority`.
   * @return (chunkSource,         Source of stream chunks
   *          completionFuture)    Future that resolves after the stream finishes.
   */
  override def reasonStreaming(
    ctx: ReasoningContext,
    actions: List[ActionStep] = List.empty,
    roles: Set[Role] = Set.empty,
    priority: Option[Int] = None)(implicit ec: ExecutionContext)
  : (Source[StreamChunk, NotUsed], Future[ReflectionResult]) = {
    // When setup succeeds, the promise completes only once the returned source is run and
    // terminates. A source that is never run leaves the future pending.
    val promise   = Promise[ReflectionResult]()
    // Reasoning and reflection differ only by whether actions is empty.
    val phaseName = if (actions.isEmpty) "REASONING" else "REFLECTION"
    val activityId  = ctx.activity.id
    // The start time is taken at the call, not when the stream is run. The logged duration
    // includes any delay before materialisation and the queueing inside streamChat.
    val startTime   = System.currentTimeMillis()
    val effectivePriority = priority.getOrElse(PriorityDefaults.priority)
    val src = try {
      // 1. Build the system prompt
      val systemPrompt = PromptTemplates(
        instrumentList = PromptBuilder.formatInstruments(ctx.availableInstruments, ctx.agentLanguage),
        userName       = ctx.userName,
        userInstructions = ctx.userInstructions,
        formattedSecrets = PromptBuilder.formatSecrets(ctx.userSecrets),
        botName        = ctx.agentName,
        keywordCatalog = ctx.keywordCatalog,
        agentLanguage  = ctx.agentLanguage
      )

      // 2. Build the user prompt
      val promptConfig = config.reasoningConfig.copy(contextTokenLimit = config.contextTokenLimit)
      // contextTokenLimit comes from the top-level config and overrides the value in
      // reasoningConfig.
      val built = PromptBuilder.buildPrompt(promptConfig, ctx, actions)

      // 3. Message list: conversation history, then the request message and loop messages
      val reflectionMessages = ctx.conversationHistory ++
        built.requestMessage.toList ++
        built.loopMessages

      // 4. Delegate to LlmHttpClient.streamChat, which returns a Source
      RequestLogScope.withActivity(activityId) {
        logger.debug(
          "Starting {} stream - activityId={}, priority={}, finalPromptLength={}, " +
            "historyMessages={}, requestMessage={}, loopMessages={}, instruments={}, executedActions={}",
          phaseName,
          activityId,
          effectivePriority,
          built.finalPrompt.length,
          ctx.conversationHistory.size,
          built.requestMessage.isDefined,
          built.loopMessages.size,
          ctx.availableInstruments.size,
          actions.size)

        // At trace level the full system prompt is logged, and it includes the formatted user
        // secrets.
        if (logger.underlying.isTraceEnabled) {
          logger.trace("[PROMPT:{}:SYSTEM]\n{}", phaseName, systemPrompt)
          built.requestMessage.foreach(m => logger.trace("[PROMPT:{}:REQUEST]\n{}", phaseName, m.content))
          built.loopMessages.foreach(m => logger.trace("[PROMPT:{}:LOOP]\n{}", phaseName, m.content))
          logger.trace("[PROMPT:{}:USER]\n{}", phaseName, built.finalPrompt)
        }
      }

      // The final prompt goes as the user prompt alongside the history, request and loop messages
      // in messages.
      httpClient.streamChat(
        prompt              = built.finalPrompt,
        systemPrompt        = systemPrompt,
        activity            = activityId,
        history             = reflectionMessages,
        parts               = ctx.imageContentParts,
        priority            = effectivePriority)
    } catch {
      // Only Exception is caught. Fatal errors escape reasonStreaming itself instead of becoming a
      // failed source.
      case ex: Exception =>
        RequestLogScope.withActivity(activityId) {
          logger.error("{} setup failed: {}: {}", phaseName, ex.getClass.getName, ex.getMessage, ex)
        }
        // tryFailure is used because the failed source, if run, reaches the Failure branch of
        // watchTermination. That second completion is then a no-op.
        promise.tryFailure(ex)
        Source.failed[StreamChunk](ex)
    }

    // 5. Accumulate buffers alongside the source, then fold at completion.
    //
    //    watchTermination gives us a per-materialisation Future[Done] so we can
    //    track stats (content, reasoning, timing) once the stream has finished.
    //    The callback returns NotUsed so the materialized value stays NotUsed.
    val contentBuf   = new StringBuilder
    // The buffers are created once per call, not once per materialisation. Run the returned source
    // only once: a second run appends to the same buffers, and the promise keeps whatever it was
    // completed with first.
    val reasoningBuf = new StringBuilder

    // Record content and reasoning text as chunks pass; chunks are forwarded unchanged.
    val mat = src
      .map {
        // This map runs before the scan. contentBuf therefore holds raw content, including any
        // inline think block, and reasoningBuf holds only ThinkingChunks from upstream, not those
        // the scan splits out of content.
        case c @ ContentChunk(text)   => contentBuf.append(text); c
        case t @ ThinkingChunk(text)  => reasoningBuf.append(text); t
        case other                    => other
      }
    .watchTermination() { (_, termination) =>
      termination.onComplete {
        case scala.util.Success(_) =>
          RequestLogScope.withActivity(activityId) {
            val duration   = System.currentTimeMillis() - startTime
            val content    = contentBuf.toString()
            val reasoning  = reasoningBuf.toString()
            // This reparses the full raw content at completion, independent of how the scan split
            // the stream.
            val (inlineThink, cleaned) = LlmResponseParser.splitThinkBlock(content)

            inlineThink.foreach(t =>
              logger.debug("{} thinking content: {} chars", phaseName, t.length))
            if (reasoning.nonEmpty)
              logger.debug("{} reasoning_content: {} chars", phaseName, reasoning.length)
            logger.debug(
              "{} stream complete - duration={}ms, responseLength={} chars (cleaned={})",
              phaseName, duration, content.length, cleaned.length)

            // The fallback order is content first, then reasoning_content, then the inline think
            // block.
            val reflection = LlmResponseParser.parseReflectionResult(cleaned)
              .orElse {
                // Content was unusable — try to recover the result from the
                // reasoning_content channel or an inline think-block.
                val candidates =
                  (if (reasoning.nonEmpty) List(reasoning) else Nil) ++
                    inlineThink
                // Function.unlift turns the Option-returning parse into a partial function, so
                // collectFirst stops at the first candidate that parses.
                candidates.collectFirst(Function.unlift { candidate =>
                  val (_, c) = LlmResponseParser.splitThinkBlock(candidate)
                  LlmResponseParser.parseReflectionResult(c).map { r =>
                    logger.debug(
                      "{} content unusable from stream - recovered result " +
                        "from thinking-model output ({} chars)",
                      phaseName, candidate.length)
                    r
                  }
                })
              }
              .getOrElse {
                // None of the three channels (content, reasoning, inline)
                // produced a usable payload. Any non-blank output is treated
                // as indecision, otherwise as an empty completion.
                val yielded = content.trim.nonEmpty || reasoning.trim.nonEmpty || inlineThink.exists(_.trim.nonEmpty)
                logger.debug(
                  "{} produced no recoverable result - content={} chars, reasoning_content={} chars, inline-think={} chars",
                  phaseName, content.length,
                  reasoning.length,
                  inlineThink.map(_.length).getOrElse(0))
                logger.trace(
                  "{} produced no recoverable result - content excerpt [{}], reasoning_content excerpt [{}]",
                  phaseName,
                  content.replace("\n", " ").take(120),
                  reasoning.replace("\n", " ").take(120))
                logger.warn(
                  "{} produced no recoverable result in any channel ({}) - treating as {}",
                  phaseName, yielded, if (yielded) "indecision" else "empty completion")
                // The third argument carries whether any channel produced non-blank text.
                ReflectionResult(None, None, yielded)
              }
            logger.debug(
              "Parsed {} result - hasNextPlan={}, hasFinalResponse={}",
              phaseName, reflection.nextPlan.isDefined,
              reflection.finalResponse.isDefined)
            // trySuccess leaves an already-failed promise unchanged.
            promise.trySuccess(reflection)
          }
        case scala.util.Failure(ex) =>
          RequestLogScope.withActivity(activityId) {
            logger.warn("Streaming {} failed: {}", phaseName, ex.getMessage)
          }
          promise.tryFailure(ex)
      }
      // Returning NotUsed keeps the source's materialized value NotUsed, as the return type
      // requires.
      NotUsed
    }

    // 6. Split inline <think> blocks from the accumulated content and emit
    //    thinking text and finalResponse deltas as they arrive; all other
    //    chunks pass through unchanged.
    val foldedSrc = mat.scan[(StreamState, List[StreamChunk])]((StreamState(), List.empty)) { case ((state, _), chunk) =>
      val buf = scala.collection.mutable.ListBuffer[StreamChunk]()

      // Usage chunks pass through unchanged
      if (chunk.isInstanceOf[UsageChunk]) {
        buf += chunk
        (state, buf.toList)
      } else {
        // Accumulate content from ContentChunks
        var newState = state
        chunk match {
          case ContentChunk(text) =>
            // acc holds the whole response so far, and every content chunk rescans all of it. The
            // cost grows with response length times chunk count.
            val acc = state.accumulated + text

            newState = state.copy(accumulated = acc)

            state.thinkPhase match {
              case ThinkPhase.Detecting =>
                // Check for inline <think> tag at accumulation start
                val trimmed = acc.stripLeading
                // Leading whitespace before the open tag is allowed. Only a tag at the start of
                // the content counts as an inline think block.
                if (trimmed.startsWith(ThinkOpenTag)) {
                  val after = trimmed.substring(ThinkOpenTag.length)
                  val closeIdx = after.indexOf(ThinkCloseTag)
                  if (closeIdx >= 0) {
                    // Complete thinking block already present
                    val thinkingText = after.substring(0, closeIdx)
                    if (thinkingText.nonEmpty) buf += ThinkingChunk(thinkingText)
                    // jsonStartOffset is measured on the untrimmed acc. Before the first close tag
                    // there is only whitespace and the open tag, so indexOf finds the right one.
                    // For example, "  <think>ab</think>{" gives 11 + 8 = 19.
                    newState = newState.copy(
                      thinkPhase       = ThinkPhase.Ended,
                      thinkingEmitted  = closeIdx,
                      jsonStartOffset  = acc.indexOf(ThinkCloseTag)+ThinkCloseTag.length
                    )
                  } else {
                    // Partial thinking block — stream it progressively
                    val shown = emittableThinking(after)
                    if (shown > 0) buf += ThinkingChunk(after.take(shown))
                    // thinkingEmitted counts characters after the open tag, not positions in acc.
                    newState = newState.copy(
                      thinkPhase      = ThinkPhase.Active,
                      thinkingEmitted = shown
                    )
                  }
                } else if (trimmed.length >= ThinkOpenTag.length || trimmed.contains("{")) {
                  // Not a <think> tag — treat as no thinking block
                  var lastLen = state.lastResponseLength
                  // Emits only the growth of finalResponse since the last step. If the earlier
                  // extraction was "Hel" (lastLen 3) and it is now "Hello", this emits "lo" and
                  // sets lastLen to 5. A value that is not longer than before emits nothing.
                  LlmResponseParser.extractStringField(acc, "finalResponse").foreach { fullRespNow =>
                    if (fullRespNow.length > lastLen) {
                      buf += FinalResponseChunk(fullRespNow.substring(lastLen))
                      lastLen = fullRespNow.length
                    }
                  }
                  // Absent is final for this stream. A tag that appears later stays in acc and is
                  // handled only by the completion parse.
                  newState = newState.copy(
                    thinkPhase         = ThinkPhase.Absent,
                    lastResponseLength = lastLen
                  )
                }
                // else: still accumulating thinking open-tag (< 7 chars, no { yet) — wait

              case ThinkPhase.Active =>
                // Inside <think> block — check for close tag
                val trimmed = acc.stripLeading
                // This is reached only after the Detecting step saw trimmed start with the open
                // tag. acc only grows, so that prefix is still there and the substring cannot be
                // out of range.
                val afterOpen = trimmed.substring(ThinkOpenTag.length())
                val closeIdx = afterOpen.indexOf(ThinkCloseTag)
                if (closeIdx >= 0) {
                  // Close tag found — flush remaining text before it
                  val remaining = afterOpen
                    .substring(state.thinkingEmitted, closeIdx)
                  if (remaining.nonEmpty) buf += ThinkingChunk(remaining)
                  newState = newState.copy(
                    thinkPhase      = ThinkPhase.Ended,
                    thinkingEmitted = closeIdx,
                    jsonStartOffset = acc.indexOf(ThinkCloseTag)+ThinkCloseTag.length
                  )
                } else {
                  // Still inside thinking block — stream new text
                  val shown = emittableThinking(afterOpen)
                  val newText = afterOpen.substring(state.thinkingEmitted, shown)
                  // Only the text not yet emitted is sent. thinkingEmitted then covers everything
                  // after the open tag but a tail that may begin the close tag.
                  if (newText.nonEmpty) buf += ThinkingChunk(newText)
                  newState = newState.copy(thinkingEmitted = shown)
                }

              // After the close tag, only finalResponse deltas are emitted. Text between the tag
              // and the JSON is not forwarded.
              case ThinkPhase.Ended =>
                // After </think> — parse from the JSON portion only.
                val jsonOnly = acc.substring(state.jsonStartOffset)
                var lastLen = state.lastResponseLength
                LlmResponseParser.extractStringField(jsonOnly, "finalResponse").foreach { fullRespNow =>
                  if (fullRespNow.length > lastLen) {
                    buf += FinalResponseChunk(fullRespNow.substring(lastLen))
                    lastLen = fullRespNow.length
                  }
                }
                newState = newState.copy(lastResponseLength = lastLen)

              case ThinkPhase.Absent =>
                // Check finalResponse from the full accumulated string so the
                // JSON candidate boundaries are always correct.
                var lastLen = state.lastResponseLength
                // When there is no think block, the whole acc is the JSON candidate.
                LlmResponseParser.extractStringField(acc, "finalResponse").foreach { fullRespNow =>
                  if (fullRespNow.length > lastLen) {
                    buf += FinalResponseChunk(fullRespNow.substring(lastLen))
                    lastLen = fullRespNow.length
                  }
                }
                newState = newState.copy(lastResponseLength = lastLen)

              // The phase values are only the four above, so this branch is not reached by the
              // shown transitions.
              case _ => // unknown phase: only the accumulated text is updated
            }

          case _ => // pass through non-content chunks below
        }
        // A ContentChunk is never forwarded. Downstream sees only the ThinkingChunk and
        // FinalResponseChunk deltas derived from it. Every other chunk type follows any derived
        // chunks from the same step.
        if (!chunk.isInstanceOf[ContentChunk]) buf += chunk

        (newState, buf.toList)
      }
    }
    // Flatten the tuple list emitted by scan (each element is (newState, delta))
    .mapConcat(_._2)
    .async

    (foldedSrc, promise.future)
  }

  // -- JSON extraction -----------------------------------------------------------

  /**
   * Extracts structured data by prompting the LLM to output a specific JSON format.
   *
   * @param prompt     Self-contained prompt describing the input and the JSON fields to produce.
   * @param activityId Activity id used for request logging.
   * @param priority   Request priority. Defaults to `PriorityDefaults.priority`.
   * @tparam T         Target type; must have a circe `Decoder`.
   */
  override def extractJson[T: Decoder](
    prompt: String,
    activityId: String,
    roles: Set[Role] = Set.empty,
    maxTokens: Option[Int] = None,
    priority: Option[Int] = None)
  (implicit ec: ExecutionContext)
  : Future[(T, Option[UsageStats])] = {
    val effectivePriority = priority.getOrElse(PriorityDefaults.priority)
    RequestLogScope.withActivity(activityId) {
      logger.debug("Extracting JSON - activityId={}, priority={}, promptLength={}",
        activityId, effectivePriority, prompt.length)
    }
    // The prompt is sent as the single user prompt.
    httpClient.callForJson[T](
      prompt,
      systemPrompt = Some(PromptTemplates.plainTextSystemPrompt),
      model        = None,
      priority     = effectivePriority,
      activity     = activityId,
      think        = None
    )
  }

  // -- Completion ----------------------------------------------------------------

  /**
   * Free-text completion.
   */
  override def complete(prompt: String, maxTokens: Int = 1000, systemPrompt: Option[String] = None, roles: Set[Role] = Set.empty, sampling: Option[Double] = None, priority: Option[Int] = None)(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] = {
    val effectivePriority = priority.getOrElse(PriorityDefaults.priority)

    logger.debug(
      "Completing text - maxTokens={}, priority={}, promptLength={}",
      maxTokens, effectivePriority, prompt.length)

    // These completions carry no activity, so their request logs use the fixed id "unknown".
    httpClient.completeText(
      prompt, maxTokens, systemPrompt, effectivePriority, activity = "unknown", think = None
    )
  }

  /**
   * JSON-enforced completion with an optional system prompt.
   */
  override def completeJson(prompt: String, maxTokens: Int = 1000, systemPrompt: Option[String] = None, roles: Set[Role] = Set.empty, sampling: Option[Double] = None, priority: Option[Int] = None)(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] = {
    val effectivePriority = priority.getOrElse(PriorityDefaults.priority)

    logger.debug(
      "Completing JSON-enforced text - maxTokens={}, priority={}, promptLength={}, hasSystemPrompt={}",
      maxTokens, effectivePriority, prompt.length, systemPrompt.isDefined)

    httpClient.completeJson(
      prompt, maxTokens, systemPrompt, effectivePriority, activity = "unknown", think = None
    )
  }

  // -- Completion with history ----------------------------------------------------

  /**
   * JSON-enforced completion with multi-turn conversation history.
   */
  override def completeJsonWithHistory(prompt: String, history: List[ChatMessage], maxTokens: Int = 1000, systemPrompt: Option[String] = None, roles: Set[Role] = Set.empty, sampling: Option[Double] = None, priority: Option[Int] = None)(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] = {
    val effectivePriority = priority.getOrElse(PriorityDefaults.priority)

    logger.debug(
      "Completing JSON-enforced text with history - maxTokens={}, priority={}, promptLength={}, historyMessages={}, hasSystemPrompt={}",
      maxTokens, effectivePriority, prompt.length, history.size, systemPrompt.isDefined)

    httpClient.completeJson(
      prompt, maxTokens, systemPrompt, effectivePriority, activity = "unknown", think = None, history = history
    )
  }
}

object LlmCognitionProvider {

  /**
   * Configuration for the LLM connection and prompt behaviour.
   *
   * @param baseUrl       Base URL of the LLM server.
   * @param textModel     Default LLM model identifier used for all calls.
   * @param reasoningTimeoutMs Timeout in milliseconds for reasoning calls.
   * @param backend       LLM backend type used for default behaviour selection.
   * @param reasoningConfig Prompt configuration for reasoning.
   * @param keepAliveMinutes Model keep-alive duration in minutes.
   * @param temperature      Optional sampling temperature.
   * @param topP            Optional nucleus sampling parameter.
   * @param think               Optional reasoning toggle — `None` omits the field,
   *                            `Some(true)` enables, `Some(false)` disables.
   * @param reasoningEffort      Reasoning effort hint for LLM calls.
   * @param maxConcurrentStreams Maximum number of concurrent `streamChat` calls.
   */
  case class Config(
    baseUrl: String,
    textModel: String,
    reasoningTimeoutMs: Int,
    backend: String,
    reasoningConfig: PromptSettings,
    keepAliveMinutes: Int,
    apiKey: Option[String],
    temperature: Option[Double],
    topP: Option[Double],
    streamMaxTokens: Int,
    contextTokenLimit: Int,
    circuitBreakerMaxFailures: Int,
    circuitBreakerResetTimeoutMs: Long,
    think: Option[Boolean],
    reasoningEffort: String,
    maxConcurrentStreams: Int,
    streamQueueTimeoutMs: Long,
    streamAgingIntervalMs: Long,
    streamAgingStep: Int
  )

  object Config {
    /** Default prompt configuration for reasoning. */
    def defaultReasoningConfig: PromptSettings = PromptSettings()
  }
}
