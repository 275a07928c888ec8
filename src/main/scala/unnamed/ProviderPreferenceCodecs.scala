package unnamed

import io.circe.{Decoder, Encoder}

/**
 * JSON shape of a provider preference: {"provider": ..., "textModel": ...}, both required.
 */
object ProviderPreferenceCodecs:
  val encoder: Encoder[ProviderPreference] =
    Encoder.forProduct2[ProviderPreference, String, String]("provider", "textModel")(p => (p.provider, p.textModel))

  val decoder: Decoder[ProviderPreference] =
    Decoder.forProduct2[ProviderPreference, String, String]("provider", "textModel")(ProviderPreference.apply)
