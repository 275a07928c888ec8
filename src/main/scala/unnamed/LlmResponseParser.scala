package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe
import io.circe.parser.{parse => parseJson}
import io.circe.Json

/**
 * Parsing helpers for model responses: `<think>` blocks, markdown code fences, lenient JSON
 * parsing and recovery of fields from truncated reflection results.
 */
object LlmResponseParser extends LazyLogging {

  /**
   * Anchored at both ends, so a fence is stripped only when it wraps the whole trimmed text. Prose
   * before or after a fence leaves the text unchanged.
   */
  private val codeFencePattern = "(?s)^```\\w*\\s*\\n?(.*?)\\n?\\s*```\\s*$".r

  private def stripCodeFence(s: String): String = {
    val trimmed = s.trim
    codeFencePattern.findFirstMatchIn(trimmed) match {
      case Some(m) => m.group(1).trim
      case None => trimmed
    }
  }

  private val ThinkOpenTag = "<think>"
  private val ThinkCloseTag = "</think>"

  /** Separates a leading `<think>…</think>` reasoning block from the remaining content. */
  def splitThinkBlock(s: String): (Option[String], String) = {
    val trimmed = s.stripLeading()
    // Returns the untrimmed input when there is no leading block, so callers see their original
    // whitespace.
    if (!trimmed.startsWith(ThinkOpenTag)) (None, s)
    else {
      val afterOpen = trimmed.substring(ThinkOpenTag.length)
      val closeIdx = afterOpen.indexOf(ThinkCloseTag)
      // An unclosed block treats everything after the tag as reasoning and leaves no content.
      if (closeIdx < 0) {
        val thought = afterOpen.trim
        (if (thought.nonEmpty) Some(thought) else None, "")
      } else {
        val thought = afterOpen.substring(0, closeIdx).trim
        val remaining = afterOpen.substring(closeIdx + ThinkCloseTag.length).trim
        (if (thought.nonEmpty) Some(thought) else None, remaining)
      }
    }
  }

  /**
   * Finds the first balanced JSON object in `s` that parses, starting at each `{` outside of
   * string literals and ignoring any brackets that appear inside string literals. Braces and
   * square brackets are counted together on one depth counter. A candidate whose text does
   * not parse is skipped and the next `{` is tried.
   */
  private def extractFirstJsonObject(s: String): Option[Json] = {
    // First pass marks each character inside a string literal, including its closing quote, so the
    // scan below ignores braces in text such as "a}b".
    val inString = new Array[Boolean](s.length)
    var quoted = false
    var escape = false
    var i = 0
    while (i < s.length) {
      val c = s.charAt(i)
      if (quoted) {
        inString(i) = true
        if (escape) escape = false
        else if (c == '\\') escape = true
        else if (c == '"') quoted = false
      } else if (c == '"') {
        quoted = true
      }
      i += 1
    }

    // The iterator is lazy, so scanning stops at the first start that parses. Each failed start
    // rescans to the end, which is quadratic on long unbalanced text.
    val starts = (0 until s.length).iterator
      .filter(idx => s.charAt(idx) == '{' && !inString(idx))
    starts.flatMap { start =>
      var depth = 0
      var end = -1
      i = start
      while (i < s.length && end < 0) {
        if (!inString(i)) {
          s.charAt(i) match {
            // One shared counter means a mismatched pair like `{ ]` also closes a candidate. That
            // text then fails to parse and is skipped.
            case '{' | '[' => depth += 1
            case '}' | ']' =>
              depth -= 1
              if (depth == 0) end = i
            case _ =>
          }
        }
        i += 1
      }
      // A start whose brackets never balance yields None rather than a partial object.
      if (end >= 0) parseJson(s.substring(start, end + 1)).toOption else None
    }.nextOption()
  }

  /**
   * Parses JSON after stripping a markdown code fence. When strict parsing fails, recovers the
   * first balanced JSON object in the text or, failing that, repairs a doubled leading `{"`
   * (e.g. `{"{"nextPlan":...`). Returns the strict parse error if nothing can be recovered.
   */
  def parseLenient(s: String): Either[circe.ParsingFailure, Json] = {
    val stripped = stripCodeFence(s)
    parseJson(stripped) match {
      case Right(json) => Right(json)
      case Left(originalError) =>
        // Embedded-object extraction runs before the doubled-brace repair. For
        // `{"{"nextPlan":{...}}`, extraction can already return the inner `{...}` alone.
        extractFirstJsonObject(stripped)
          .orElse(recoverDoubledOpenBrace(stripped))
          .map { json =>
            logger.debug("Recovered JSON object from mangled LLM response - strict parse error: {}", originalError.getMessage)
            json
          }
          .toRight(originalError)
    }
  }

  private val DuplicatedOpenTokenPrefix = "{\"{\""
  private def recoverDoubledOpenBrace(s: String): Option[Json] = {
    val trimmed = s.stripLeading()
    if (!trimmed.startsWith(DuplicatedOpenTokenPrefix)) None
    else {
      // Drops only the first three characters of the four-character prefix and keeps its quote.
      // For example, `{"{"nextPlan":1}` becomes `{"nextPlan":1}`.
      val repaired = "{" + trimmed.substring(3)
      parseJson(repaired).toOption.orElse(extractFirstJsonObject(repaired))
    }
  }

  private val indecisionFallbackResult = ReflectionResult(
    nextPlan = None,
    finalResponse = Some("I completed the requested actions. Please let me know if you need anything else."),
    parseIndecision = false
  )

  // Scrapes a string field's value with plain string indexing, for input that is not valid
  // JSON. Handles both no-space and single-space "key":"value" formatting.
  def extractStringField(s: String, needle: String): Option[String] = {
    // Both spellings are searched and the earliest match wins, so a later key that reads the other
    // way is not picked instead.
    val (pos, len) = List(s""""$needle":"""", s""""$needle": """")
      .map(x => (s.indexOf(x), x.length))
      .filter(_._1 >= 0)
      .sortBy(_._1)
      .headOption
      .getOrElse((-1, 0))
    if (pos < 0) None
    else {
      val start = pos + len
      if (start <= 0) None
      else {
        val sb = new StringBuilder
        var i = start
        var escape = false
        // Walks the (possibly truncated) string value a character at a time, decoding
        // backslash escape sequences so an escaped `\"` does not end the value.
        while (i < s.length) {
          val c = s.charAt(i)
          if (escape) {
            c match {
              case 'n' => sb.append('\n')
              case 't' => sb.append('\t')
              case 'r' => sb.append('\r')
              case '"' => sb.append('"')
              case '\\' => sb.append('\\')
              case 'b' => sb.append('\b')
              case 'f' => sb.append('\f')
              case 'u' =>
                val hexStart = i + 1
                // Characters consumed after the 'u': 0 if the escape is not hex, -1 if the input ends inside it
                val consumed =
                  if (hexStart + 4 > s.length) -1
                  else {
                    val hex = s.substring(hexStart, hexStart + 4)
                    // Non-hex digits keep the 'u' literally, and the following characters are read
                    // as ordinary text.
                    if (!hex.forall(isHexDigit)) 0
                    else {
                      val code = Integer.parseInt(hex, 16)
                      val ch = code.toChar
                      // Handle surrogate pairs for emoji and other non-BMP characters
                      if (Character.isHighSurrogate(ch)) {
                        // A high surrogate that ends the input is dropped rather than emitted
                        // alone.
                        if (hexStart + 4 == s.length) -1
                        else if (hexStart + 10 <= s.length && s.charAt(hexStart + 4) == '\\' && s.charAt(hexStart + 5) == 'u') {
                          val lowHex = s.substring(hexStart + 6, hexStart + 10)
                          // When no valid low surrogate follows, the high surrogate is still
                          // appended on its own.
                          if (lowHex.forall(isHexDigit) && Character.isLowSurrogate(Integer.parseInt(lowHex, 16).toChar)) {
                            val lowSurrogate = Integer.parseInt(lowHex, 16).toChar
                            sb.append(ch)
                            sb.append(lowSurrogate)
                            10
                          } else {
                            sb.append(ch)
                            4
                          }
                        } else {
                          sb.append(ch)
                          4
                        }
                      } else {
                        sb.append(ch)
                        4
                      }
                    }
                  }
                consumed match {
                  // Setting i to the end stops the loop after the shared increment below.
                  case -1 => i = s.length
                  case 0 => sb.append(c)
                  // Together with the increment below, this skips past the last hex digit.
                  case n => i += n
                }
              case other => sb.append(other)
            }
            escape = false
          } else if (c == '\\') {
            escape = true
          } else if (c == '"') {
            // An unescaped quote closes the value.
            return Some(sb.toString)
          } else {
            sb.append(c)
          }
          i += 1
        }
        // A value that is never closed returns what was read so far. A closed empty value returns
        // Some(""), but an unclosed empty one returns None.
        if (sb.nonEmpty) Some(sb.toString) else None
      }
    }
  }

  private def isHexDigit(c: Char): Boolean = {
    (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')
  }

  /**
   * Parses a ReflectionResult from a model response. If the JSON does not decode, recovers
   * `finalResponse` and `nextPlan` from the raw text where possible and returns a result built
   * from them, or None when neither could be recovered.
   */
  def parseReflectionResult(s: String): Option[ReflectionResult] = {
    val trimmed = stripCodeFence(s)
    logger.debug("Parsing reflection result from response - length={}", trimmed.length)

    // parseLenient strips a fence again. This has no effect on the text, since it is already
    // unwrapped.
    parseLenient(trimmed)
      .flatMap(_.as[ReflectionResult])
      .left.map(_.getMessage)
      .fold(
      err => {
          logger.debug("Failed to parse reflection JSON - error: {}, preview: {}", err, trimmed.take(300).replace("\n", " "))

          // 1. Extract finalResponse via string scanning first (handles malformed JSON).
          val finalResp = extractStringField(trimmed, "finalResponse").filter(_.nonEmpty)

          // 2. Extract nextPlan, including recovering a truncated actions array so already-formed
          // actions are kept.
          val nextPlan = parseLenient(trimmed).toOption
            .flatMap(_.hcursor.downField("nextPlan").as[NextPlan].toOption)
            .orElse(extractTruncatedActions(trimmed))

          // 3. Nothing recovered
          if (finalResp.isEmpty && nextPlan.isEmpty) {
            logger.debug("Could not recover any fields from truncated reflection - fullResponse: {}", trimmed.take(500))
            None
          } else {
            logger.warn("Reflection JSON did not complete - recovered fields from a truncated stream: hasNextPlan={}, hasFinalResponse={} ({} chars, tail: '{}'). If the text ends mid-sentence, the stream was cut before completion - inspect upstream token limits and stream termination.",
              nextPlan.isDefined, finalResp.isDefined, finalResp.map(_.length).getOrElse(0),
              finalResp.map(_.takeRight(40).replace("\n", " ")).getOrElse(""))
            Some(ReflectionResult(
              nextPlan = nextPlan,
              finalResponse = finalResp,
              parseIndecision = false
            ))
          }
        },
        result => Some(result)
      )
  }

  /** Recovers whatever complete actions exist in a truncated `nextPlan.actions` array, instead
   * of discarding the entire plan. Returns None unless at least one action is recovered. */
  private def extractTruncatedActions(s: String): Option[NextPlan] = {
    val planIdx = s.indexOf("\"nextPlan\"")
    if (planIdx < 0) return None
    val actionsIdx = s.indexOf("\"actions\"", planIdx)
    if (actionsIdx < 0) return None
    val bracketIdx = s.indexOf('[', actionsIdx)
    if (bracketIdx < 0) return None

    val actions = scala.collection.mutable.ListBuffer[PlannedAction]()
    var i = bracketIdx + 1

    while (i < s.length) {
      while (i < s.length && s.charAt(i).isWhitespace) i += 1
      if (i < s.length && s.charAt(i) == '{') {
        val start = i
        var depth = 1
        i += 1
        // Braces inside string values are skipped, but brackets are not counted, because only this
        // object's braces matter.
        while (i < s.length && depth > 0) {
          s.charAt(i) match {
            case '{' => depth += 1
            case '}' => depth -= 1
            case '"' =>
              // Skip string content so quotes inside actions don't break depth tracking
              i += 1
              while (i < s.length && s.charAt(i) != '"') {
                // Skips the escaped character, so `\"` does not end the string.
                if (s.charAt(i) == '\\' && i + 1 < s.length) i += 1
                i += 1
              }
            case _ =>
          }
          i += 1
        }
        if (depth == 0) {
          // i already points past the closing brace, so the substring includes it.
          val actionJson = s.substring(start, i)
          parseJson(actionJson).flatMap(_.as[PlannedAction]).toOption.foreach(actions += _)
        } else if (i >= s.length && depth > 0) {
          // String ended mid-JSON - try closing braces to recover the partial object
          val actionJson = s.substring(start, math.min(i, s.length)) + ("}" * depth)
          parseJson(actionJson).flatMap(_.as[PlannedAction]).toOption.foreach { a =>
            logger.debug("Recovered truncated action by closing {} outstanding braces", depth)
            actions += a
          }
        }
      } else if (i < s.length && s.charAt(i) == ',') {
        i += 1
      } else if (i < s.length && s.charAt(i) == ']') {
        // A closing bracket ends the array. Any text after it is ignored.
        i = s.length
      } else if (i < s.length) {
        i += 1
      }
    }

    if (actions.nonEmpty) {
      logger.debug("Extracted {} complete actions from truncated nextPlan JSON", actions.size)
      Some(NextPlan.create(actions.toList, "", 0.5))
    } else None
  }
}
