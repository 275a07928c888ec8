package unnamed

/**
 * The vector size of the common embedding models, used when the settings give none.
 */
object EmbeddingDimensions:

  val default: Int = 768

  private val byModel: Map[String, Int] = Map(
    "nomic-embed-text" -> 768,
    "mxbai-embed-large" -> 1024,
    "all-minilm" -> 384,
    "bge-m3" -> 1024,
    "text-embedding-3-small" -> 1536,
    "text-embedding-3-large" -> 3072,
    "text-embedding-ada-002" -> 1536
  )

  /** A tag such as ":latest" is ignored. */
  def dimensionFor(model: String): Int =
    byModel.getOrElse(model.takeWhile(_ != ':').trim.toLowerCase, default)
