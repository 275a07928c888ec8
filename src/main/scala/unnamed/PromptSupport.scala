package unnamed

import io.circe.Json

// The pieces PromptBuilder assembles a reasoning prompt from.

/** Settings of prompt assembly: the model's context window, in tokens, bounds the replayed history. */
final case class PromptSettings(contextTokenLimit: Int = ModelLimits.getFallbackContextTokenLimit)

/**
 * A built reasoning prompt: the user's request as its own message (none on the first call), one
 * message per earlier loop, and the final prompt sent last.
 */
final case class PromptBuild(requestMessage: Option[ChatMessage], loopMessages: List[ChatMessage], finalPrompt: String)

object ChatPrompt:
  def build(requestMessage: Option[ChatMessage], loopMessages: List[ChatMessage], finalPrompt: String): PromptBuild =
    PromptBuild(requestMessage, loopMessages, finalPrompt)

object MessageBuilder:
  /** No images. */
  val none: List[ImageContentPart] = Nil

  def message(role: String, content: String, images: List[ImageContentPart]): ChatMessage =
    ChatMessage(role, content, images)

/**
 * Summarises the parameters of an instrument's JSON input schema on one line:
 * `name (type, required): description; ...`. A description given for the language replaces the
 * schema's own.
 */
object ParamBinder:
  def bind(schema: Json, descriptions: Map[String, String]): Option[String] =
    val cursor = schema.hcursor
    val required = cursor.get[List[String]]("required").getOrElse(Nil)
    cursor.downField("properties").focus.flatMap(_.asObject).filter(_.nonEmpty).map { properties =>
      properties.toList.map { (name, property) =>
        val propertyType = property.hcursor.get[String]("type").getOrElse("any")
        val requiredNote = if required.contains(name) then ", required" else ""
        val description = descriptions.get(name)
          .orElse(property.hcursor.get[String]("description").toOption)
          .filter(_.trim.nonEmpty)
          .map(d => s": ${d.trim}")
          .getOrElse("")
        s"$name ($propertyType$requiredNote)$description"
      }.mkString("; ")
    }

/** Kinds of media types, by their type part (parameters such as charset are ignored). */
object MediaTypes:
  private val TextApplicationTypes =
    Set("application/json", "application/xml", "application/yaml", "application/x-yaml", "application/javascript",
      "application/x-sh", "application/sql", "application/csv")

  private def base(mediaType: String): String = mediaType.takeWhile(_ != ';').trim.toLowerCase

  def isImage(mediaType: String): Boolean = base(mediaType).startsWith("image/")

  def isText(mediaType: String): Boolean =
    val b = base(mediaType)
    b.startsWith("text/") || TextApplicationTypes.contains(b) || b.endsWith("+json") || b.endsWith("+xml")

/** File sizes for people: bytes, KB, MB or GB (units of 1024). */
object FileSizes:
  private val Units = List("KB", "MB", "GB", "TB")

  def human(bytes: Long): String =
    if bytes < 1024 then s"$bytes B"
    else
      val steps = Iterator.iterate(bytes.toDouble / 1024)(_ / 1024).zip(Units)
      val (value, unit) = steps.find((v, u) => v < 1024 || u == Units.last).get
      f"$value%.1f $unit"
