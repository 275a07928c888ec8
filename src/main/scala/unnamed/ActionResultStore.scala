package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.ActionOutputEnvelope
import io.circe.Json
import io.circe.syntax.*

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.collection.concurrent.TrieMap
import scala.util.Try

/**
 * The outputs of an activity's actions, by global action index. Each output is written to the
 * `actions` directory of the activity's directory, as its JSON envelope and as plain text (which
 * the model may read in chunks), and kept in memory for the `{{action_N_result}}` references of
 * later parameters, prompts and the final response.
 */
final class ActionResultStore private (dir: Path, activityId: String, externalBaseUrl: Option[String])
    extends LazyLogging:

  private final case class Entry(envelope: ActionOutputEnvelope, json: String, file: Option[Path])

  private val actionsDir = dir.resolve("actions")
  private val entries = TrieMap.empty[Int, Entry]

  def register(index: Int, instrument: String, envelope: ActionOutputEnvelope): Unit =
    val json = envelope.asJson.noSpaces
    val baseName = s"${activityId}_action_${index}_${ActionResultStore.safeName(instrument)}"
    val jsonFile = actionsDir.resolve(baseName + ".json")
    val written = Try {
      Files.createDirectories(actionsDir)
      Files.writeString(jsonFile, envelope.asJson.spaces2, StandardCharsets.UTF_8)
      Files.writeString(actionsDir.resolve(baseName + PlainTextSuffix.suffix), OutputParser.plainText(envelope),
        StandardCharsets.UTF_8)
    }
    written.failed.foreach { e =>
      RequestLogScope.withActivity(activityId) {
        logger.warn("Could not write the output of action {} ({}): {}", index, instrument, e.getMessage)
      }
    }
    entries.put(index, Entry(envelope, json, Option.when(written.isSuccess)(jsonFile)))

  /** The stored output of an action as its JSON envelope text. */
  def lookup(index: Int): Option[String] = entries.get(index).map(_.json)

  /**
   * The value a reference to an action stands for: its output as JSON when the output is a JSON
   * object or array, else as text.
   */
  def lookupJson(index: Int): Option[Json] =
    lookup(index).map(ResultText.normalize).map { text =>
      io.circe.parser.parse(text).toOption.filter(j => j.isObject || j.isArray).getOrElse(Json.fromString(text))
    }

  def digest(index: Int, instrument: String): Option[ActionDigest] =
    entries.get(index).map { entry =>
      ActionDigest(
        resultIndex = index,
        instrument = instrument,
        filePath = entry.file.map(_.toString).getOrElse(""),
        sizeBytes = entry.json.getBytes(StandardCharsets.UTF_8).length.toLong,
        stdoutPreview = ActionResultStore.preview(entry.envelope.stdout),
        stderrPreview = ActionResultStore.preview(entry.envelope.stderr),
        attachmentSummary = attachmentSummary(entry.envelope)
      )
    }

  /**
   * A line about the media file an action produced, when its output describes one
   * (`{"_mediaType": ..., "path": ...}`), with the file's URL when an external URL is configured.
   */
  private def attachmentSummary(envelope: ActionOutputEnvelope): String =
    io.circe.parser.parse(envelope.stdout).toOption.map(_.hcursor).flatMap { c =>
      for
        mediaType <- c.get[String]("_mediaType").toOption
        path      <- c.get[String]("path").toOption
      yield
        val fileName = Path.of(path).getFileName.toString
        val url = externalBaseUrl.map(base => s" at $base/api/v1/activities/$activityId/files/$fileName").getOrElse("")
        s"$fileName ($mediaType)$url"
    }.getOrElse("")

object ActionResultStore:

  private val PreviewChars = 200

  def create(dir: Path, activityId: String, externalBaseUrl: Option[String]): ActionResultStore =
    new ActionResultStore(dir, activityId, externalBaseUrl)

  private def safeName(instrument: String): String =
    instrument.map(c => if c.isLetterOrDigit || c == '-' || c == '_' then c else '_')

  /** The start of an output on one line. */
  private def preview(text: String): String =
    val oneLine = text.strip.replaceAll("\\s*\\R\\s*", " ")
    if oneLine.length <= PreviewChars then oneLine else oneLine.take(PreviewChars) + "…"

/** Suffix of the plain-text file kept beside each stored action output. */
object PlainTextSuffix:
  val suffix: String = ".txt"

/** Reads stored action outputs as text. */
object OutputParser:

  /** Standard output and error of an envelope, each trimmed, the empty ones left out. */
  def plainText(envelope: ActionOutputEnvelope): String =
    List(envelope.stdout.strip, envelope.stderr.strip).filter(_.nonEmpty).mkString("\n")

  /** The text of a stored output: an envelope's output, a JSON string's text, or the JSON itself. */
  def parse(json: String): String =
    io.circe.parser.parse(json) match
      case Right(value) =>
        value.as[ActionOutputEnvelope].toOption.map(plainText)
          .orElse(value.asString)
          .getOrElse(value.spaces2)
      case Left(_) => json

  /**
   * An output as an envelope: the line that tells how it ended (the last line of its error output,
   * else of its standard output) and its whole text. None when it is no envelope or is empty.
   */
  def parseStructured(text: String): Option[(String, String)] =
    io.circe.parser.parse(text).toOption.flatMap(_.as[ActionOutputEnvelope].toOption).flatMap { envelope =>
      val body = plainText(envelope)
      Option.when(body.nonEmpty)((lastLine(envelope.stderr).orElse(lastLine(envelope.stdout)).getOrElse(""), body))
    }

  /** Like [[parseStructured]], but any other non-blank output counts too, as its own text. */
  def parseLoose(text: String): Option[(String, String)] =
    parseStructured(text).orElse {
      val body = parse(text).strip
      Option.when(body.nonEmpty)((lastLine(body).getOrElse(""), body))
    }

  private def lastLine(text: String): Option[String] =
    text.linesIterator.map(_.strip).filter(_.nonEmpty).toList.lastOption.map(_.take(200))

/** The text an `{{action_N_result}}` reference stands for. */
object ResultText:
  /** An envelope's standard output (its error output when there is none), trimmed. */
  def normalize(value: String): String =
    io.circe.parser.parse(value).toOption.flatMap(_.as[ActionOutputEnvelope].toOption) match
      case Some(envelope) =>
        if envelope.stdout.strip.nonEmpty then envelope.stdout.strip else envelope.stderr.strip
      case None => OutputParser.parse(value).strip
