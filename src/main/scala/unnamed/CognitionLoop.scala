package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors

/**
 * Runs the activities of ConversationManager: each new activity goes to the ActivitySupervisor,
 * which runs it in its own ActivityProcessor (enrichment and context, then reasoning, then
 * completion); stops and cues go the same way to the activity they name.
 *
 * The supervisor is watched: when it fails, this actor fails with it, and ConversationManager's
 * supervision restarts both.
 */
object CognitionLoop extends LazyLogging:

  /**
   * What activities run with besides the store and the cognition provider: the services of the
   * program and the conversation settings (the limits of enrichment and of the context).
   *
   * @param externalBaseUrl   the URL the server is reached at from outside, for file URLs
   * @param sessionManager    for the user's instructions, names, language and usage
   * @param i18nService       the configured languages
   * @param embeddingService  embeds completed activities and recalls similar ones, when on
   * @param knowledgeRetriever finds matching knowledge for enrichment, when on
   * @param nlpService        language and entity detection, when its models are present
   * @param executionConfig   how reasoning reaches the instruments
   * @param conversation      the conversation settings
   */
  final case class CognitionConfig(
    externalBaseUrl: Option[String],
    sessionManager: Option[ActorRef[SessionManager.Command]],
    i18nService: I18nService,
    embeddingService: Option[EmbeddingService],
    knowledgeRetriever: Option[KnowledgeRetriever],
    nlpService: Option[NlpService],
    executionConfig: ActivitySupervisor.ExecutionConfig,
    conversation: ConversationConfig
  ) extends KnowledgeAccess:
    def maxRecentActivities: Int = conversation.maxRecentActivities
    def enrichmentTimeoutMs: Int = conversation.enrichmentTimeoutMs

  /** The loop takes the supervisor's own messages and hands each of them on. */
  export ActivitySupervisor.{Command, StartActivity as ProcessActivity, StopActivity, InjectCue}

  /**
   * @param config the conversation settings the activities run with
   */
  def create(
    store: ConversationStore,
    config: ConversationConfig,
    inferenceAdapter: CognitionProvider,
    cognitionConfig: CognitionConfig
  ): Behavior[Command] =
    Behaviors.setup { context =>
      val deps = ActivityProtocol.Deps(
        store = store,
        config = cognitionConfig.copy(conversation = config),
        sessionManager = cognitionConfig.sessionManager,
        signalManager = new SignalManager(),
        executionConfig = cognitionConfig.executionConfig,
        cognitionProvider = inferenceAdapter,
        i18nService = cognitionConfig.i18nService
      )
      val supervisor = context.spawn(ActivitySupervisor(deps), "activity-supervisor")
      context.watch(supervisor)
      logger.info("Cognition loop started")

      Behaviors.receiveMessage { message =>
        message match
          case start: ProcessActivity =>
            logger.debug("Handing activity {} of conversation {} to the supervisor", start.activity.id, start.conversation.id)
          case _ => ()
        supervisor ! message
        Behaviors.same
      }
    }
