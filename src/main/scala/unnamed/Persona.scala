/*
 * Models a stored persona with its id and timestamps and derives a circe encoder for it.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

final case class Persona(
    id: String,
    name: String,
    description: Option[String],
    systemPromptPreamble: String,
    allowedUserKeys: List[String],
    allowedRoles: List[String],
    providerPreference: Option[ProviderPreference],
    createdAt: java.time.Instant,
    updatedAt: java.time.Instant
)

object Persona {
  /**
   * The default configuration keeps field names unchanged, and both Instant fields use circe's
   * ISO-8601 string form.
   */
  given Encoder[Persona] = ConfiguredEncoder.derived[Persona](using Configuration.default)
}
