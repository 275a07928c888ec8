package unnamed

import io.circe.{Decoder, DecodingFailure}

/**
 * A chat message as POST /api/v1/chat receives it. Without a conversationId the chat continues
 * the caller's latest conversation, or starts a new one when forceNew is true.
 */
final case class ChatRequest(
  message: String,
  conversationId: Option[String] = None,
  forceNew: Option[Boolean] = None,
  attachments: List[Attachment] = List.empty,
  personaId: Option[String] = None
)

object ChatRequestDecoders:

  /**
   * An uploaded attachment: its name, media type and base64 data. Where a file lies on this
   * machine and its URL are set by AttachmentProcessor, never taken from the request.
   */
  given Decoder[Attachment] = Decoder.instance { c =>
    for
      fileName   <- c.downField("fileName").as[String]
      mediaType  <- c.downField("mediaType").as[String]
      base64Data <- c.downField("base64Data").as[Option[String]]
      sizeBytes  <- c.downField("sizeBytes").as[Option[Long]]
    yield Attachment(fileName, mediaType, sizeBytes.getOrElse(0L), base64Data)
  }

  /** A request without a message, or with a blank one, does not decode. */
  given Decoder[ChatRequest] = Decoder.instance { c =>
    for
      message        <- c.downField("message").as[String]
      _              <- Either.cond(message.trim.nonEmpty, (), DecodingFailure("message must not be empty", c.downField("message").history))
      conversationId <- c.downField("conversationId").as[Option[String]]
      forceNew       <- c.downField("forceNew").as[Option[Boolean]]
      attachments    <- c.downField("attachments").as[Option[List[Attachment]]]
      personaId      <- c.downField("personaId").as[Option[String]]
    yield ChatRequest(message, conversationId, forceNew, attachments.getOrElse(List.empty), personaId)
  }
