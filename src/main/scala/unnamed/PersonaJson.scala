package unnamed

import java.time.Instant

/**
 * Builds personas for the store and the routes. The JSON codecs of a persona's parts (its provider
 * preference, its key and role lists) live in the companions of those types.
 */
object PersonaJson:
  def create(
      id: String,
      name: String,
      description: Option[String],
      systemPromptPreamble: String,
      allowedUserKeys: List[String],
      allowedRoles: List[String],
      providerPreference: Option[ProviderPreference],
      createdAt: Instant,
      updatedAt: Instant
  ): Persona =
    Persona(id, name, description, systemPromptPreamble, allowedUserKeys, allowedRoles, providerPreference, createdAt, updatedAt)
