package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.syntax.*

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** Writes a file whole or not at all: a temp file beside it, then an atomic move. */
private object SnapshotFiles extends LazyLogging:
  def write(target: Path, bytes: Array[Byte]): Unit =
    Try {
      Files.createDirectories(target.getParent)
      val temp = Files.createTempFile(target.getParent, target.getFileName.toString, ".tmp")
      Files.write(temp, bytes)
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }.failed.foreach(e => logger.warn("Failed to write snapshot {}: {}", target, e.getMessage))

  def writeJson(target: Path, json: Json): Unit = write(target, json.spaces2.getBytes(StandardCharsets.UTF_8))

/**
 * Keeps a copy of the agent's profile (name and the other keys set with SetAgentProfileValue) in
 * `agent-profile.json`, and its avatar image in `avatar.<ext>`, under the snapshot directory.
 */
object InstructionsSnapshotWriter extends LazyLogging:
  val ProfileFileName = "agent-profile.json"
  private val DataUrl = "^data:image/([a-zA-Z0-9.+-]+);base64,(.*)$".r

  def write(dir: Path, profile: Map[String, String], profileName: Option[String]): Unit =
    // The avatar has its own file; the JSON notes only that there is one.
    val fields = profile.toList.sortBy(_._1).map {
      case ("avatar", _) => "avatar" -> Json.fromBoolean(true)
      case (k, v) => k -> Json.fromString(v)
    }
    SnapshotFiles.writeJson(dir.resolve(ProfileFileName),
      Json.obj("profileName" -> profileName.asJson, "profile" -> Json.fromFields(fields)))

  /** An image data URL is stored decoded; an empty value removes the avatar. */
  def writeAvatar(dir: Path, avatar: String): Unit =
    Try {
      if Files.isDirectory(dir) then
        Files.list(dir).iterator().asScala.filter(_.getFileName.toString.startsWith("avatar.")).toList
          .foreach(Files.deleteIfExists)
    }.failed.foreach(e => logger.warn("Failed to remove old avatar in {}: {}", dir, e.getMessage))
    avatar.trim match
      case "" => ()
      case DataUrl(subtype, data) =>
        val extension = subtype.toLowerCase match
          case "jpeg" => "jpg"
          case "svg+xml" => "svg"
          case other => other
        Try(Base64.getMimeDecoder.decode(data)).fold(
          e => logger.warn("Avatar is not valid base64: {}", e.getMessage),
          bytes => SnapshotFiles.write(dir.resolve(s"avatar.$extension"), bytes))
      case other =>
        SnapshotFiles.write(dir.resolve("avatar.txt"), other.getBytes(StandardCharsets.UTF_8))

/** Keeps a copy of each user's display name and settings in `users/<key>.json` under the snapshot directory. */
object ProfileSnapshotWriter:
  def write(dir: Path, publicKey: String, displayName: Option[String], settings: Map[String, String]): Unit =
    val fileName = publicKey.replaceAll("[^A-Za-z0-9._-]", "_") + ".json"
    SnapshotFiles.writeJson(dir.resolve("users").resolve(fileName),
      Json.obj(
        "publicKey" -> publicKey.asJson,
        "displayName" -> displayName.asJson,
        "settings" -> Json.fromFields(settings.toList.sortBy(_._1).map((k, v) => k -> Json.fromString(v))),
      ))
