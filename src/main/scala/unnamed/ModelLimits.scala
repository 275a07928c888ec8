/*
 * Maps an LLM mode string to per-mode generation settings: the streamed output token cap, the
 * context token limit, and optional temperature, top-p and concurrency caps. Matching is exact and
 * case-sensitive. Any unrecognised mode gets the fallback token limits, no temperature and no
 * concurrency cap. The get accessors expose the same constants directly.
 */
package unnamed

object ModelLimits {
  private val OllamaStreamMaxTokens = 16_384
  private val OllamaContextTokenLimit = 32_000
  private val OpenAiCompatibleStreamMaxTokens = 16_384
  private val OpenAiCompatibleContextTokenLimit = 64_000
  private val HeftyStreamMaxTokens = 32_000
  private val HeftyContextTokenLimit = 200_000
  private val HeftyTemperature = 1.0
  private val HeftyMaxConcurrentRequests = 3
  private val DefaultTopP = 0.95
  private val FallbackStreamMaxTokens = 16_384
  private val FallbackContextTokenLimit = 32_000

  def getOllamaStreamMaxTokens: Int = OllamaStreamMaxTokens
  def getOllamaContextTokenLimit: Int = OllamaContextTokenLimit
  def getOpenAiCompatibleStreamMaxTokens: Int = OpenAiCompatibleStreamMaxTokens
  def getOpenAiCompatibleContextTokenLimit: Int = OpenAiCompatibleContextTokenLimit
  def getHeftyStreamMaxTokens: Int = HeftyStreamMaxTokens
  def getHeftyContextTokenLimit: Int = HeftyContextTokenLimit
  def getFallbackStreamMaxTokens: Int = FallbackStreamMaxTokens
  def getFallbackContextTokenLimit: Int = FallbackContextTokenLimit
  /**
   * For example, "hefty" yields 32,000, while "Ollama" (capitalised) misses every case and gets
   * the fallback 16,384.
   */
  def streamMaxTokensFor(llmMode: String): Int = llmMode match {
    case "openai-compatible" => OpenAiCompatibleStreamMaxTokens
    case "ollama" => OllamaStreamMaxTokens
    case "hefty" => HeftyStreamMaxTokens
    case _ => FallbackStreamMaxTokens
  }
  def contextTokenLimitFor(llmMode: String): Int = llmMode match {
    case "openai-compatible" => OpenAiCompatibleContextTokenLimit
    case "ollama" => OllamaContextTokenLimit
    case "hefty" => HeftyContextTokenLimit
    case _ => FallbackContextTokenLimit
  }
  def temperatureFor(llmMode: String): Option[Double] = llmMode match {
    case "hefty" => Some(HeftyTemperature)
    case _ => None
  }
  /**
   * Every branch, unknown modes included, returns Some(0.95), so this never yields None.
   */
  def topPFor(llmMode: String): Option[Double] = llmMode match {
    case "openai-compatible" => Some(DefaultTopP)
    case "ollama" => Some(DefaultTopP)
    case "hefty" => Some(DefaultTopP)
    case _ => Some(DefaultTopP)
  }
  /**
   * Only "hefty" gets a cap of 3; every other mode yields None.
   */
  def maxConcurrentRequestsFor(llmMode: String): Option[Int] = llmMode match {
    case "hefty" => Some(HeftyMaxConcurrentRequests)
    case _ => None
  }
}
