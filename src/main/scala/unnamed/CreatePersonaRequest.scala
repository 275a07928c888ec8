/*
 * Turns a JSON request body into a CreatePersonaRequest with circe, reading each field under its
 * case class parameter name and passing the provider preference to
 * ProviderPreferenceCodecs.decoder.
 */
package unnamed

import io.circe.{Decoder, HCursor}

/**
 * Holds the decoded values exactly as given; nothing here trims, checks or deduplicates names,
 * keys or roles.
 */
final case class CreatePersonaRequest(
    name: String,
    description: Option[String],
    systemPromptPreamble: String,
    allowedUserKeys: List[String],
    allowedRoles: List[String],
    providerPreference: Option[ProviderPreference]
)

/**
 * Fields are decoded in declaration order, so a body missing both name and systemPromptPreamble
 * reports name; an optional field that is present but of the wrong type still fails instead of
 * taking its default.
 */
object CreatePersonaRequest {
  // Only "name" and "systemPromptPreamble" are required; the other fields fall back to empty values.
  given Decoder[CreatePersonaRequest] = Decoder.instance(
    ((cursor: HCursor) => cursor.get[String]("name")(Decoder.decodeString).flatMap(
      ((name: String) => cursor.getOrElse[Option[String]]("description")(None)(Decoder.decodeOption(Decoder.decodeString)).flatMap(
        ((description: Option[String]) => cursor.get[String]("systemPromptPreamble")(Decoder.decodeString).flatMap(
          ((preamble: String) => cursor.getOrElse[List[String]]("allowedUserKeys")(List.empty)(Decoder.decodeList(Decoder.decodeString)).flatMap(
            ((userKeys: List[String]) => cursor.getOrElse[List[String]]("allowedRoles")(List.empty)(Decoder.decodeList(Decoder.decodeString)).flatMap(
              ((roles: List[String]) => cursor.getOrElse[Option[ProviderPreference]]("providerPreference")(None)(Decoder.decodeOption(ProviderPreferenceCodecs.decoder)).map(
                ((providerPreference: Option[ProviderPreference]) => CreatePersonaRequest(name, description, preamble, userKeys, roles, providerPreference))
              ))
            ))
          ))
        ))
      ))
    ))
  )
}
