package unnamed

/** Request to update a persona. */
final case class UpdatePersonaRequest(
    name: Option[String],
    description: Option[String],
    systemPromptPreamble: Option[String],
    allowedUserKeys: Option[List[String]],
    allowedRoles: Option[List[String]],
    providerPreference: Option[Option[ProviderPreference]]
)
