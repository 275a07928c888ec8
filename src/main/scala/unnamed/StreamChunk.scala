package unnamed

/**
 * One piece of a streamed model answer. The HTTP client emits content, thinking and usage chunks;
 * the cognition provider turns content into thinking and final-response deltas.
 */
sealed trait StreamChunk

object StreamChunk:
  /** Raw answer text as the model sent it. */
  final case class ContentChunk(text: String) extends StreamChunk

  /** Reasoning text of a thinking model. */
  final case class ThinkingChunk(text: String) extends StreamChunk

  /** New text of the answer's `finalResponse` field. */
  final case class FinalResponseChunk(text: String) extends StreamChunk

  /** Token usage the model reported for the call. */
  final case class UsageChunk(usage: UsageStats) extends StreamChunk
