package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.{Files, Path}
import java.util.Base64
import scala.collection.concurrent.TrieMap

/**
 * Writes the uploaded attachments of an activity into the `attachments` directory of its
 * conversation and points them at the written file: its path on this machine, its size and,
 * when the server's external URL is known, the URL the activity files route serves it under.
 * The inline data is dropped once written, so the stored activity does not carry it.
 *
 * What was written is kept per activity in [[attachmentMeta]] (file name to written path) while
 * the activity runs; the activity clears it when it ends.
 */
final class AttachmentProcessor(conversationDir: Path, activityId: String, externalBaseUrl: Option[String])
    extends LazyLogging:

  /** File name to written path of this activity's attachments. */
  def attachmentMeta: AttachmentProcessor.ActivityAttachments = AttachmentProcessor.metaOf(activityId)

  /** Throws when an attachment cannot be decoded or written. */
  def process(attachments: List[Attachment]): List[Attachment] =
    attachments.map { attachment =>
      attachment.base64Data match
        case None => attachment
        case Some(data) =>
          val bytes = Base64.getMimeDecoder.decode(data)
          val dir = Files.createDirectories(conversationDir.resolve("attachments"))
          val name = s"$activityId-${safeName(attachment.fileName)}"
          val file = dir.resolve(name)
          Files.write(file, bytes)
          attachmentMeta.put(attachment.fileName, file)
          logger.debug("Wrote attachment {} ({} bytes) for activity {}", name, bytes.length, activityId)
          attachment.copy(
            sizeBytes = bytes.length.toLong,
            base64Data = None,
            sourcePath = Some(file.toAbsolutePath.toString),
            url = externalBaseUrl.map(base => s"${base.stripSuffix("/")}/api/v1/activities/$activityId/files/attachments/$name")
          )
    }

  private def safeName(fileName: String): String =
    val base = Path.of(fileName.replace('\\', '/')).getFileName
    val cleaned = Option(base).map(_.toString).getOrElse("")
      .map(c => if c.isLetterOrDigit || c == '.' || c == '-' || c == '_' then c else '_')
      .dropWhile(_ == '.')
    if cleaned.isEmpty then "attachment" else cleaned

object AttachmentProcessor:

  private val meta = TrieMap.empty[String, TrieMap[String, Path]]

  /** The written attachments of one activity. */
  final class ActivityAttachments private[AttachmentProcessor] (activityId: String):
    def put(fileName: String, path: Path): Unit =
      meta.getOrElseUpdate(activityId, TrieMap.empty[String, Path]).put(fileName, path)
    def clear(): Unit = meta.remove(activityId)

  private def metaOf(activityId: String): ActivityAttachments = ActivityAttachments(activityId)
