package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredCodec}

import java.time.Instant

// The conversation and activity model that ConversationStore persists and the routes return.
// Statuses are written as lowercase strings, the same form the store keeps them in.

enum ConversationStatus:
  case Active, Idle, Archived

object ConversationStatus:
  given Encoder[ConversationStatus] = Encoder.encodeString.contramap(_.toString.toLowerCase)
  given Decoder[ConversationStatus] = Decoder.decodeString.emap { s =>
    ConversationStatus.values.find(_.toString.equalsIgnoreCase(s)).toRight(s"Unknown conversation status: $s")
  }

enum ActivityStatus:
  case Pending, Processing, Streaming, Completed, Failed

object ActivityStatus:
  given Encoder[ActivityStatus] = Encoder.encodeString.contramap(_.toString.toLowerCase)
  given Decoder[ActivityStatus] = Decoder.decodeString.emap { s =>
    ActivityStatus.values.find(_.toString.equalsIgnoreCase(s)).toRight(s"Unknown activity status: $s")
  }

/**
 * Where a conversation comes from when it is not the HTTP chat: a bridge channel (for example
 * "discord") and the id of the thread or channel there.
 */
final case class ConversationSource(channelType: String, externalThreadId: String)

object ConversationSource:
  given codec: ConfiguredCodec[ConversationSource] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

final case class Conversation(
  id: String,
  sessionId: String,
  publicKey: String,
  title: String,
  status: ConversationStatus,
  createdAt: Instant,
  updatedAt: Instant,
  activityCount: Int,
  tokenEstimate: Int,
  usageStats: Option[UsageStats] = None,
  source: Option[ConversationSource] = None
)

/**
 * A file sent with a chat message. The request carries the name, media type and (for uploads)
 * base64 data; AttachmentProcessor writes the data into the conversation directory and fills in
 * sourcePath, url and sizeBytes.
 */
final case class Attachment(
  fileName: String,
  mediaType: String,
  sizeBytes: Long = 0L,
  base64Data: Option[String] = None,
  sourcePath: Option[String] = None,
  url: Option[String] = None
)

object Attachment:
  given codec: ConfiguredCodec[Attachment] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/**
 * What started an activity: its kind ("chat" for a user message), the instruction that drove it
 * when it was not typed by a user, the user's text and any attachments.
 */
final case class ActivityInput(
  kind: String,
  instruction: Option[String],
  rawText: Option[String],
  attachments: List[Attachment] = List.empty
)

object ActivityInput:
  given codec: ConfiguredCodec[ActivityInput] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

final case class Activity(
  id: String,
  conversationId: String,
  input: ActivityInput,
  enrichment: Option[Enrichment],
  conversationContext: Option[String],
  reasoningLoops: List[ReasoningLoop],
  response: Option[String],
  status: ActivityStatus,
  createdAt: Instant,
  completedAt: Option[Instant],
  usageStats: Option[UsageStats] = None
)

object Activity:
  /** The stored context is JSON text; it is returned as JSON when it parses. */
  given Encoder[Activity] = Encoder.instance { a =>
    Json.obj(
      "id" -> Json.fromString(a.id),
      "conversationId" -> Json.fromString(a.conversationId),
      "input" -> Encoder[ActivityInput].apply(a.input.copy(attachments = a.input.attachments.map(_.copy(base64Data = None)))),
      "enrichment" -> Encoder[Option[Enrichment]].apply(a.enrichment),
      "conversationContext" -> a.conversationContext
        .map(c => io.circe.parser.parse(c).getOrElse(Json.fromString(c)))
        .getOrElse(Json.Null),
      "reasoningLoops" -> Encoder[List[ReasoningLoop]].apply(a.reasoningLoops),
      "response" -> a.response.fold(Json.Null)(Json.fromString),
      "status" -> Encoder[ActivityStatus].apply(a.status),
      "createdAt" -> Encoder[Instant].apply(a.createdAt),
      "completedAt" -> Encoder[Option[Instant]].apply(a.completedAt),
      "usageStats" -> Encoder[Option[UsageStats]].apply(a.usageStats)
    )
  }
