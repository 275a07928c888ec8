package unnamed

import io.circe.derivation.{Configuration, ConfiguredCodec}

// What the knowledge lookup found for an activity before reasoning: the skills and antipatterns
// that match the message, the entities it refers to, and what language detection and entity
// recognition saw in it. Enricher fills it; PromptBuilder renders it; ConversationStore keeps it
// as JSON.

final case class MatchedSkill(
  name: String,
  guidance: String,
  triggerConditions: List[String] = List.empty,
  requiredInstruments: List[String] = List.empty,
  pinned: Boolean = false
)

object MatchedSkill:
  given codec: ConfiguredCodec[MatchedSkill] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

final case class MatchedAntipattern(
  name: String,
  severity: String,
  mitigation: String,
  indicators: List[String] = List.empty,
  consequence: String = "",
  pinned: Boolean = false
)

object MatchedAntipattern:
  given codec: ConfiguredCodec[MatchedAntipattern] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** A document stored with an entity, recallable by its id. */
final case class EntityDocument(
  documentId: String,
  title: String,
  instrument: String,
  sizeBytes: Long,
  summary: String
)

object EntityDocument:
  given codec: ConfiguredCodec[EntityDocument] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

final case class EntityReference(
  name: String,
  entityType: String,
  statements: List[String] = List.empty,
  documents: List[EntityDocument] = List.empty,
  pinned: Boolean = false
)

object EntityReference:
  given codec: ConfiguredCodec[EntityReference] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** A named entity recognised in the user's message. */
final case class DetectedEntity(text: String, entityType: String, confidence: Double)

object DetectedEntity:
  given codec: ConfiguredCodec[DetectedEntity] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

final case class Enrichment(
  matchedSkills: List[MatchedSkill] = List.empty,
  matchedAntipatterns: List[MatchedAntipattern] = List.empty,
  entityReferences: List[EntityReference] = List.empty,
  referencedEntities: List[String] = List.empty,
  detectedLanguage: Option[String] = None,
  detectedEntities: List[DetectedEntity] = List.empty
)

object Enrichment:
  /** Nothing found: what reasoning runs with when enrichment fails or is switched off. */
  val empty: Enrichment = Enrichment()

  given codec: ConfiguredCodec[Enrichment] = ConfiguredCodec.derived(using Configuration.default.withDefaults)
