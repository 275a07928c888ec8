package unnamed

import io.circe.{Decoder, Encoder}

/**
 * The LLM provider and text model a persona asks its chats to run with.
 */
final case class ProviderPreference(
    provider: String,
    textModel: String
)

object ProviderPreference:
  given Encoder[ProviderPreference] = ProviderPreferenceCodecs.encoder
  given Decoder[ProviderPreference] = ProviderPreferenceCodecs.decoder
