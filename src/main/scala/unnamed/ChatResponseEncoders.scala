package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** The answer to an accepted chat: the ids to follow on the events stream, and its status. */
final case class ChatResponse(activityId: String, conversationId: String, status: String, response: String)

object ChatResponseEncoders:

  /** The immediate answer while the activity runs; its output follows as notifications. */
  def streaming(activityId: String, conversationId: String, status: String, response: String): ChatResponse =
    ChatResponse(activityId, conversationId, status, response)

  given Encoder[ChatResponse] = ConfiguredEncoder.derived(using Configuration.default)
