package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

import java.nio.file.{Files, Paths}
import java.util.Base64

/**
 * One message of a conversation as it is sent to the model: its role ("system", "user" or
 * "assistant"), its text, the images that go with it, and the names of files attached to it.
 */
final case class ChatMessage(
  role: String,
  content: String,
  contentParts: List[ImageContentPart] = Nil,
  attachments: List[String] = Nil
)

object ChatMessage:
  given Encoder[ChatMessage] = Encoder.instance: m =>
    Json.obj(
      "role" -> Json.fromString(m.role),
      "content" -> Json.fromString(m.content),
      "contentParts" -> m.contentParts.asJson,
      "attachments" -> m.attachments.asJson
    )

  given Decoder[ChatMessage] = Decoder.instance: c =>
    for
      role <- c.get[String]("role")
      content <- c.get[String]("content")
      parts <- c.getOrElse[List[ImageContentPart]]("contentParts")(Nil)
      attachments <- c.getOrElse[List[String]]("attachments")(Nil)
    yield ChatMessage(role, content, parts, attachments)

/** An image that goes with a message: a file on disk, or an inline `data:` URL. */
sealed trait ImageContentPart:
  /** The image as a `data:<media type>;base64,<bytes>` URL. */
  def dataUrl: String

  /** The image's bytes, base64-encoded. */
  def base64: String

object ImageContentPart:

  final case class FileImage(path: String, mediaType: String) extends ImageContentPart:
    def base64: String = Base64.getEncoder.encodeToString(Files.readAllBytes(Paths.get(path)))
    def dataUrl: String = s"data:$mediaType;base64,$base64"

  object FileImage:
    def create(path: String, mediaType: String): FileImage = FileImage(path, mediaType)

  final case class DataUrlImage(url: String) extends ImageContentPart:
    def dataUrl: String = url
    // Everything after the first comma of "data:<type>;base64,<bytes>".
    def base64: String = url.substring(url.indexOf(',') + 1)

  object DataUrlImage:
    def create(url: String): DataUrlImage = DataUrlImage(url)

  given Encoder[ImageContentPart] = Encoder.instance:
    case FileImage(path, mediaType) =>
      Json.obj("type" -> Json.fromString("file"), "path" -> Json.fromString(path), "mediaType" -> Json.fromString(mediaType))
    case DataUrlImage(url) =>
      Json.obj("type" -> Json.fromString("dataUrl"), "url" -> Json.fromString(url))

  given Decoder[ImageContentPart] = Decoder.instance: c =>
    c.get[String]("type").flatMap:
      case "file" => for path <- c.get[String]("path"); mediaType <- c.get[String]("mediaType") yield FileImage(path, mediaType)
      case _      => c.get[String]("url").map(DataUrlImage(_))
