package unnamed

import hefty.core.instrument.security.RoleBasedInstrumentFilter
import org.apache.pekko.actor.typed.ActorRef

/**
 * The managers: the conversation manager actor (with the cognition loop that runs the
 * activities), and the knowledge and initiative managers the services hand on.
 */
trait ManagerActorsModule:
  this: BootstrapContext =>

  /**
   * Conversation directories, attachments and instrument output are kept under the data
   * directory; the activities run with the cognition provider and the services of the other
   * modules.
   */
  lazy val conversationManager: ActorRef[ConversationMessages.Message] =
    val executionConfig = ActivitySupervisor.ExecutionConfig(
      maxRetries = 0,
      maxReflectionLoops = () => maxReflectionLoopsRef.get(),
      instrumentInvoker = (name, params, context) => instrumentManager.invoke(name, params, context),
      availableInstruments = () => instrumentManager.instrumentInfos,
      dataDir = Some(dataDir),
      resolveMaxTimeout = name => instrumentManager.resolveMaxTimeout(name),
      actionTimeoutBufferMs = instrumentManager.actionTimeoutBufferMs,
      externalBaseUrl = cfg.http.externalUrl,
      instrumentFilter = Some(RoleBasedInstrumentFilter.fromConfig(mergedTypesafeConfig)),
      availablePromptInstruments = () =>
        instrumentManager.instrumentInfos.filter(info => instrumentManager.getPromptConfig(info.name).isDefined),
      keywordCatalog = None,
      accountInfoRef = accountInfoRef
    )
    val cognitionConfig = CognitionLoop.CognitionConfig(
      externalBaseUrl = cfg.http.externalUrl,
      sessionManager = Some(sessionManager),
      i18nService = i18nService,
      embeddingService = Some(swappableEmbeddingService),
      knowledgeRetriever = Some(knowledgeRetriever),
      nlpService = Some(nlpService),
      executionConfig = executionConfig,
      conversation = cfg.conversation
    )
    system.systemActorOf(
      ConversationManager.create(dataDir, cfg.conversation, cognitionProvider, cognitionConfig, Some(conversationStore)),
      "conversation-manager"
    )

  lazy val knowledgeManager: KnowledgeManager = KnowledgeManager()

  lazy val initiativeManager: InitiativeManager = InitiativeManager()
