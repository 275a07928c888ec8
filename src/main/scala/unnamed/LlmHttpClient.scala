/*
 * Sends chat-completion requests to an LLM backend over HTTP, either as one-shot calls that return
 * text or decoded JSON, or as a streamed Source of chunks. One-shot calls go through an optional
 * priority queue, then requestCompletion, which wraps the HTTP call in withRetry, the shared
 * rate-limit throttle and the circuit breaker, and then lets the backend pull content, usage and
 * thinking output out of the reply. Streams first get a permit from an optional StreamGate, then
 * call streamRequest, which has its own 429 and 5xx retry loop, then split the body into lines and
 * turn them into StreamChunks. When a stream ends it releases its permit and reports its outcome
 * to the same breaker. The breaker, the throttle and the active model name are shared by all calls
 * on one instance.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Decoder, Json}
import io.circe.parser.{parse => parseJson}
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.Cancellable
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.{RequestTimeoutException as _, *}
import org.apache.pekko.pattern.{CircuitBreaker, CircuitBreakerOpenException}
import org.apache.pekko.stream.scaladsl.{Framing, Source}
import org.apache.pekko.stream.{Materializer, StreamTcpException}
import org.apache.pekko.util.ByteString

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

/**
 * Holds one circuit breaker, one rate-limit throttle and at most one stream gate for its lifetime,
 * so every call made through an instance shares their state. The backend in the config decides the
 * endpoint, auth headers, request body shape and how replies are read, so the same request flow
 * works for each backend.
 */
class LlmHttpClient(
                     config: LlmHttpClient.Config,
                     priorityQueue: Option[PriorityQueue],
                     system: ActorSystem[?],
                   ) extends LazyLogging:

  /**
   * Volatile so that a model set through updateTextModel on any thread is seen by later calls.
   * requestCompletion and streamChat read it once when they build a request, so a call already in
   * flight keeps the model it started with.
   */
  @volatile private var _activeTextModel: String = config.textModel

  /** Switches the model of later calls that name none. */
  def updateTextModel(model: String): Unit = _activeTextModel = model

  /**
   * The 24-hour call timeout means the breaker does not in practice time calls out itself. Reading
   * a one-shot reply is bounded by config.timeoutMs through toStrict instead. Only failures that
   * LlmDefaults.countsAsBreakerFailure accepts are counted toward maxFailures.
   */
  private val breaker: CircuitBreaker =
    val scheduler = system.classicSystem.scheduler
    new CircuitBreaker(
      scheduler,
      maxFailures = config.circuitBreakerMaxFailures,
      callTimeout = 24.hours,
      resetTimeout = config.circuitBreakerResetTimeout,
    )(using system.classicSystem.dispatcher)

  // These callbacks only log state changes and have no effect on how calls are handled.
  breaker.onOpen(logger.warn("LLM circuit breaker OPEN — calls will fail fast"))
  breaker.onHalfOpen(logger.info("LLM circuit breaker HALF-OPEN — probing"))
  breaker.onClose(logger.info("LLM circuit breaker CLOSED — LLM responsive"))

  /**
   * Shared by one-shot and streaming requests: both call recordSuccess on a 2xx reply and
   * recordThrottle on a 429, so throttling seen by one kind of call slows the other.
   */
  private val rateLimitThrottle = new RateLimitThrottle(system)

  private val backend = config.llmBackend
  private val endpoint = backend.endpointFor(config.baseUrl)
  private val authHeaders = backend.authHeadersFor(config.apiKey)

  /**
   * A value of zero or below means the default is used. A positive value such as 4096 is used as
   * it is.
   */
  private val effectiveStreamMaxTokens: Int =
    if (config.streamMaxTokens > 0) config.streamMaxTokens
    else LlmDefaults.defaultStreamMaxTokens
  /**
   * When maxConcurrentStreams is zero or below there is no gate, and streamChat hands out a permit
   * whose release does nothing.
   */
  private val streamGate: Option[StreamGate] =
    if config.maxConcurrentStreams > 0 then
      Some(new StreamGate(config.maxConcurrentStreams, config.streamAgingIntervalMs, config.streamAgingStep, system))
    else None

  // Logs only whether an API key is set and the names of the auth headers, never their values.
  logger.debug(
    "LlmHttpClient initialized - backend={}, endpoint={}, apiKey={}, authHeaders={}",
    backend.displayName,
    endpoint,
    if (config.apiKey.isDefined) "SET" else "NONE",
    authHeaders.map(_.name).mkString(","),
  )

  /**
   * Built once and merged into every request. keepAliveSeconds is the configured minutes times 60,
   * so 5 minutes gives 300. Temperature, topP and think are added only when configured. A per-call
   * think flag later replaces the "think" entry, because adding a key that is already in a Map
   * overwrites it.
   */
  private val backendExtraOptions: Map[String, Json] =
    val base = Map(
      "keepAliveSeconds" -> Json.fromInt(config.keepAliveMinutes * 60),
      "streamMaxTokens" -> Json.fromInt(effectiveStreamMaxTokens),
      "reasoningEffort" -> Json.fromString(config.reasoningEffort),
    )
    val withTemp = config.temperature.fold(base)(t => base + ("temperature" -> Json.fromDoubleOrNull(t)))
    val withTopP = config.topP.fold(withTemp)(t => withTemp + ("topP" -> Json.fromDoubleOrNull(t)))
    config.think.fold(withTopP)(t => withTopP + ("think" -> Json.fromBoolean(t)))

  /** Decodes the reply as JSON; falls back to the thinking output when the content cannot be decoded. */
  def callForJson[T](
                      prompt: String,
                      systemPrompt: Option[String],
                      model: Option[String],
                      priority: Int,
                      activity: String,
                      think: Option[Boolean],
                    )(using decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[UsageStats])] =
    // Runs in JSON mode with the given model, or the active one, and no explicit token limit, so
    // requestCompletion falls back to effectiveStreamMaxTokens. The reply is decoded inside map,
    // so a decode failure fails the returned Future rather than throwing to the caller.
    submitWithPriority(
      requestCompletion(prompt, systemPrompt, model, true, "callForJson", None, think).map {
        case (content, usage, thinking) =>
          val result = LlmResponseParser.parseLenient(content).flatMap(_.as[T]) match
            case Right(value) => value
            case Left(error) =>
              // Used only when the cleaned content fails to parse or decode. The thinking text has
              // its think block split off, and the part after it is decoded the same lenient way.
              val recoveredFromThinking = thinking.flatMap { thinkingText =>
                val (_, stripped) = LlmResponseParser.splitThinkBlock(thinkingText)
                LlmResponseParser.parseLenient(stripped).flatMap(_.as[T]).toOption
              }
              recoveredFromThinking match
                case Some(recovered) =>
                  logger.debug(
                    "[callForJson] content unusable ({} chars) - recovered result from thinking-model output",
                    content.length,
                  )
                  recovered
                case None =>
                  // The error message carries the decoder error and the first 200 characters of
                  // content, with newlines flattened to spaces so it stays on one log line.
                  throw new RuntimeException(
                    s"Failed to parse LLM response: ${error.getMessage}. Content: ${content.take(200).replace("\n", " ")}"
                  )
          (result, usage)
      },
      priority,
      activity,
    )

  /**
   * Unlike callForJson, this passes an explicit token limit and any prior chat history, and
   * returns the raw content string without decoding it. Thinking output is only logged, then
   * dropped.
   */
  def completeJson(
                    prompt: String,
                    maxTokens: Int,
                    systemPrompt: Option[String],
                    priority: Int,
                    activity: String,
                    think: Option[Boolean],
                    history: List[ChatMessage] = List.empty,
                  )(using ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    submitWithPriority(
      requestCompletion(prompt, systemPrompt, None, true, "completeJson", Some(maxTokens), think, history).map {
        case (content, usage, thinking) =>
          thinking.foreach(t => logger.debug("[completeJson] response also carried {} chars of thinking output", t.length))
          (content, usage)
      },
      priority,
      activity,
    )

  /**
   * The same flow as completeJson, but with JSON mode off and no history.
   */
  def completeText(
                    prompt: String,
                    maxTokens: Int,
                    systemPrompt: Option[String],
                    priority: Int,
                    activity: String,
                    think: Option[Boolean],
                  )(using ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    submitWithPriority(
      requestCompletion(prompt, systemPrompt, None, false, "completeText", Some(maxTokens), think).map {
        case (content, usage, thinking) =>
          thinking.foreach(t => logger.debug("[completeText] response also carried {} chars of thinking output", t.length))
          (content, usage)
      },
      priority,
      activity,
    )

  /**
   * f is by-name. With no queue it is evaluated right here. With a queue it is handed to
   * queue.submit, and the queue decides when it runs.
   */
  private def submitWithPriority[T](f: => Future[T], priority: Int, activity: String): Future[T] =
    priorityQueue match
      case Some(queue) =>
        logger.debug("Submitting LLM request to priority queue with priority {} for activity {}", priority, activity)
        queue.submit(priority, activity, f)
      case None => f

  private def requestCompletion(
                                 prompt: String,
                                 systemPrompt: Option[String],
                                 model: Option[String],
                                 jsonMode: Boolean,
                                 label: String,
                                 maxTokens: Option[Int],
                                 think: Option[Boolean],
                                 history: List[ChatMessage] = List.empty,
                               )(using ec: ExecutionContext): Future[(String, Option[UsageStats], Option[String])] =
    // The messages go in the order system prompt if given, then history turned into backend-shaped
    // messages, then the new user prompt.
    val modelName = model.getOrElse(_activeTextModel)
    val historyMessages = history.map(m => backend.messageJson(m.role, m.content, m.contentParts, m.attachments))
    val userMessage = Json.obj("role" -> Json.fromString("user"), "content" -> Json.fromString(prompt))
    val messages = systemPrompt match
      case Some(sys) =>
        val systemMessage = Json.obj("role" -> Json.fromString("system"), "content" -> Json.fromString(sys))
        Json.arr(((systemMessage +: historyMessages) :+ userMessage)*)
      case None =>
        Json.arr((historyMessages :+ userMessage)*)
    // A per-call think value overrides the configured one. With None the configured value is kept,
    // if any.
    val extraOptions = think match
      case Some(t) => backendExtraOptions + ("think" -> Json.fromBoolean(t))
      case None => backendExtraOptions
    // The body is built once and reused on every retry. The third argument is false, while
    // streamChat passes true in the same place for its streaming request.
    val body = backend.requestBody(
      modelName,
      messages,
      false,
      jsonMode,
      maxTokens.orElse(Some(effectiveStreamMaxTokens)),
      extraOptions,
    )
    // The request counter is bumped once per call, not per retry, and the latency recorded below
    // runs from here across all retry delays.
    val llmAttrs = LlmMetrics.attributes(modelName, label)
    LlmMetrics.requestCounter.add(1L, llmAttrs)
    val llmStart = System.currentTimeMillis()
    // withRetry takes a thunk, so each attempt sends a fresh HTTP request and goes through the
    // throttle and the breaker again.
    withRetry(label, 0, () =>
      rateLimitThrottle.throttle {
        breaker.withCircuitBreaker(
          {
            val request = HttpRequest(
              HttpMethods.POST,
              Uri(endpoint),
              authHeaders,
              HttpEntity(ContentTypes.`application/json`, body.noSpaces),
            )
            // There are three outcomes. A 2xx body is read in full within config.timeoutMs. A 429
            // has its body discarded, the throttle is told about it, and the call fails with
            // RateLimitException. Any other status has up to 500 characters of body read within 5
            // seconds and fails with HttpStatusException.
            Http(system.classicSystem).singleRequest(request).flatMap { response =>
              if response.status.isSuccess then
                rateLimitThrottle.recordSuccess()
                response.entity
                  .toStrict(config.timeoutMs.millis)(using Materializer.matFromSystem(using system))
                  .map(_.data.utf8String)
              else if response.status.intValue == 429 then
                // The entity is drained before failing, so the connection is not left holding
                // unread bytes.
                response.entity.discardBytes()(using Materializer.matFromSystem(using system)).future.flatMap { _ =>
                  val rateLimited = RateLimitException.fromResponse(response)
                  rateLimitThrottle.recordThrottle(rateLimited.retryAfterMs)
                  Future.failed(rateLimited)
                }
              else
                response.entity
                  .toStrict(5.seconds)(using Materializer.matFromSystem(using system))
                  .flatMap { strict =>
                    Future.failed(new HttpStatusException(response.status.intValue, strict.data.utf8String.take(500), label))
                  }
                  .recoverWith { case _: TimeoutException =>
                    response.entity.discardBytes()(using Materializer.matFromSystem(using system))
                    Future.failed(new HttpStatusException(response.status.intValue, "<entity read timed out>", label))
                  }
            }
          },
          t => LlmDefaults.countsAsBreakerFailure(t),
        ).recoverWith { case e: TimeoutException =>
          Future.failed(new RequestTimeoutException(config.timeoutMs, label, e))
        }
      },
    )
      .andThen {
        // Every failure, rate-limited or not, counts one failure and records latency. A success
        // records latency only.
        case Failure(_: RateLimitException) =>
          LlmMetrics.failureCounter.add(1L, llmAttrs)
          LlmMetrics.latencyHistogram.record(System.currentTimeMillis() - llmStart, llmAttrs)
        case Failure(_) =>
          LlmMetrics.failureCounter.add(1L, llmAttrs)
          LlmMetrics.latencyHistogram.record(System.currentTimeMillis() - llmStart, llmAttrs)
        case Success(_) =>
          LlmMetrics.latencyHistogram.record(System.currentTimeMillis() - llmStart, llmAttrs)
      }
      .map { raw =>
        // If the raw body is not JSON, or the backend finds no content in it, the raw string
        // itself is used as content. Usage and thinking are then None. Only the part after any
        // think block is returned as content.
        val parsed = parseJson(raw).toOption
        val content = parsed.flatMap(json => backend.extractContent(json)).getOrElse(raw)
        val (_, cleaned) = LlmResponseParser.splitThinkBlock(content)
        val usage = parsed.flatMap(json => backend.extractUsage(json))
        val thinking = parsed.flatMap(json => backend.extractThinking(json))
        thinking.foreach(t => logger.debug("[{}] response carried {} chars of thinking output", label, t.length))
        (cleaned, usage, thinking)
      }

  /** Streams a chat completion as chunks; the stream gate permit and the liveness timer are released when it ends. */
  def streamChat(
                  prompt: String,
                  systemPrompt: String,
                  activity: String,
                  history: List[ChatMessage],
                  parts: List[ImageContentPart],
                  priority: Int,
                  think: Option[Boolean] = None,
                )(using ec: ExecutionContext): Source[StreamChunk, NotUsed] =
    // A system message is always sent here, since systemPrompt is not optional. When image parts
    // are given, the backend builds a multi-part user message. Otherwise the user message is plain
    // text.
    val historyMessages = history.map(m => backend.messageJson(m.role, m.content, m.contentParts, m.attachments))
    val systemMessage = Json.obj("role" -> Json.fromString("system"), "content" -> Json.fromString(systemPrompt))
    val userMessage =
      if parts.nonEmpty then backend.userMessageJson(prompt, parts)
      else Json.obj("role" -> Json.fromString("user"), "content" -> Json.fromString(prompt))
    val messages = Json.arr(((systemMessage +: historyMessages) :+ userMessage)*)
    val model = _activeTextModel
    val extraOptions = think match
      case Some(t) => backendExtraOptions + ("think" -> Json.fromBoolean(t))
      case None => backendExtraOptions
    // Both boolean flags are true: the third is the one the debug log below reports as
    // stream=true, and the fourth is where requestCompletion passes its jsonMode.
    val body = backend.requestBody(model, messages, true, true, Some(effectiveStreamMaxTokens), extraOptions)
    val request = HttpRequest(
      HttpMethods.POST,
      Uri(endpoint),
      authHeaders,
      HttpEntity(ContentTypes.`application/json`, body.noSpaces),
    )
    val llmAttrs = LlmMetrics.attributes(model, "stream")
    LlmMetrics.requestCounter.add(1L, llmAttrs)
    RequestLogScope.withActivity(activity) {
      logger.debug(
        "[STREAM] request - endpoint={}, model={}, maxTokens={}, stream=true",
        endpoint,
        model,
        effectiveStreamMaxTokens,
      )
    }
    // These atomics are shared between the admission and response callbacks and the termination
    // hook. The terminated flag handles a stream that ends, for example through downstream cancel,
    // before its permit or HTTP response arrives.
    val permitRef = new AtomicReference[Option[StreamPermit]](None)
    val terminated = new AtomicBoolean(false)
    val diagnostics = new StreamDiagnostics()
    val livenessRef = new AtomicReference[Option[Cancellable]](None)
    val permitFuture = streamGate match
      case Some(gate) =>
        RequestLogScope.withActivity(activity) {
          logger.debug(
            "[STREAM] requesting admission (priority {}, max concurrent streams {}, queue timeout {}ms)",
            priority,
            config.maxConcurrentStreams,
            config.streamQueueTimeoutMs,
          )
        }
        // This may wait up to streamQueueTimeoutMs. If the returned future fails, the source
        // fails, and the termination hook still runs with no permit stored.
        gate.acquire(config.streamQueueTimeoutMs, priority, activity)
      case None =>
        Future.successful(new StreamPermit(() => ()))

    Source
      .futureSource(
        permitFuture
          .map { permit =>
            // The permit is stored before terminated is checked. Either the termination hook finds
            // it in permitRef, or this line sees the flag already set and releases it, so a permit
            // is not left held.
            permitRef.set(Some(permit))
            // The stream may already have ended while waiting for admission.
            if terminated.get then permit.release()
            permit
          }
          .flatMap { _ =>
            // Only runs after admission, so a stream waiting on the gate has not yet touched the
            // throttle or the breaker.
            streamRequest(request, activity, 0).map { response =>
              diagnostics.requestId = LlmDefaults.requestId(response)
              RequestLogScope.withActivity(activity) {
                logger.debug(
                  "[STREAM] HTTP response status={} requestId={} backlogHint={}",
                  response.status.intValue,
                  diagnostics.requestId,
                  LlmDefaults.backlogHintMs(response).map(ms => s"${ms}ms").getOrElse("none"),
                )
              }
              // Logs stream counters every livenessLogIntervalMs until the stream ends. The task
              // only logs, so it runs on the parasitic context. It is cancelled by the termination
              // hook, or just below if the stream has already ended.
              val liveness = system.classicSystem.scheduler.scheduleWithFixedDelay(
                LlmDefaults.livenessLogIntervalMs.millis,
                LlmDefaults.livenessLogIntervalMs.millis,
              ) { () =>
                if !terminated.get then
                  RequestLogScope.withActivity(activity) {
                    logger.debug(
                      "[STREAM] open liveness - elapsedMs={}, dataLines={}, chunks={}, contentChars={}, thinkingChars={}, msSinceLastEvent={}, requestId={}",
                      diagnostics.elapsedMs,
                      diagnostics.dataLines.get,
                      diagnostics.chunksEmitted.get,
                      diagnostics.contentChars.get,
                      diagnostics.thinkingChars.get,
                      diagnostics.msSinceLastEvent,
                      diagnostics.requestId,
                    )
                  }
              }(using ExecutionContext.parasitic)
              livenessRef.set(Some(liveness))
              // The stream may already have ended while the request was pending.
              if terminated.get then liveness.cancel()
              // A released permit means the stream ended while the request was pending. The body
              // is then drained and nothing is emitted, so the connection's entity is still
              // consumed.
              if permitRef.get.exists(_.released.get) then
                response.entity.discardBytes()(using Materializer.matFromSystem(using system))
                Source.empty
              else
                // Each body line, split on newline, becomes zero or more chunks. Lines longer than
                // maxFrameLength bytes fail the stream, and with truncation allowed a last line
                // with no trailing newline is still emitted. After that, a termination check gets
                // None once a terminal marker has been seen, or otherwise a
                // StreamTruncatedException built from the chunk count, idle time and first finish
                // reason.
                response.entity.dataBytes
                  .via(Framing.delimiter(ByteString("\n"), config.maxFrameLength, allowTruncation = true))
                  .mapConcat { bytes =>
                    val line = bytes.utf8String.trim
                    // SSE backends carry the payload in "data:" lines; other SSE fields are skipped.
                    val payload =
                      // For example, "data: {...}" gives "{...}", while "event: message", "id: 7"
                      // and blank lines give "" and are skipped. Non-SSE backends use every
                      // trimmed line as it is.
                      if backend.usesSse then
                        if line.startsWith("data:") then line.stripPrefix("data:").trim
                        else if !line.startsWith("event:") && !line.startsWith("id:") && !line.startsWith("retry:") then line
                        else ""
                      else line
                    // The "[DONE]" sentinel only marks the stream as properly ended and emits
                    // nothing.
                    if payload == "[DONE]" then
                      diagnostics.markTerminal()
                      List.empty
                    else if payload.nonEmpty then
                      // Each JSON event updates the counters and timestamps. firstEventAtMs is set
                      // only when still 0, so it keeps the time of the first event.
                      parseJson(payload).toOption match
                        case Some(json) =>
                          diagnostics.dataLines.incrementAndGet()
                          val now = System.currentTimeMillis()
                          diagnostics.lastEventAtMs.set(now)
                          diagnostics.firstEventAtMs.compareAndSet(0L, now)
                          // Only the first finish reason reported is kept, and later ones are
                          // ignored.
                          backend.finishReason(json).foreach { reason =>
                            diagnostics.finishReason match
                              case Some(_) => ()
                              case None => diagnostics.finishReason = Some(reason)
                          }
                          // A done flag and a usage block each count as terminal markers, the same
                          // as "[DONE]". Chunks are emitted in the order thinking, content, usage.
                          val (content, done, usage, thinking) = backend.parseStreamEvent(json)
                          if done then diagnostics.markTerminal()
                          val chunks = ListBuffer[StreamChunk]()
                          thinking.foreach(t => chunks += StreamChunk.ThinkingChunk(t))
                          diagnostics.thinkingChars.addAndGet(thinking.map(_.length).getOrElse(0))
                          diagnostics.contentChars.addAndGet(content.map(_.length).getOrElse(0))
                          content.foreach(c => chunks += StreamChunk.ContentChunk(c))
                          usage.foreach { u =>
                            diagnostics.markTerminal()
                            RequestLogScope.withActivity(activity) {
                              logger.debug(
                                "LLM usage stats - promptEvalCount={}, evalCount={}, model={}",
                                u.promptEvalCount,
                                u.evalCount,
                                u.model.getOrElse("unknown"),
                              )
                            }
                            chunks += StreamChunk.UsageChunk(u)
                          }
                          diagnostics.chunksEmitted.addAndGet(chunks.size)
                          diagnostics.lastEventAtMs.set(System.currentTimeMillis())
                          RequestLogScope.withActivity(activity) {
                            val firstEventAtMs = diagnostics.firstEventAtMs.get
                            (if firstEventAtMs == 0L then None else Some(firstEventAtMs - diagnostics.startedAtMs)).foreach {
                              firstAfterMs =>
                                // dataLines equals 1 only while handling the first JSON event, so
                                // the stream-is-live message is logged once.
                                if diagnostics.dataLines.get == 1L then
                                  logger.debug(
                                    "[STREAM] first data line after {}ms - stream is live - requestId={}",
                                    firstAfterMs,
                                    diagnostics.requestId,
                                  )
                            }
                            val progressIntervalMs = LlmDefaults.progressLogIntervalMs
                            val nowMs = System.currentTimeMillis()
                            val lastLogAtMs = diagnostics.lastProgressLogAtMs.get
                            // Only the caller that wins the compare-and-set logs progress for this interval.
                            val shouldLog =
                              if lastLogAtMs == 0L then diagnostics.lastProgressLogAtMs.compareAndSet(0L, nowMs)
                              else if nowMs - lastLogAtMs >= progressIntervalMs then
                                diagnostics.lastProgressLogAtMs.compareAndSet(lastLogAtMs, nowMs)
                              else false
                            if shouldLog then
                              logger.debug(
                                "[STREAM] progress - elapsedMs={}, dataLines={}, chunks={}, contentChars={}, thinkingChars={}, msSinceLastEvent={}, requestId={}",
                                diagnostics.elapsedMs,
                                diagnostics.dataLines.get,
                                diagnostics.chunksEmitted.get,
                                diagnostics.contentChars.get,
                                diagnostics.thinkingChars.get,
                                diagnostics.msSinceLastEvent,
                                diagnostics.requestId,
                              )
                          }
                          chunks.toList
                        // Non-JSON lines are dropped. Their length goes to the debug log and a
                        // warning without content goes to the warn log.
                        case None =>
                          RequestLogScope.withActivity(activity) {
                            logger.debug("[STREAM] Dropping non-JSON stream line (length={})", payload.length)
                            logger.warn("[STREAM] Dropping non-JSON stream line")
                          }
                          List.empty
                    else List.empty
                  }
                  .via(new StreamTerminationCheck(() =>
                    if diagnostics.terminalSeen.get then None
                    else
                      Some(new StreamTruncatedException(
                        diagnostics.chunksEmitted.get,
                        diagnostics.msSinceLastEvent,
                        diagnostics.finishReason,
                      ))
                  ))
            }
          }
      )
      .watchTermination() { (_, done) =>
        // Runs once when the stream completes, fails or is cancelled. terminated is set first so
        // the liveness task and the pending admission and response callbacks see it. Then the
        // permit is released and the timer stopped.
        done.onComplete { result =>
          terminated.set(true)
          permitRef.get.foreach(_.release())
          livenessRef.get.foreach(_.cancel())
          val outcome = result match
            case Success(_) => "completed"
            case Failure(e) => s"failed: ${Option(e.getMessage).getOrElse(e.getClass.getSimpleName)}"
          RequestLogScope.withActivity(activity) {
            logger.debug(
              "[STREAM] terminated - outcome={}, terminalSentinel={}, finishReason={}, dataLines={}, chunks={}, contentChars={}, thinkingChars={}, msSinceLastEvent={}, durationMs={}, requestId={}",
              outcome,
              diagnostics.terminalSeen.get,
              diagnostics.finishReasonLabel,
              diagnostics.dataLines.get,
              diagnostics.chunksEmitted.get,
              diagnostics.contentChars.get,
              diagnostics.thinkingChars.get,
              diagnostics.msSinceLastEvent,
              diagnostics.elapsedMs,
              diagnostics.requestId,
            )
          }
          // Report the stream's outcome to the circuit breaker.
          result match
            case Success(_) =>
              // A success is fed to the breaker as an already-completed successful call, which it
              // counts as a success.
              breaker
                .withCircuitBreaker(Future.successful(()), t => LlmDefaults.countsAsBreakerFailure(t))
                .onComplete(_ => ())(using ExecutionContext.parasitic)
            // A failure reaches the breaker as a failed call only when countsAsBreakerFailure
            // accepts it. Other failures leave the breaker alone.
            case Failure(e) if LlmDefaults.countsAsBreakerFailure(result) =>
              RequestLogScope.withActivity(activity) {
                logger.warn("[STREAM] stream failed with breaker-counted error: {}", e.getMessage)
              }
              breaker
                .withCircuitBreaker(Future.failed(e), t => LlmDefaults.countsAsBreakerFailure(t))
                .onComplete(_ => ())(using ExecutionContext.parasitic)
            case _ => ()
        }(using ExecutionContext.parasitic)
        // The materialized value is replaced with NotUsed, so callers get nothing from
        // materializing the source.
        NotUsed
      }
      .mapMaterializedValue(_ => NotUsed)

  private def streamRequest(request: HttpRequest, activity: String, attempt: Int)(using ec: ExecutionContext): Future[HttpResponse] =
    // When the breaker is neither closed nor half-open, the request fails at once without going
    // through the throttle. The exception carries the configured reset timeout.
    if !breaker.isClosed && !breaker.isHalfOpen then
      RequestLogScope.withActivity(activity) {
        logger.warn("[STREAM] Circuit breaker open — failing stream request fast instead of scheduling it")
      }
      Future.failed(new CircuitBreakerOpenException(config.circuitBreakerResetTimeout))
    else
      // Here the throttle sits inside the breaker, while requestCompletion wraps the breaker in
      // the throttle. Retries are chained inside the wrapped future, so the breaker sees one call
      // covering all attempts.
      breaker.withCircuitBreaker(
        rateLimitThrottle.throttle {
          Http(system.classicSystem).singleRequest(request).flatMap { response =>
            // The body is read for at most 2 seconds, only for the log line and the final error.
            if response.status.intValue == 429 then
              readBody(response, 2.seconds).flatMap { body =>
                val rateLimited = RateLimitException.fromResponse(response)
                rateLimitThrottle.recordThrottle(rateLimited.retryAfterMs)
                // Retries happen while attempt is below maxRetries, so maxRetries = 3 allows up to
                // 4 requests in all.
                if attempt < config.maxRetries then
                  val state = rateLimitThrottle.state.get()
                  // The wait is the larger of the server's retry-after and the throttle's
                  // remaining backoff. A retry-after of 1000 ms with 3000 ms of backoff left gives
                  // a 3000 ms wait.
                  val delayMs = math.max(
                    rateLimited.retryAfterMs,
                    ThrottleBackoff.compute(state.isThrottled, state.throttleStartedAtMs, state.consecutiveThrottles).remainingMs,
                  )
                  RequestLogScope.withActivity(activity) {
                    logger.warn(
                      "[STREAM] Rate limited (attempt {}/{}, retry-after {}ms, waiting {}ms, body: {})",
                      attempt + 1,
                      config.maxRetries,
                      rateLimited.retryAfterMs,
                      delayMs,
                      body.take(200),
                    )
                  }
                  // The retry is scheduled and its result is piped into a promise, so the caller
                  // keeps one Future across all attempts.
                  val promise = Promise[HttpResponse]()
                  system.classicSystem.scheduler.scheduleOnce(delayMs.millis) {
                    streamRequest(request, activity, attempt + 1).onComplete(promise.complete)
                  }(using ExecutionContext.parasitic)
                  promise.future
                else
                  Future.failed(new RateLimitException(
                    rateLimited.retryAfterMs,
                    429,
                    s"Rate limited after ${attempt + 1} attempts: ${body.take(300)}",
                  ))
              }
            else if !response.status.isSuccess then
              readBody(response, 5.seconds).flatMap { body =>
                // Only 5xx statuses are retried. 4xx fails at once with HttpStatusException. With
                // initialRetryDelayMs = 1000 the delays are 1000, 2000 and 4000 ms for attempts 0,
                // 1 and 2.
                if attempt < config.maxRetries && response.status.intValue >= 500 then
                  val delayMs = config.initialRetryDelayMs * Math.pow(2, attempt).toLong
                  RequestLogScope.withActivity(activity) {
                    logger.warn(
                      "[STREAM] LLM server error {} (attempt {}/{}), restarting whole request in {}ms - body: {}",
                      response.status.intValue,
                      attempt + 1,
                      config.maxRetries,
                      delayMs,
                      body.take(200),
                    )
                  }
                  val promise = Promise[HttpResponse]()
                  system.classicSystem.scheduler.scheduleOnce(delayMs.millis) {
                    streamRequest(request, activity, attempt + 1).onComplete(promise.complete)
                  }(using ExecutionContext.parasitic)
                  promise.future
                else
                  RequestLogScope.withActivity(activity) {
                    logger.warn(
                      "[STREAM] LLM returned non-success status {} - body: {}",
                      response.status.intValue,
                      body.take(200),
                    )
                  }
                  Future.failed(new HttpStatusException(response.status.intValue, body.take(500), "stream"))
              }
            else
              // The response is returned with its entity unread. streamChat either streams it or
              // discards it.
              rateLimitThrottle.recordSuccess()
              Future.successful(response)
          }
        },
        t => LlmDefaults.countsAsBreakerFailure(t),
      )

  /**
   * A timed-out read drains the entity and returns a placeholder, so error handling still gets a
   * message.
   */
  private def readBody(response: HttpResponse, timeout: FiniteDuration)(using ec: ExecutionContext): Future[String] =
    response.entity
      .toStrict(timeout)(using Materializer.matFromSystem(using system))
      .map(_.data.utf8String)
      .recoverWith { case _: TimeoutException =>
        response.entity.discardBytes()(using Materializer.matFromSystem(using system))
        Future.successful("<entity read timed out>")
      }

  /** Retries rate limits, timeouts, server errors and transient failures with backoff; an open breaker fails fast. */
  def withRetry[T](label: String, attempt: Int, f: () => Future[T])(using ec: ExecutionContext): Future[T] =
    // Cases are tried in order, and each retry case requires attempts to remain. When none match,
    // the original failure is returned as it is. These scheduleOnce calls run on the caller's ec,
    // unlike the parasitic context used in streamRequest.
    f().recoverWith {
      // Waits exactly the retry-after the exception carries, with no doubling.
      case rl: RateLimitException if attempt < config.maxRetries =>
        logger.warn("[{}] Rate limited (attempt {}), retrying in {}ms", label, attempt + 1, rl.retryAfterMs)
        val promise = Promise[T]()
        system.classicSystem.scheduler.scheduleOnce(rl.retryAfterMs.millis) {
          withRetry(label, attempt + 1, f).onComplete(promise.complete)
        }
        promise.future
      case e: RequestTimeoutException if attempt < config.maxRetries =>
        // Timeouts back off from a fixed 5000 ms, not from the config: 5000, 10000 and 20000 ms
        // for attempts 0, 1 and 2.
        val delay = 5000L * Math.pow(2, attempt).toLong
        logger.warn(
          "[{}] LLM timeout (attempt {}/{}, waited {}ms), retrying in {}ms",
          label,
          attempt + 1,
          config.maxRetries,
          e.waitedMs,
          delay,
        )
        val promise = Promise[T]()
        system.classicSystem.scheduler.scheduleOnce(delay.millis) {
          withRetry(label, attempt + 1, f).onComplete(promise.complete)
        }
        promise.future
      case e: HttpStatusException if attempt < config.maxRetries && e.statusCode >= 500 =>
        val delay = config.initialRetryDelayMs * Math.pow(2, attempt).toLong
        logger.warn(
          "[{}] LLM server error {} (attempt {}/{}), retrying in {}ms",
          label,
          e.statusCode,
          attempt + 1,
          config.maxRetries,
          delay,
        )
        val promise = Promise[T]()
        system.classicSystem.scheduler.scheduleOnce(delay.millis) {
          withRetry(label, attempt + 1, f).onComplete(promise.complete)
        }
        promise.future
      // An open breaker is never retried, whatever the attempt count.
      case cbOpen: CircuitBreakerOpenException =>
        logger.warn("[{}] Circuit breaker open — failing fast so fallback can take over", label)
        Future.failed(cbOpen)
      // The generic branch uses the same doubling delay as server errors, but only for failures
      // that isRetryable accepts.
      case e if attempt < config.maxRetries && isRetryable(e) =>
        val delay = config.initialRetryDelayMs * Math.pow(2, attempt).toLong
        logger.warn("[{}] Attempt {} failed ({}), retrying in {}ms", label, attempt + 1, e.getMessage, delay)
        val promise = Promise[T]()
        system.classicSystem.scheduler.scheduleOnce(delay.millis) {
          withRetry(label, attempt + 1, f).onComplete(promise.complete)
        }
        promise.future
    }

  /**
   * The typed failures answer false because withRetry handles each of them in its own branch. A
   * 4xx HttpStatusException therefore falls through and fails without a retry. Any other exception
   * whose message contains "503" is retried.
   */
  def isRetryable(e: Throwable): Boolean = e match
    case _: RateLimitException => false
    case _: RequestTimeoutException => false
    case _: HttpStatusException => false
    case _: CircuitBreakerOpenException => false
    case _: java.net.ConnectException => true
    case _: java.util.concurrent.TimeoutException => true
    case _: StreamTcpException => true
    case e if e.getMessage != null && e.getMessage.contains("503") => true
    case _ => false

object LlmHttpClient:

  /**
   * Timeouts with an Ms suffix are in milliseconds, and keepAliveMinutes is converted to seconds.
   * A streamMaxTokens of zero or below means the default, and a maxConcurrentStreams of zero or
   * below turns off the stream gate. maxRetries bounds both withRetry and the streaming retry
   * loop.
   */
  case class Config(
                     baseUrl: String,
                     textModel: String,
                     timeoutMs: Int,
                     llmBackend: LlmBackend,
                     maxRetries: Int,
                     initialRetryDelayMs: Long,
                     circuitBreakerMaxFailures: Int,
                     circuitBreakerResetTimeout: FiniteDuration,
                     streamMaxTokens: Int,
                     maxFrameLength: Int,
                     keepAliveMinutes: Int,
                     apiKey: Option[String],
                     temperature: Option[Double],
                     topP: Option[Double],
                     think: Option[Boolean],
                     reasoningEffort: String,
                     maxConcurrentStreams: Int,
                     streamQueueTimeoutMs: Long,
                     streamAgingIntervalMs: Long,
                     streamAgingStep: Int,
                   )
