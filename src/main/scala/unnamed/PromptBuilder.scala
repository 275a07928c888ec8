package unnamed

import java.time.{Instant, ZoneId}
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

import io.circe.Json

import scala.collection.mutable.StringBuilder
import hefty.core.cognition
import hefty.core.instrument.ActionOutputEnvelope

/**
 * Renders a bounded prompt per call from a `ReasoningContext` and the
 * step history, including how that history is digested into the prompt.
 */
object PromptBuilder {

  // ── Truncation policy ──────────────────────────────────────────────────────
  // Per-call output inclusion can inflate a recorded loop far past the model's
  // context window. Outputs are included IN FULL by default; only unusually
  // large ones get truncation.

  private val MaxFullInclusionChars    = 32768 // per-call cap; above this, truncate
  private val FullInclusionContextShare = 8    // per-call full-inclusion budget = contextTokenLimit / FullInclusionContextShare
  private val MaxTotalInlineChars      = 200000  // ceiling on inline output across the whole replayed history
  private val CharsPerContextToken     = 4     // ~4 chars/token
  private val PointerChunkBytes        = 131072 // bytes the agent requests per file_assist read

  // ── Thinking-block budgets (per loop, keyed by recency from the latest) ────
  // A thinking block (the model's own plan) is kept, but bounded.
  private val ThinkingBudgetsByRecency: List[Int] = List(4000, 2000, 1000)

  // Head share when an over-budget output must be truncated (head + marker + tail).
  private val TruncationHeadShare = 0.65

  def formatInstruments(instruments: List[cognition.InstrumentInfo],
      locale: Option[String]): String =
    // Groups are ordered by category, and each group keeps the input order. The category itself is
    // not printed.
    instruments.groupBy(_.category).toList.sortBy(_._1).map { case (_, instrs) =>
      instrs.map(formatInstrument(locale, _)).mkString("\n")
    }.mkString("\n")

  private def formatInstrument(locale: Option[String], i: cognition.InstrumentInfo): String = {
    // Localized parameter descriptions apply only when a locale is given and has an entry.
    // Otherwise binding uses an empty map.
    val descriptions = locale.flatMap(l => i.localizedParamDescriptions.get(l))
    val paramsSummary = i.inputSchema
      .flatMap(ParamBinder.bind(_, descriptions.getOrElse(Map.empty)))
      .map(b => s" | params: $b")
      .getOrElse("")
    s"  - ${i.name}: ${i.description}$paramsSummary"
  }

  def formatSecrets(secrets: List[SecretRef]): Option[String] =
    // This returns None rather than an empty string, so callers can omit the secrets section
    // entirely.
    if secrets.isEmpty then None
    else Some(secrets.map(c => s"`{{secret:${c.key}}}`${c.description.map(d => s" — $d").getOrElse("")}").mkString(", "))

  private def renderSkills(cs: ReasoningContext): String =
    cs.activity.enrichment
      .map(_.matchedSkills)
      .filter(_.nonEmpty)
      .map { matchedSkills =>
        val skillLines = matchedSkills.map { skill =>
          val when = if skill.triggerConditions.nonEmpty then s" [when: ${skill.triggerConditions.mkString(", ")}]" else ""
          val uses = if skill.requiredInstruments.nonEmpty then s" [uses: ${skill.requiredInstruments.mkString(", ")}]" else ""
          s"- ${skill.name}${if skill.pinned then " (pinned by user)" else ""}: ${skill.guidance}$when$uses"
        }
        s"\n**Skills (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n${skillLines.mkString("\n")}\n" +
        s"**End of Skills**\n"
      }
      .getOrElse("")

  private def renderAntipatterns(cs: ReasoningContext): String =
    cs.activity.enrichment
      .map(_.matchedAntipatterns)
      .filter(_.nonEmpty)
      .map { matchedAntipatterns =>
        val lines = matchedAntipatterns.map { antipattern =>
          val sev = s"[${antipattern.severity}]"
          val indicators = if antipattern.indicators.nonEmpty then s" Signs: ${antipattern.indicators.take(3).mkString("; ")}" else ""
          val consequence = if antipattern.consequence.nonEmpty then s" Risk: ${antipattern.consequence}" else ""
          s"- $sev ${antipattern.name}${if antipattern.pinned then " (pinned by user)" else ""}: ${antipattern.mitigation}$indicators$consequence"
        }
        s"\n**Avoid (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n${lines.mkString("\n")}\n" +
        s"**End of Avoid**\n"
      }
      .getOrElse("")

  private def renderEntities(cs: ReasoningContext): String =
    // entityReferences take precedence. referencedEntities appear only when there are no
    // references, and as a bare name list.
    cs.activity.enrichment.getOrElse(Enrichment.empty) match
      case ec if ec.entityReferences.nonEmpty =>
        val entityLines = ec.entityReferences.map { entity =>
          val stmts = if entity.statements.nonEmpty then s" — ${entity.statements.take(2).mkString("; ")}" else ""
          val pin = if entity.pinned then " (pinned by user)" else ""
          val docs = entity.documents.map { doc =>
            val size = f"${doc.sizeBytes / 1024.0}%.1fKB"
            s"\n  📎 \"${doc.title}\" (id: ${doc.documentId}) via ${doc.instrument} ($size) — ${doc.summary.take(80)}"
          }.mkString
          val hint = if entity.documents.nonEmpty then
            // The recall hint names only the first document's id, even when an entity has several.
            s"\n  → Use `knowledge` with `command: \"recall\"` and `documentId: \"${entity.documents.head.documentId}\"` to access full content."
          else
            s"\n  → Use `knowledge` with `command: \"recall\"` and `query: \"${entity.name}\"` to search for related data."

          s"- **${entity.name}** (${entity.entityType})$pin$stmts$docs$hint"
        }
        s"\n**Suggested Entities (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n" +
        s"${entityLines.mkString("\n")}\n" +
        s"**End of Suggested Entities**\n"
      case ec if ec.referencedEntities.nonEmpty =>
        s"\n**Known Entities**: ${ec.referencedEntities.mkString(", ")}"
      case _ => ""

  private def renderDetectedLanguage(t: Map[String, String], cs: ReasoningContext): String =
    // A configured agent language suppresses this note, since the response-language directive
    // already fixes the language.
    if cs.agentLanguage.isDefined then ""
    else cs.activity.enrichment
      .flatMap(_.detectedLanguage)
      .filter(_ != "en") // no note for English
      .map(lang => PromptTemplates.render(PromptTemplates.text(t, "detectedLanguageNote"), Map("language" -> lang)))
      .getOrElse("")

  private def renderDetectedEntities(cs: ReasoningContext): String =
    cs.activity.enrichment
      .map(_.detectedEntities)
      .filter(_.nonEmpty)
      .map { detectedEntities =>
        val entityLines = detectedEntities.take(10).map { entity =>
          // Text is capped at 80 chars in total, 77 plus the ellipsis. At most 10 entities are
          // listed.
          val text = if entity.text.length > 80 then entity.text.take(77) + "..." else entity.text
          s"- $text [${entity.entityType}] (confidence: ${entity.confidence})"
        }
        s"\n**Detected Entities** (named entities found in the user's message):\n${entityLines.mkString("\n")}\n" +
        s"**End of Detected Entities**\n"
      }
      .getOrElse("")

  private def renderUserCues(cs: ReasoningContext): String =
    if cs.pendingCues.nonEmpty then
      s"\n**User Cues** (IMPORTANT - incorporate these into your next steps):\n" +
      s"${cs.pendingCues.map(w => s"- $w").mkString("\n")}\n" +
      s"**End of User Cues**\n"
    else ""

  /**
   * Total-inline budget for prior-loop history. Derived from the model's
   * context window: history can use at most half of `contextTokenLimit`,
   * expressed in characters, hard-capped at `MaxTotalInlineChars`. So an
   * 8k-window model recalls noticeably less than a 100k-window model, and no
   * model ever exceeds the hard ceiling.
   */
  private def inlineBudget(contextTokenLimit: Int): Int =
    // Example: a limit of 8000 tokens gives 8000 * 4 / 2 = 16000 chars. A limit of 128000 tokens
    // gives 256000, which is capped to 200000. The outer max keeps the budget at least 1 for a
    // zero or negative limit.
    math.max(1, math.min(MaxTotalInlineChars, contextTokenLimit * CharsPerContextToken / 2))

  /** Truncation view for outputs too large to include in full (head + marker). */
  private def truncatedOutput(out: String, budget: Int): String =
    s"   Output:\n```\n${out.take(budget)}\n[showing $budget of ${out.length} chars]\n```\n"

  /**
   * Pointer for an output too large to include in the message list: a
   * nudge toward the plain-text output file, which the `file_assist`
   * tool reads in bounded chunks (`offset`/`maxBytes`).
   */
  private def appendPointerOutput(sb: StringBuilder, txtPath: String, out: String): Unit =
    // The byte count can exceed the char count for non-ASCII text, and the chunked reads advance
    // by bytes.
    val outSizeBytes = out.getBytes(java.nio.charset.StandardCharsets.UTF_8).length
    sb.append(s"""   Output: ${out.length} chars (${outSizeBytes} bytes) — too large to include in full.
         |   Plain-text output file: `$txtPath`
         |   Read it in chunks with file_assist, e.g.:
         |   {"instrument":"file_assist","parameters":{"command":"read","path":"$txtPath","offset":0,"maxBytes":$PointerChunkBytes}}
         |   Read sequentially: advance `offset` by `maxBytes` after each truncated read; stop once a read returns fewer bytes than requested.
         |""".stripMargin)

  // ── Attachments ────────────────────────────────────────────────────────────

  private def renderAttachments(cs: ReasoningContext): String =
    val attachments = cs.activity.input.attachments
    if attachments.isEmpty then ""
    else
      val lines = attachments.map { h =>
        val mediaDesc = if MediaTypes.isImage(h.mediaType) then "image"
                        else if MediaTypes.isText(h.mediaType) then "text file"
                        else "file"
        // A size of zero or less is omitted rather than shown as empty.
        val size = if h.sizeBytes > 0 then s" (${FileSizes.human(h.sizeBytes)})" else ""
        // The URL and the source path go on separate lines.
        val urlPart  = h.url.map(u => s"\n    URL: `$u`").getOrElse("")
        val pathPart = h.sourcePath.map(p => s"\n    Path: `$p`").getOrElse("")
        s"- **${h.fileName}** [$mediaDesc, ${h.mediaType}]$size$urlPart$pathPart"
      }
      val imageNote =
        if attachments.exists(h => MediaTypes.isImage(h.mediaType)) then
          "\nImage content is included in the message — you can see and analyze it directly."
        else ""
      // Tell the model which value to use in which context: URLs for responses
      // (links), paths for the file_assist instrument. Omitted when neither exists.
      val hasUrl  = attachments.exists(_.url.isDefined)
      val hasPath = attachments.exists(_.sourcePath.isDefined)
      val urlPathNote =
        if hasUrl && hasPath then "\nUse URL values when linking files in your response. Use Path values only with instruments like `file_assist`."
        else if hasUrl then "\nUse URL values when linking files in your response."
        else if hasPath then "\nUse Path values only with instruments like `file_assist`."
        else ""
      s"\n**Attached Files**:\n${lines.mkString("\n")}$imageNote$urlPathNote"

  // ── Prompt assembly ────────────────────────────────────────────────────────

  /**
   * Build a bounded prompt from the assembled reasoning context and the
   * execution-step history.
   *
   *   - Empty `steps` → first call: a single body from the first-call
   *     template, with no history messages.
   *   - Non-empty `steps` → re-invocation: the user request message, then one
   *     aggregated assistant message per loop (the most recent
   *     `ThinkingBudgetsByRecency.size` loops carry a thinking budget, older
   *     loops are actions-only), then the reflection body.
   */
  def buildPrompt(settings: PromptSettings, cs: ReasoningContext, steps: List[ActionStep], now: () => Instant = () => Instant.now()): PromptBuild =
    val templates = PromptTemplates.currentCatalog
    // Without a configured agent language, the i18n default language bundle is used.
    val t  = templates.bundle(cs.agentLanguage.getOrElse(templates.i18nConfig.defaultLanguage), "reasoning")

    if steps.isEmpty then
      val firstCallTpl = PromptTemplates.text(t, "firstCallPrompt")
      val body = PromptTemplates.render(firstCallTpl, Map(
        "requestLine" -> renderRequest(t, cs),
        "contextNotes" -> renderContextBlock(t, cs, now),
        "responseLanguageDirective" -> renderResponseLanguage(t, cs, isFirstCall = true)))
      // The first call sends no separate user message; the request is embedded in the body.
      ChatPrompt.build(None, List.empty, body)
    else
      val requestLine = PromptTemplates.render(PromptTemplates.text(t, "requestPrefix"),
        Map("requestLine" -> renderRequest(t, cs)))
      val user = Some(MessageBuilder.message("user", requestLine, MessageBuilder.none))

      // Steps without a loop number merge into loop 0. Loops are ordered ascending, and steps
      // within a loop keep their order from `steps`.
      val loops = steps.groupBy(_.loopNumber.getOrElse(0)).toList.sortBy(_._1)

      // -1 marks a step with no digest. Such a step is neither resolved nor given a ref label.
      def resultIndex(h: ActionStep) = h.digest.map(_.resultIndex).getOrElse(-1)

      // Resolve every success output and failure body once up-front — both the
      // per-loop and total-inline budget paths need the actual sizes to decide
      // whether to include each output in full or fall back to the pointer view
      // (success) / head+tail view (failure).
      val successes: Map[ActionStep, String] = steps.flatMap { h =>
        val idx = resultIndex(h)
        if h.success && idx >= 0 then
          cs.resultResolver(idx).flatMap { json =>
            io.circe.parser.parse(json).toOption.flatMap(_.as[ActionOutputEnvelope].toOption) match
              // A result that decodes as an envelope contributes only its stdout, and an empty
              // stdout drops the output entirely. Any other JSON falls back to OutputParser.
              case Some(env) => if env.stdout.isEmpty then None else Some(h -> env.stdout)
              case None      => Some(h -> OutputParser.parse(json))
          }
        else None
      }.toMap

      val failures: Map[ActionStep, String] = steps.flatMap { h =>
        val idx = resultIndex(h)
        if !h.success && idx >= 0 then
          // Only the body is kept from parseLoose; the first element of the pair is dropped.
          cs.resultResolver(idx).flatMap(OutputParser.parseLoose).map { case (_, body) => h -> body }
        else None
      }.toMap

      // Total-inline budget: when the inlineable outputs in full exceed the
      // cap (derived from the model's context window), the per-output budget
      // is split across them, which bounds the replayed history to a fraction
      // of the model's context window.
      val budget = inlineBudget(settings.contextTokenLimit)
      // A success output is inlined IN FULL only if it is both under the per-call
      // cap and under the context budget; larger ones go to the pointer view.
      val fullInclusionCap    = math.max(1, math.min(MaxFullInclusionChars, settings.contextTokenLimit / FullInclusionContextShare))
      // Only outputs at or under the cap count toward the total, because larger ones never inline
      // in full. Lengths are widened to Long so that summing many outputs cannot overflow Int.
      val inlinableLengths    = (successes.values ++ failures.values).filter(_.length <= fullInclusionCap).map(_.length.toLong).toList
      val totalInlinableChars = inlinableLengths.sum
      // perLoop never exceeds fullInclusionCap. When the inlinable total fits the budget, every
      // output gets the full cap. Otherwise the sum exceeds the budget while each output is at
      // most the cap, so budget / n is below the cap. Example: budget 16000, cap 1000 and 20
      // outputs of 900 chars give a total of 18000, so perLoop = 800.
      val perLoop = if totalInlinableChars <= budget then fullInclusionCap
                    else math.max(1, budget / math.max(1, inlinableLengths.size))

      // Each loop's thinking budget is assigned by recency, counting back
      // from the most recent loop.
      val rendered: List[ChatMessage] = loops.zipWithIndex.map { case ((loop, hList), recencyFromFirst) =>
        val recencyFromLast = loops.size - 1 - recencyFromFirst
        // lift yields None past the third most recent loop, so older loops never show thinking.
        // With 5 loops, the newest three get 4000, 2000 and 1000 chars.
        val thinkingBudget = ThinkingBudgetsByRecency.lift(recencyFromLast)
        val recap = cs.loopRecaps.find(_.loopNumber == loop)
        val sb = new StringBuilder
        sb.append(s"**Loop $loop**\n")
        recap.map(_.summary.trim).filter(_.nonEmpty).foreach { s =>
          sb.append(s"Reasoning: $s\n")
        }
        recap.flatMap(_.thinking).filter(_.nonEmpty).foreach { t =>
          thinkingBudget.foreach { budget =>
            val slice =
              // The tail is kept, not the head, so the latest part of the plan survives the cut.
              if t.length <= budget then t
              else s"[... ${t.length - budget} earlier chars omitted ...]\n${t.takeRight(budget)}"
            sb.append(s"Thinking:\n$slice\n")
          }
        }
        hList.zipWithIndex.foreach { case (h, i) =>
          val status = if h.success then "✓" else "✗"
          val paramsJson = if h.planned.parameters.isEmpty then ""
                           else " " + Json.obj(h.planned.parameters.toSeq*).noSpaces
          val idx = resultIndex(h)
          val output = if idx >= 0 then s" [ref: action_${idx}_result]" else ""
          sb.append(s"${i + 1}. $status **${h.planned.instrument}**$paramsJson$output")

          // For failures a non-empty stderr preview wins over stdout. The `.get` calls cannot fail
          // because an empty digest returns None first.
          val previewSource =
            if h.digest.isEmpty then None
            else if !h.success && h.digest.get.stderrPreview.nonEmpty then Some(h.digest.get.stderrPreview)
            else Some(h.digest.get.stdoutPreview)
          previewSource.foreach { s => if (s.nonEmpty) sb.append(s" — $s") }
          sb.append("\n")

          if h.success then
            val output = successes.get(h)
            // A held result has a plain-text counterpart next to its `.json`
            // file; surface it so `file_assist` can read it in chunks.
            val txtPath: Option[String] =
              // A pointer is offered only when the held file ends in `.json`. Otherwise over-cap
              // outputs fall back to the truncated view.
              h.digest.filter(d => d.filePath.endsWith(".json"))
                .map(d => d.filePath.stripSuffix(".json") + PlainTextSuffix.suffix)
            output match
              // There are three tiers. An output up to perLoop is shown whole. One up to the cap
              // is cut to perLoop, with a pointer when a text file exists. One above the cap goes
              // to the pointer alone, or is cut to the cap when there is no text file.
              case Some(out) if out.length <= perLoop =>
                sb.append(s"   Output:\n```\n$out\n```\n")
              case Some(out) if out.length <= fullInclusionCap =>
                sb.append(truncatedOutput(out, perLoop))
                txtPath.foreach(appendPointerOutput(sb, _, out))
              case Some(out) =>
                txtPath match
                  case Some(path) => appendPointerOutput(sb, path, out)
                  case None       => sb.append(truncatedOutput(out, fullInclusionCap))
              case None => ()
          else
            h.error.foreach(e => sb.append(s"   Error: $e\n"))
            // The rationale is capped at 200 chars per failed step.
            h.planned.rationale.foreach(r => sb.append(s"   Intent: ${r.take(200)}\n"))
            failures.get(h).filter(_.nonEmpty).foreach { out =>
              if out.length <= perLoop then
                sb.append(s"   Output:\n```\n$out\n```\n")
              else
                // Failures have no pointer view, so an over-budget body is always shown as head
                // plus tail. Example: perLoop 1000 gives head 650 and tail 350, and a 5000-char
                // body reports 4000 omitted. The max(1, …) guards keep both parts non-empty when
                // perLoop is 1.
                val head = math.max(1, (perLoop * TruncationHeadShare).toInt)
                val tail = math.max(1, perLoop - head)
                val omitted = out.length - head - tail
                sb.append(s"   Output:\n```\n${out.take(head)}\n[... $omitted of ${out.length} chars omitted — head and tail shown ...]\n${out.takeRight(tail)}\n```\n")
            }
        }
        // One assistant message is produced per loop, and the rendered list goes between the user
        // request and the reflection body.
        MessageBuilder.message("assistant", sb.toString, MessageBuilder.none)
      }

      val successCount = steps.count(_.success)
      val failedCount = steps.size - successCount
      // Missing loop numbers count as 0 here too, matching the grouping above, so loopCount equals
      // the number of rendered loop messages.
      val loopCount = steps.map(_.loopNumber.getOrElse(0)).distinct.size
      val reflectionTpl = PromptTemplates.text(t, "reflectionPrompt")
      val reflectionBody = PromptTemplates.render(reflectionTpl, Map(
        "contextNotes"              -> renderContextBlock(t, cs, now),
        "successCount"              -> successCount.toString,
        "failedCount"               -> failedCount.toString,
        "loopCount"                 -> loopCount.toString,
        "responseLanguageDirective" -> renderResponseLanguage(t, cs, isFirstCall = false)))

      ChatPrompt.build(user, rendered, reflectionBody)

  private def renderRequest(t: Map[String, String], cs: ReasoningContext): String =
    val attachments = renderAttachments(cs)
    val rawText = cs.activity.input.rawText.getOrElse("")
    // The attachments block starts with a newline, so it lands below the raw text.
    val content = if attachments.nonEmpty then rawText + attachments else rawText
    cs.personaPreamble.filter(_.nonEmpty) match
      case Some(preamble) =>
        PromptTemplates.render(PromptTemplates.text(t, "personaDirective"),
          Map("personaPreamble" -> preamble, "requestContent" -> content))
      case None => content

  def formatInstant(when: Instant): String =
    // Output depends on the JVM's default time zone, not on the user's zone.
    val z = when.atZone(ZoneId.systemDefault())
    val dayName = z.getDayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    // LocalTime's string form drops the seconds field when it is zero, so an exact minute prints
    // as HH:mm.
    val time = z.toLocalTime.truncatedTo(ChronoUnit.SECONDS)
    s"$dayName, ${z.toLocalDate} $time (${z.getZone.getId}, UTC${z.getOffset.getId})"

  private def renderContextBlock(t: Map[String, String], cs: ReasoningContext, now: () => Instant): String =
    val knowledgeTiers = renderSkills(cs) +
      renderAntipatterns(cs) + renderEntities(cs) +
      renderDetectedLanguage(t, cs) + renderDetectedEntities(cs)
    val dateTime = PromptTemplates.render(PromptTemplates.text(t, "dateTimeNote"),
      Map("dateTime" -> formatInstant(now())))
    val workDirNote = cs.activityDirPath.map(renderWorkDir(t, cs, _)).getOrElse("")
    val channelNote = cs.conversationSource.map(channel =>
      PromptTemplates.render(PromptTemplates.text(t, "channelNote"), Map("channel" -> channel))).getOrElse("")
    // Order matters: date and time, working directory and channel come first, then the knowledge
    // sections, then the user cues last.
    dateTime + workDirNote + channelNote + knowledgeTiers + renderUserCues(cs)

  private def renderWorkDir(t: Map[String, String], cs: ReasoningContext, workDir: String): String =
    val filesUrlNote = cs.activityFilesUrl.map(url =>
      PromptTemplates.render(PromptTemplates.text(t, "filesUrlNote"),
        Map("filesUrlBase" -> url))).getOrElse("")
    PromptTemplates.render(PromptTemplates.text(t, "workingDirNote"),
      Map("activityDir" -> workDir, "filesUrlNote" -> filesUrlNote))

  private def renderResponseLanguage(t: Map[String, String], cs: ReasoningContext, isFirstCall: Boolean): String =
    cs.agentLanguage match
      case Some(lang) => PromptTemplates.render(PromptTemplates.text(t, "responseLanguageConfigured"),
        Map("language" -> lang))
      // With no configured language, the heuristic wording differs between the first call and
      // reflection calls.
      case None => PromptTemplates.text(t, if isFirstCall then "responseLanguageHeuristicFirstCall"
                                           else "responseLanguageHeuristicReflection")

}
