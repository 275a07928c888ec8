package unnamed

/**
 * The LLM provider ids the settings accept, each with the wire protocol (backend) it speaks.
 */
object ProviderIds:

  final case class ProviderId(id: String, backend: String)

  val known: List[ProviderId] = List(
    ProviderId("ollama", "ollama"),
    ProviderId("openai-compatible", "openai"),
    ProviderId("hefty", "openai")
  )

  /** Older spellings of the ids above. */
  private val legacy: Map[String, String] = Map(
    "openai" -> "openai-compatible",
    "openai_compatible" -> "openai-compatible",
    "openaicompatible" -> "openai-compatible"
  )

  def canonicalId(id: String): String =
    val lower = id.trim.toLowerCase
    legacy.getOrElse(lower, if known.exists(_.id == lower) then lower else id)

  def find(id: String): Option[ProviderId] = known.find(_.id == canonicalId(id))
