/*
 * Holds the data carried through a reasoning run. LoopState is copied from loop to loop, gathering
 * executed actions, finished loops, a loop counter and merged usage. ReasoningResult packages the
 * final response. UsageAccumulator and LoopLog wrap AtomicReferences so that concurrent callers
 * can add usage or loops atomically, with ReasoningPhase doing the combining.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference

object ReasoningModels {
  final class ReasoningLoopLimitException(loops: Int)
      extends RuntimeException(
        s"Exceeded the maximum number of reasoning loops ($loops) without a decision from the model"
      )

  final case class ReasoningResult(
      response: String,
      reasoningLoops: List[ReasoningLoop],
      usageStats: Option[UsageStats],
      finalContext: ReasoningContext
  )

  final case class LoopState(
      context: ReasoningContext,
      allExecutedActions: List[ActionStep] = List.empty,
      completedLoops: List[ReasoningLoop] = List.empty,
      loopCount: Int = 0,
      activityActionOffset: Int = 0,
      usageStats: UsageStats = UsageStats.empty
  ) {
    def withUsage(additional: UsageStats): LoopState =
      copy(usageStats = usageStats.merge(additional))
  }

  final class UsageAccumulator {
    val ref = new AtomicReference[UsageStats](UsageStats.empty)

    def accumulate(usage: UsageStats): Unit = {
      // Under contention, updateAndGet may run the merge function more than once, so mergeUsage
      // must not have side effects.
      ref.updateAndGet(current => ReasoningPhase.mergeUsage(usage, current))
      ()
    }
  }

  final class LoopLog {
    private val ref = new AtomicReference[List[ReasoningLoop]](List.empty)

    def recordLoop(loop: ReasoningLoop): Unit = {
      ref.updateAndGet(current => ReasoningPhase.appendLoop(loop, current))
      ()
    }

    def getLoops: List[ReasoningLoop] = ref.get()
  }
}
