/*
 * Holds a completion's response text alongside its reasoning loops and final context.
 */
package unnamed

object CompletionModels {
  /**
   * usageStats may be None, so readers must handle its absence.
   */
  final case class CompletionData(
    activity: Activity,
    conversation: Conversation,
    response: String,
    reasoningLoops: List[ReasoningLoop],
    usageStats: Option[UsageStats],
    finalContext: ReasoningContext
  )
}
