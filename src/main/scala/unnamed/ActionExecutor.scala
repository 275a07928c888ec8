package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.{ActionOutputEnvelope, InstrumentError, InstrumentResult, InstrumentResultStatus, InvocationContext}
import io.circe.Json

import java.nio.file.{Files, Paths}
import java.util.concurrent.Executors

import scala.concurrent.{ExecutionContext, Future}
import scala.util.matching.Regex

/**
 * Helper that executes the actions of a plan one after another.
 */
object ActionExecutor extends LazyLogging:

  /**
   * Executes the actions one at a time, in order.
   *
   * A failed action discards the remaining ones, unless its error is a
   * rate-limit signal; then execution continues with the next action.
   * A cancelled activity fails the returned future with SignalCancelledError.
   *
   * @param agentContext       Agent context
   * @param actions            Actions still to execute
   * @param env                Immutable runtime state
   * @param accResults         Results of the actions executed so far
   * @param globalActionIndex  Global index of the next action
   * @param accUsage           Usage accumulated so far
   */
  private def executeActions(
    agentContext: ReasoningContext,
    actions: List[PlannedAction],
    env: ExecutionEnv,
    accResults: List[ActionStep],
    globalActionIndex: Int,
    accUsage: UsageStats)(
    using
    ec: ExecutionContext
  ): Future[ExecutionResult] =
    actions match
      case Nil =>
        Future.successful(ExecutionResult(
          actionResults = accResults,
          failedAction = None,
          skippedActions = Nil,
          nextActionIndex = globalActionIndex,
          usageSummary = accUsage))

      case currentAction :: remainingActions =>
        val activityId = agentContext.activity.id
        // Cancellation is checked only between actions; an action already running is not
        // interrupted here. A failed future also drops the results accumulated so far.
        if env.signalManager.isCancelled(activityId) then
          Future.failed(ActivityStoppedException(activityId))
        else
          // This is the index within this plan. It counts every executed action, including
          // rate-limited failures kept in accResults.
          val idx = accResults.size

          runAction(
            agentContext, withSchemaCoercion(currentAction, env, activityId), idx, globalActionIndex,
            env).flatMap: result =>
              // Usage is added whether or not the action succeeded.
              val combinedLlmUsage: UsageStats = result.actionUsage
                .map(accUsage.merge)
                .getOrElse(accUsage)

              if result.success then
                // Recursing inside Future.flatMap schedules each step on ec, so long plans do not
                // grow the call stack.
                executeActions(
                  agentContext, remainingActions, env, accResults :+ result,
                  globalActionIndex + 1, combinedLlmUsage)
              else if result.error.exists(isRateLimit) then
                // A rate-limit failure is transient: keep going with the next action.
                RequestLogScope.withActivity(activityId):
                  logger.warn("Action {} ({}) failed with a transient rate-limit signal, continuing with {} remaining actions",
                    idx, currentAction.instrument, remainingActions.size)
                executeActions(
                  agentContext, remainingActions, env, accResults :+ result,
                  globalActionIndex + 1, combinedLlmUsage)
              else
                RequestLogScope.withActivity(activityId):
                  logger.warn("Action {} ({}) failed, discarding {} remaining actions",
                    idx, currentAction.instrument, remainingActions.size)
                // accResults excludes the failed action, which is reported only in failedAction.
                Future.successful(ExecutionResult(
                  actionResults = accResults,
                  failedAction = Some(result),
                  skippedActions = remainingActions,
                  nextActionIndex = globalActionIndex + 1,
                  usageSummary = combinedLlmUsage))

  /**
   * Executes ALL actions in a NextPlan sequentially.
   * On the first action failure, all remaining actions are discarded.
   *
   * @param agentContext  Agent context
   * @param plan          The plan with actions to execute
   * @param env           Immutable runtime state
   * @param globalOffset  Offset to add to action index for global numbering
   * @return ExecutionResult with all action steps, optional failure, and skipped actions
   */
  def executePlan(
    agentContext: ReasoningContext,
    plan: NextPlan,
    env: ExecutionEnv,
    globalOffset: Int)(
    using
    ec: ExecutionContext
  ): Future[ExecutionResult] =
    val activityId = agentContext.activity.id

    // Short-circuit if already cancelled
    if env.signalManager.isCancelled(activityId) then
      Future.failed(ActivityStoppedException(activityId))
    else if plan.actions.isEmpty then
      // An empty plan keeps the offset as the next index and leaves usage to ExecutionResult's
      // default.
      Future.successful(ExecutionResult(
        actionResults = Nil,
        failedAction = None,
        skippedActions = Nil,
        nextActionIndex = globalOffset
      ))
    else
      RequestLogScope.withActivity(activityId):
        logger.debug("Executing {} actions (globalOffset={})", plan.actions.size, globalOffset)
      executeActions(agentContext, plan.actions, env, Nil, globalOffset, UsageStats.empty)

  /** Look up the instrument's input schema and coerce string params to match it. */
  private def withSchemaCoercion(action: PlannedAction, env: ExecutionEnv, activityId: String): PlannedAction =
    env.executionConfig
      .availableInstruments().find(_.name == action.instrument)
      .flatMap(_.inputSchema)
      .map(schema => coerceParams(action, activityId, schema))
      .getOrElse(action)

  /** Validate instrument exists and params match its schema. Returns Some(failed result) if invalid, None if OK. */
  private def validateAction(
    action: PlannedAction, env: ExecutionEnv, actionIndex: Int,
    globalActionIndex: Int, activityId: String, conversationId: String): Option[ActionStep] =
    val instrumentExists = env.executionConfig.availableInstruments().exists(_.name == action.instrument)

    if !instrumentExists then
      // Names are sorted so the message lists instruments in a stable order.
      val available = env.executionConfig.availableInstruments().map(_.name).sorted.mkString(", ")
      val errMsg = s"Instrument '${action.instrument}' not found. Available: ${available}"
      RequestLogScope.withActivity(activityId):
        logger.warn("Action {} failed validation - {}", actionIndex, errMsg)
      notifyActionStatus(env, activityId, conversationId,
        actionIndex, globalActionIndex, action.instrument,
        "failed", None, Some(errMsg), 0L, action.rationale, None)
      // Validation failures are never registered in the result store, so references to this index
      // stay unresolved, and their duration is 0 with no usage.
      Some(buildResult(action, errMsg, 0L, env.loopNumber, None, None))
    else
      env.executionConfig.availableInstruments()
        .find(_.name == action.instrument)
        .flatMap(_.inputSchema)
        .flatMap(checkRequired(action, _))
        .map: errMsg =>
          RequestLogScope.withActivity(activityId):
            logger.warn("Action {} schema validation failed - {}", actionIndex, errMsg)
          notifyActionStatus(env, activityId, conversationId,
            actionIndex, globalActionIndex, action.instrument,
            "failed", None, Some(errMsg), 0L, action.rationale, None)
          buildResult(action, errMsg, 0L, env.loopNumber, None, None)

  /** Resolve output references, plugin secrets, and return (displayParams, instrumentParams). */
  private def resolveInputs(
    agentContext: ReasoningContext, action: PlannedAction, env: ExecutionEnv): (Json, Json) =
    val activityId = agentContext.activity.id
    val rawParams = Json.obj(action.parameters.toSeq*)
    val refResolver: Int => Option[Json] = env.resultStore match
      case Some(store) => globalIndex => store.lookupJson(globalIndex)
      case None => _ => None

    // N in a reference is a global action index looked up in the result store. Only actions
    // already registered can resolve; anything else stays as literal text.
    val resolvedParams = substituteReferences(rawParams, refResolver)

    // Secrets are resolved only when both a public key and a data dir are set. If resolution
    // fails, the action still runs with the unresolved params, and missing secrets are only
    // logged.
    val instrumentParams = (env.publicKey, env.dataDir) match
      case (Some(pk), Some(dataDir)) =>
        SecretResolver.resolveSecrets(dataDir, pk, resolvedParams) match
          case scala.util.Success((resolved, missing)) =>
            if missing.nonEmpty then
              RequestLogScope.withActivity(activityId):
                logger.warn("Missing secrets for action {}: {}", action.instrument, missing.mkString(", "))
            resolved
          case scala.util.Failure(e) =>
            RequestLogScope.withActivity(activityId):
              logger.warn("Failed to resolve secrets: {}", e.getMessage)
            resolvedParams
      case _ => resolvedParams
    (resolvedParams, instrumentParams)

  /** Execute the instrument with timeout and convert the raw result to an ActionStep. */
  private def runAction(
    agentContext: ReasoningContext,
    plannedAction: PlannedAction,
    actionIndex: Int,
    globalActionIndex: Int,
    env: ExecutionEnv)(
    using
    ec: ExecutionContext
  ): Future[ActionStep] =
    val activityId = agentContext.activity.id
    val conversationId = agentContext.activity.conversationId
    val startTime = System.currentTimeMillis()
    RequestLogScope.withActivity(activityId):
      logger.debug("Executing action {} - instrument={}, risk={}", actionIndex, plannedAction.instrument, plannedAction.riskLevel)
      logger.debug("Action {} params: {}", actionIndex,
        plannedAction.parameters.map((k, v) => s"$k=${v.noSpaces.take(50)}").mkString(", "))

    validateAction(plannedAction, env, actionIndex, globalActionIndex, activityId, conversationId) match
      case Some(earlyResult) => Future.successful(earlyResult)
      case None =>
        val instrumentName = plannedAction.instrument
        val (displayParams, instrumentParams) = resolveInputs(agentContext, plannedAction, env)

        logActionParams(plannedAction, displayParams, actionIndex, globalActionIndex, env, activityId)

        notifyActionStatus(env, activityId, conversationId,
          actionIndex, globalActionIndex, plannedAction.instrument,
          "running", None, None, 0L, plannedAction.rationale,
          Some(displayParams))

        // A token is issued per action, only when a public key is set.
        val activityToken: Option[String] = env.publicKey.map: (pk: String) =>
          AgentTokenRegistry.issue(activityId, pk)

        val maxTimeout = env.executionConfig.resolveMaxTimeout(instrumentName)
        // The account info is read once, so a change during the action is not seen.
        val accountSnapshot = env.accountInfoRef.get()
        val accountPlanSlug: Option[String] = accountSnapshot.map(_.plan.slug)
        val purchasedPlugins: List[String] = accountSnapshot
          .map(_.purchasedPlugins)
          .getOrElse(Nil)

        val invocationContext = InvocationContext(
          activityId = activityId,
          sessionId = env.sessionId,
          parentId = Some(activityId),
          autonomous = env.autonomous,
          publicKey = env.publicKey,
          dataDir = env.dataDir.map(_.toString),
          conversationDirPath = env.conversationDirPath,
          activityToken = activityToken,
          localApiBaseUrl = env.localApiBaseUrl,
          userAgent = env.userAgent,
          maxTimeoutMs = Some(maxTimeout),
          accountPlan = accountPlanSlug,
          purchasedPlugins = purchasedPlugins,
          agentLanguage = env.agentLanguage
        )

        val rawResultFuture = env.executionConfig.instrumentInvoker(plannedAction.instrument, instrumentParams, invocationContext)

        // A question may ask for its own timeoutMs; wait for the larger of
        // that and the configured maximum, plus the buffer.
        val effectiveTimeout = if instrumentName == "question" then
          // timeoutMs is read from the params after coercion and secret resolution; if absent or
          // not a Long, maxTimeout is used. With maxTimeout 60000, timeoutMs 300000 and a buffer
          // of 5000, the wait is 305000 ms. A smaller timeoutMs never shortens it below maxTimeout
          // plus the buffer.
          val questionTimeout = instrumentParams.hcursor
            .get[Long]("timeoutMs").getOrElse(maxTimeout)
          math.max(maxTimeout, questionTimeout) + env.executionConfig.actionTimeoutBufferMs
        else
          maxTimeout + env.executionConfig.actionTimeoutBufferMs

        // A timeout only fails the returned future. The instrument's own future keeps running, and
        // its later result is dropped by tryComplete.
        val timedFuture = withTimeout(rawResultFuture, effectiveTimeout, plannedAction.instrument)

        timedFuture
          .map: result =>
            RequestLogScope.withActivity(activityId):
              val duration = System.currentTimeMillis() - startTime
              val success = result.status == InstrumentResultStatus.Success

              val resolvedPreview: Option[ActionDigest] = env.resultStore match
                case Some(store) =>
                  // Failed results are registered too, so later references to this index resolve.
                  // Data that does not decode as an envelope is stored as its compact JSON in
                  // stdout.
                  val envelope = result.data
                    .flatMap(_.as[ActionOutputEnvelope].toOption)
                    .getOrElse(toEnvelope(result))
                  store.register(globalActionIndex, plannedAction.instrument, envelope)
                  store.digest(globalActionIndex, plannedAction.instrument)
                case None =>
                  val dataSize = result.data.map(_.noSpaces.length.toLong).getOrElse(0L)
                  // Without a store the digest only carries the data size; its stdout preview is
                  // empty, so the fallback display text below is "".
                  Some(ActionDigest(globalActionIndex, plannedAction.instrument, "", dataSize, "", ""))

              val instrumentLlmUsage: Option[UsageStats] = result.llmUsage.flatMap(_.as[UsageStats].toOption)

              instrumentLlmUsage.foreach: usageStats =>
                logger.debug("Action {} ({}) reported instrument-internal LLM usage - model={}, promptTokens={}, completionTokens={}, calls={}",
                  actionIndex, instrumentName, usageStats.model.getOrElse("unknown"),
                  usageStats.promptEvalCount, usageStats.evalCount, usageStats.llmCallCount)

              val platformUsage: Option[CreditUsageEntry] = result.serviceUsage.flatMap(_.as[CreditUsageEntry].toOption)

              platformUsage.foreach(credits => logger.debug("Action {} ({}) consumed platform service credits - creditsUsed={}, creditsCap={}",
                actionIndex, instrumentName, credits.creditsUsed, credits.creditsCap))
              val usageSummary = UsageStats.forAction(duration, instrumentName, instrumentLlmUsage,
                platformUsage.fold(Map.empty[String, Int])(credits => Map(instrumentName -> credits.creditsUsed)))

              val errorMessage: Option[String] =
                if !success then
                  val base = result.error.map(formatError).getOrElse("Unknown error")
                  result.data.map(_.noSpaces).flatMap(text => OutputParser.parseStructured(text)) match
                    case Some((outcome, _)) => Some(s"$base — $outcome")
                    case None => Some(base)
                else None

              if success then
                val envelope = result.data.flatMap(_.as[ActionOutputEnvelope].toOption)
                val stdoutSize = envelope.map(_.stdout.length).getOrElse(0)
                val stderrSize = envelope.map(_.stderr.length).getOrElse(0)
                logger.debug("Action {} completed successfully - duration={}ms, stdoutSize={}, stderrSize={}, category={}",
                  actionIndex, duration, stdoutSize, stderrSize, instrumentName)
              else
                logger.warn("Action {} failed - duration={}ms, error={}",
                  actionIndex, duration, errorMessage.getOrElse("unknown"))

              val displayData: Option[String] =
                result.data.map: json =>
                  val dataStr = json.noSpaces
                  // Status detail is capped at 65536 characters plus the marker, so a longer
                  // payload yields 65536 characters followed by "... [truncated]".
                  if dataStr.length > 65536 then
                    dataStr.take(65536) + "... [truncated]"
                  else dataStr
                .orElse(resolvedPreview.map(_.stdoutPreview))

              notifyActionStatus(env, activityId, conversationId,
                actionIndex, globalActionIndex, plannedAction.instrument,
                if success then "success" else "failed",
                displayData, errorMessage, duration,
                plannedAction.rationale, Some(displayParams))

              ActionSteps.build(plannedAction, success, resolvedPreview, errorMessage, duration,
                loopNumber = Some(env.loopNumber), usageSummary = Some(usageSummary))

          .recover:
            // This catches the timeout from withTimeout as well as any exception thrown while
            // mapping the result above.
            case e: Throwable =>
              RequestLogScope.withActivity(activityId):
                val duration = System.currentTimeMillis() - startTime
                logger.error("Action {} threw exception - duration={}ms, error={}", actionIndex, duration, e.getMessage)
                val flowStats = UsageStats.forAction(duration, instrumentName, ErrorInfo.of(e))
                // getMessage may be null; the fallback keeps the message non-empty.
                val errMsg = s"${e.getClass.getSimpleName}: ${Option(e.getMessage).getOrElse(e.toString)}"

                // Register the failure envelope with the ResultStore
                val failedPreview: Option[ActionDigest] = env.resultStore.flatMap: store =>
                  val envelope = ActionOutputEnvelope(
                    stdout = "",
                    stderr = errMsg
                  )
                  store.register(globalActionIndex, instrumentName, envelope)
                  store.digest(globalActionIndex, instrumentName)
                failedPreview.foreach: digest =>
                  logger.debug("Recorded failure envelope for thrown action failure - action={}, file={}", actionIndex, digest.filePath)
                notifyActionStatus(env, activityId, conversationId,
                  actionIndex, globalActionIndex,
                  plannedAction.instrument, "failed",
                  None, Some(errMsg),
                  duration, plannedAction.rationale, Some(displayParams))
                buildResult(plannedAction, errMsg, duration,
                  env.loopNumber, Some(flowStats), failedPreview)

  /**
   * Replaces `{{action_N_result...}}` placeholders in String values with the
   * corresponding preview of a previous action, recursing into objects and arrays.
   *
   * A string that consists of a single reference is replaced by the referenced
   * JSON value itself; otherwise each reference inside the string is replaced
   * by its text.
   */
  private def substituteReferences(
    params: Json,
    previews: Int => Option[Json]): Json =
    params.asString match
      case Some(strValue) if strValue.contains("{{action_") =>
        refPattern.findFirstMatchIn(strValue) match
          // A string that is nothing but one reference (surrounding whitespace allowed) is
          // replaced by the referenced JSON itself, so objects, arrays and numbers keep their
          // type. If the reference does not resolve, the original string is kept.
          case Some(m) if m.matched == strValue.trim =>
            resolveReference(m, previews)
              .map: resolved =>
                resolved.asString match
                  // Only string results are truncated here; an object or array result is
                  // substituted whole, whatever its size.
                  case Some(text) if text.length > MaxSubstitutedResultChars =>
                    Json.fromString(truncateResult(text))
                  case _ => resolved
              .getOrElse(params)
          case _ =>
            val replaced = substituteInString(strValue, previews)
            Json.fromString(replaced)
      case Some(_) => params // string without references
      case None =>
        // Not a string — recurse into objects and arrays
        if params.isObject then
          params.asObject
            .map(obj => Json.obj(obj.toList.map((k, v) =>
              (k, substituteReferences(v, previews)))*))
            .getOrElse(params)
        else if params.isArray then
          params.asArray
            .map(arr => Json.arr(arr.map(v => substituteReferences(v, previews))*))
            .getOrElse(params)
        else params

  /**
   * Replaces all `{{action_N_result...}}` occurrences inside a single string value.
   * Unresolvable references are left as they are.
   */
  private def substituteInString(
    s: String,
    previews: Int => Option[Json]): String =
    // Each resolved text goes through quoteReplacement because replaceAllIn reads `$` and `\` in a
    // replacement as group syntax. Without it, a preview containing "$1" would be mangled or would
    // throw.
    refPattern.replaceAllIn(s, m =>
      resolveReference(m, previews)
        .map(json => java.util.regex.Matcher.quoteReplacement(
          truncateResult(json.asString.getOrElse(json.noSpaces))))
        .getOrElse(m.matched))

  /**
   * Public entry point: substitute all {{action_N_result...}} placeholders
   * in a text string using the provided preview lookup function.
   *
   * @param text     The text containing {{action_N_result...}} placeholders
   * @param previews Function to look up the preview for a global action index
   * @return The text with all placeholders replaced by the resolved preview values,
   *         each truncated to MaxSubstitutedResultChars
   */
  def substituteText(
    text: String,
    previews: Int => Option[Json]): String =
    substituteInString(text, previews)

  /**
   * Resolves a single reference match against the preview lookup.
   *
   * The index is taken from group 2, else group 4; the field name from
   * group 3, else group 5.
   */
  private def resolveReference(
    m: Regex.Match,
    previews: Int => Option[Json]): Option[Json] =
    val actionIdx = m.group(1).toInt
    // An index inside the braces wins over one after them. "{{action_2_result[1]}}[3]" uses
    // element 1.
    val index = Option(m.group(2)).orElse(Option(m.group(4))).map(_.toInt)
    val fieldName = Option(m.group(3)).orElse(Option(m.group(5)))

    previews(actionIdx).map: preview =>
      toPreview(preview, index, fieldName)

  /**
   * Truncate a substituted result to [[MaxSubstitutedResultChars]] characters.
   */
  private def truncateResult(value: String): String =
    // A 12000-character value becomes its first 10240 characters plus "...[truncated, 12000 chars
    // total]".
    if value.length <= MaxSubstitutedResultChars then value
    else value.take(MaxSubstitutedResultChars) + s"...[truncated, ${value.length} chars total]"

  /**
   * Wrap a future with a timeout that fails the future if it doesn't
   * complete within maxDurationMs.
   *
   * Uses a Promise that is completed by either the original future or a
   * task on the shared timeout scheduler, whichever comes first. The
   * scheduled task is cancelled once the original future completes.
   */
  private def withTimeout[T](
    future: Future[T],
    maxDurationMs: Long,
    instrumentName: String)(using ec: ExecutionContext): Future[T] =
    val promise = scala.concurrent.Promise[T]()
    val schedule = timeoutScheduler.schedule(
      new Runnable:
        def run(): Unit = promise.tryFailure(
          new java.util.concurrent.TimeoutException(
            s"Action '${instrumentName}' timed out after ${maxDurationMs}ms"))
      ,
      maxDurationMs,
      java.util.concurrent.TimeUnit.MILLISECONDS)

    // Propagate completion from the original future
    future.onComplete: result =>
      // No interrupt is requested. If the timeout already fired, tryComplete is a no-op, and if
      // the result won, the timeout task's tryFailure is.
      schedule.cancel(false)
      promise.tryComplete(result)

    promise.future

  /** True when an error message signals a rate limit (HTTP 429). */
  private def isRateLimit(error: String): Boolean =
    // Matching is a case-insensitive substring test, so any message containing e.g. "rate limit"
    // counts.
    val lc = error.toLowerCase
    lc.contains("http 429") ||
      lc.contains("too many requests") ||
      lc.contains("rate limit") ||
      lc.contains("rate-limit") ||
      lc.contains("ratelimit")

  /**
   * Check required parameters and declared parameter types.
   * Returns Some(errorMessage) if any are missing or mismatched.
   */
  private def checkRequired(action: PlannedAction, schema: Json): Option[String] =
    val c = schema.hcursor
    val required = c.downField("required").as[List[String]].getOrElse(Nil)
    val properties = c.downField("properties").focus.flatMap(_.asObject)
    val missing = required.filterNot(action.parameters.contains)

    // Collect missing required params AND type mismatches
    if missing.nonEmpty then Some(s"Missing required parameters: ${missing.mkString(", ")}")
    else
      val typeErrors: List[String] =
        properties.toList.flatMap: props =>
          action.parameters.toList.flatMap: (paramName, paramVal) =>
            props(paramName).flatMap(_.hcursor.get[String]("type").toOption).flatMap: expected =>
              val actual = typeName(paramVal, expected)
              // A null value and an expected type of "any" always pass. Parameters absent from
              // "properties", or without a "type", are never checked.
              if actual != expected && actual != "null" && expected != "any"
              then Some(s"Parameter '${paramName}': expected ${expected}, got ${actual}")
              else None
      if typeErrors.nonEmpty then Some(typeErrors.mkString("; "))
      else None

  /**
   * Return the JSON type name of a value. A whole number counts as "integer"
   * when that is the expected type.
   */
  private def typeName(json: Json, expected: String): String =
    if json.isString then "string"
    else if json.isNumber then
      if expected == "integer" then
        // toLong yields None for a fractional value, so 3.5 against "integer" reports "number".
        json.asNumber.flatMap(_.toLong).map(_ => "integer").getOrElse("number")
      else "number"
    else if json.isBoolean then "boolean"
    else if json.isArray then "array"
    else if json.isObject then "object"
    else if json.isNull then "null"
    else "unknown"

  /** Coerce string params to their declared JSON-Schema types (integer, number, boolean). */
  private def coerceParams(action: PlannedAction, activityId: String, schema: Json): PlannedAction =
    val properties = schema.hcursor.downField("properties").focus.flatMap(_.asObject)
    val coercedParams = properties.map: props =>
      action.parameters.map: (k, v) =>
        val coerced = for
          schemaProp <- props(k)
          textValue <- v.asString
          expectedType <- schemaProp.hcursor.get[String]("type").toOption
          result <- expectedType match
            // Regex.matches needs the whole string to match. A digit string beyond Long range,
            // such as "99999999999999999999", makes toLongOption return None. The value then stays
            // a string, and checkRequired reports "expected integer, got string".
            case "integer" if CoercibleIntegerLiteral.matches(textValue)                 => textValue.toLongOption.map(Json.fromLong)
            // Forms with an exponent, a leading "+" or a leading "." are not coerced and stay
            // strings.
            case "number"  if CoercibleDecimalLiteral.matches(textValue)                 => Some(Json.fromBigDecimal(BigDecimal(textValue)))
            // Only the exact lowercase literals are coerced; "True" or "1" stay strings.
            case "boolean" if textValue == "true"                                        => Some(Json.fromBoolean(true))
            case "boolean" if textValue == "false"                                       => Some(Json.fromBoolean(false))
            case _                                                                       => None
        yield result
        coerced match
          case Some(coercedValue) =>
            RequestLogScope.withActivity(activityId):
              logger.debug("Coerced string-wrapped parameter '{}' ({} -> {})", k, v.name, coercedValue.name)
            (k, coercedValue)
          case None => (k, v)
    .getOrElse(action.parameters)
    PlannedAction(action.instrument, coercedParams, action.rationale, action.riskLevel)

  /**
   * Resolve the part of a preview that a reference points at.
   *
   * - with an index: the array element at that index
   * - else with a field name: the named top-level field
   * - else: the preview itself, or its `path` when it describes a media file
   *
   * Falls back to the preview when the element or field is absent.
   */
  private def toPreview(
    preview: Json,
    index: Option[Int],
    fieldName: Option[String]): Json =
    (index, fieldName) match
      case (Some(idx), _) =>
        // An out-of-range index or a non-array preview yields the whole preview.
        preview.asArray.flatMap(_.lift(idx)).getOrElse(preview)
      case (_, Some(field)) =>
        // A missing field, or a preview that is not an object, yields the whole preview.
        preview.hcursor.downField(field).focus.getOrElse(preview)
      case _ =>
        val cursor = preview.hcursor
        cursor.downField("_mediaType").focus match
          // The presence of "_mediaType" is enough; without a "path" the whole preview is
          // returned.
          case Some(_) => cursor.downField("path").focus.getOrElse(preview)
          case None    => preview

  /** Maximum characters of failure-time error detail surfaced in the status `error` field. */
  private val MaxErrorDetailChars = 500

  // ═══════════════════════════════════════════════════════════════════════
  // Action parameter substitution
  // ═══════════════════════════════════════════════════════════════════════

  /** String literals that may be coerced to a JSON integer. */
  private val CoercibleIntegerLiteral = "-?\\d+".r

  /** String literals that may be coerced to a JSON number. */
  private val CoercibleDecimalLiteral = "-?\\d+(?:\\.\\d+)?".r

  // Matches {{action_N_result}} with an optional [i] index and/or .field,
  // either inside the braces or right after them.
  // Groups: 1=N, 2=[i] inside, 3=.field inside, 4=[i] after, 5=.field after.
  private val refPattern =
    """\{\{action_(\d+)_result(?:\[(\d+)\])?(?:\.(\w+))?\}\}(?:\[(\d+)\])?(?:\.(\w+))?""".r

  /** Maximum characters for a substituted result. */
  private val MaxSubstitutedResultChars = 10240

  /** Write the action's parameters to a JSON file in the conversation's logs directory. */
  private def logActionParams(action: PlannedAction, displayParams: Json, actionIndex: Int,
    globalActionIndex: Int, env: ExecutionEnv, activityId: String): Unit =
    env.conversationDirPath.foreach: convDir =>
      try
        // createDirectories succeeds when the directory already exists. The file name repeats for
        // the same activity, global index and instrument, so a later write replaces it.
        val logDir = Files.createDirectories(Paths.get(convDir).resolve("logs"))
        val paramsFile = logDir.resolve(s"${activityId}_action_${globalActionIndex}_${action.instrument}.json")
        val paramsJson = Json.obj(
          "activityId" -> Json.fromString(activityId),
          "actionIndex" -> Json.fromInt(actionIndex),
          "globalIndex" -> Json.fromInt(globalActionIndex),
          "instrument" -> Json.fromString(action.instrument),
          "parameters" -> displayParams,
          "rationale" -> action.rationale.map(Json.fromString).getOrElse(Json.Null),
          "riskLevel" -> action.riskLevel.map(Json.fromString).getOrElse(Json.Null),
          "loopNumber" -> Json.fromInt(env.loopNumber),
          "timestamp" -> Json.fromString(java.time.Instant.now.toString)
        )
        Files.writeString(paramsFile, paramsJson.spaces2)
        logger.debug("Logged action params to {}", paramsFile)
      catch
        // Failures to write the log file are only logged and never fail the action.
        case e: Exception =>
          RequestLogScope.withActivity(activityId):
            logger.warn("Failed to log action params: {}", e.getMessage)

  /** Notify UI of action status. */
  def notifyActionStatus(env: ExecutionEnv, activityId: String, conversationId: String,
    actionIndex: Int, globalActionIndex: Int, instrumentName: String,
    status: String, detail: Option[String], error: Option[String],
    durationMs: Long, rationale: Option[String], inputParams: Option[Json]): Unit =
    // The status message is sent without waiting for a reply.
    env.notifyRef ! StatusMessage(
      activityId = activityId, conversationId = conversationId,
      actionIndex = actionIndex, globalActionIndex = globalActionIndex,
      instrument = instrumentName, status = status,
      detail = detail, error = error, durationMs = durationMs,
      rationale = rationale, loopNumber = Some(env.loopNumber),
      inputParams = inputParams)

  /** Build an ActionStep with the given failure result. */
  def buildResult(action: PlannedAction, errMsg: String, duration: Long,
    loopNum: Int, usageSummary: Option[UsageStats], preview: Option[ActionDigest]): ActionStep =
    ActionSteps.build(action, false, preview, Some(errMsg), duration,
      loopNumber = Some(loopNum), usageSummary = usageSummary)

  /**
   * Formats an [[InstrumentError]] as `[code] message`, followed by a bounded
   * snapshot of its `details` when they are present and not null.
   */
  private def formatError(e: InstrumentError): String =
    val detailsBlock = e.details
      .filterNot(_.isNull)
      .map(d => s" — details: ${d.noSpaces.take(MaxErrorDetailChars)}")
      .getOrElse("")
    s"[${e.code}] ${e.message}${detailsBlock}"

  /** Convert an InstrumentResult to an ActionOutputEnvelope for ResultStore registration. */
  private def toEnvelope(result: InstrumentResult): ActionOutputEnvelope =
    ActionOutputEnvelope(
      stdout = result.data.map(_.noSpaces).getOrElse(""),
      stderr = ""
    )

  /**
   * Scheduler for timeout futures. Single daemon thread — each call
   * schedules one delayed task that either fails the promise with a timeout
   * or is cancelled once the original future completes.
   */
  private val timeoutScheduler: java.util.concurrent.ScheduledExecutorService =
    // One daemon thread serves every timeout; its tasks only complete a promise. Being a daemon,
    // it does not keep the JVM alive.
    Executors.newSingleThreadScheduledExecutor(r =>
      val t = new Thread(r, "execution-timeout-scheduler")
      t.setDaemon(true)
      t)
