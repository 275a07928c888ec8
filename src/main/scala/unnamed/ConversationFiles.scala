package unnamed

import java.io.IOException
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor}
import java.nio.file.attribute.BasicFileAttributes
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/**
 * The directory of each conversation under the data directory: `conversations/<title>-<id>`,
 * where the title is reduced to letters, digits, '-' and '_' (at most 50 of them). The id at the
 * end lets a directory be found again after the title changed. Instrument output and
 * attachments of the conversation's activities are written beneath it.
 */
object ConversationFiles:

  private val MaxTitleChars = 50

  def directoryPath(dataDir: Path, title: String, conversationId: String): Path =
    conversationsRoot(dataDir).resolve(directoryName(title, conversationId))

  def createDirectory(dataDir: Path, title: String, conversationId: String): Try[Path] =
    Try(Files.createDirectories(directoryPath(dataDir, title, conversationId)))

  /**
   * Moves the conversation's directory to the name of its new title. The directory is found by
   * the id, whatever title it was created under; when there is none, it is created.
   */
  def renameDirectory(dataDir: Path, conversationId: String, newTitle: String): Try[Path] = Try {
    val target = directoryPath(dataDir, newTitle, conversationId)
    findDirectory(dataDir, conversationId) match
      case Some(current) if current == target => current
      case Some(current)                      => Files.move(current, target)
      case None                               => Files.createDirectories(target)
  }

  /**
   * Deletes the conversation's directory and all it holds: the one of this title, and any other
   * directory of the same id. A conversation without a directory is not an error.
   */
  def deleteDirectory(dataDir: Path, title: String, conversationId: String): Try[Unit] = Try {
    val named = directoryPath(dataDir, title, conversationId)
    (Option.when(Files.isDirectory(named))(named) ++ findDirectory(dataDir, conversationId)).toList.distinct
      .foreach(deleteRecursively)
  }

  private def conversationsRoot(dataDir: Path): Path = dataDir.resolve("conversations")

  private def directoryName(title: String, conversationId: String): String =
    val slug = title.trim
      .map(c => if c.isLetterOrDigit || c == '-' || c == '_' then c else '_')
      .replaceAll("_+", "_")
      .stripPrefix("_")
      .stripSuffix("_")
      .take(MaxTitleChars)
    if slug.isEmpty then conversationId else s"$slug-$conversationId"

  private def findDirectory(dataDir: Path, conversationId: String): Option[Path] =
    val root = conversationsRoot(dataDir)
    if !Files.isDirectory(root) then None
    else
      Using.resource(Files.list(root)) { entries =>
        entries.iterator().asScala.find { p =>
          val name = p.getFileName.toString
          Files.isDirectory(p) && (name == conversationId || name.endsWith(s"-$conversationId"))
        }
      }

  private def deleteRecursively(dir: Path): Unit =
    Files.walkFileTree(dir, new SimpleFileVisitor[Path]:
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
        Files.delete(file)
        FileVisitResult.CONTINUE
      override def postVisitDirectory(d: Path, e: IOException): FileVisitResult =
        if e != null then throw e
        Files.delete(d)
        FileVisitResult.CONTINUE
    )
