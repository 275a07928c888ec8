/*
 * Bundles the inputs a reasoning step receives: the activity, available instruments, chat and
 * reflection history, user and agent settings, images, secret references and file locations.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo

/**
 * Only the three history-style lists default to empty, so every other field must be supplied on
 * construction; resultResolver is a lookup function from an Int to an optional string.
 */
final case class ReasoningContext(
  activity: Activity,
  availableInstruments: List[InstrumentInfo],
  conversationHistory: List[ChatMessage],
  reflectionsHistory: List[String] = List.empty,
  pendingCues: List[String] = List.empty,
  loopRecaps: List[LoopRecap] = List.empty,
  userName: Option[String],
  userInstructions: Option[String],
  agentName: Option[String],
  agentLanguage: Option[String],
  imageContentParts: List[ImageContentPart],
  userSecrets: List[SecretRef],
  resultResolver: Int => Option[String],
  conversationSource: Option[String],
  activityDirPath: Option[String],
  activityFilesUrl: Option[String],
  keywordCatalog: Option[String],
  personaPreamble: Option[String],
  providerPreference: Option[ProviderPreference]
)
