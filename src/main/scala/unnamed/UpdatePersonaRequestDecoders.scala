/*
 * Decodes a persona update request from JSON in which every field may be absent, while
 * providerPreference also tells an absent field apart from an explicit null.
 */
package unnamed

import io.circe.*

object UpdatePersonaRequestDecoders:
  // A missing "providerPreference" field decodes to None, an explicit null to Some(None)
  given Decoder[UpdatePersonaRequest] = Decoder.instance { cursor =>
    val providerPreferenceCursor = cursor.downField("providerPreference")
    val providerPreference: Decoder.Result[Option[Option[ProviderPreference]]] =
      if !providerPreferenceCursor.succeeded then Right(None)
      else if providerPreferenceCursor.focus.exists(json => json.isNull) then
        Right(Some(None))
      else
        // A present, non-null value must decode as ProviderPreference, or its error fails the
        // whole request.
        providerPreferenceCursor
          .as[ProviderPreference]
          .map(pp => Some(Some(pp)))

    for
      // getOrElse yields None for both a missing field and a null one, unlike providerPreference.
      name <- cursor.getOrElse[Option[String]]("name")(None)
      description <- cursor.getOrElse[Option[String]]("description")(None)
      systemPromptPreamble <- cursor.getOrElse[Option[String]]("systemPromptPreamble")(None)
      allowedUserKeys <- cursor.getOrElse[Option[List[String]]]("allowedUserKeys")(None)
      allowedRoles <- cursor.getOrElse[Option[List[String]]]("allowedRoles")(None)
      preference <- providerPreference
    yield UpdatePersonaRequest(
      name,
      description,
      systemPromptPreamble,
      allowedUserKeys,
      allowedRoles,
      preference
    )
  }
