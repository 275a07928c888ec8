/*
 * Bundles the services that the HTTP routes and the loaded modules share into a single AppContext
 * value. The actor refs, stores and managers are passed in as they are, and every holder of the
 * context reaches the same instances through it. The AtomicReference fields and the swappable
 * providers are the values that can change while the program runs. The callback fields let a route
 * start a knowledge check, a model check, a model download or a config apply without holding those
 * services itself. AppContextFactory.create is the same function as AppContext.apply under another
 * name.
 */
package unnamed

import com.typesafe.config.Config
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

import java.util.concurrent.atomic.AtomicReference

/**
 * The services that the HTTP routes and the loaded modules reach, built once at start.
 */
object AppServices:

  /**
   * Every holder of a context shares the same AtomicReference objects, so a value set through one
   * holder is seen by all the others on their next get. mcpClientFactory is a def, so it builds a
   * new McpClientFactory on each call, and it gives None when httpClient is None.
   */
  final case class AppContext(
    sessionManager: ActorRef[SessionManager.Command],
    conversationManager: ActorRef[ConversationMessages.Message],
    conversationStore: ConversationStore,
    instrumentManager: InstrumentManager,
    knowledgeStore: KnowledgeStore,
    knowledgeManager: KnowledgeManager,
    knowledgeIndexer: Option[KnowledgeIndexer],
    initiativeManager: InitiativeManager,
    bridgeManager: BridgeManager,
    platformSyncActor: ActorRef[PlatformSync.Command],
    modelManager: ModelManager,
    cognitionProvider: hefty.core.cognition.CognitionProvider,
    swappableCognitionProvider: SwappableCognitionProvider,
    swappableEmbeddingService: SwappableEmbeddingService,
    maxReflectionLoopsRef: AtomicReference[Int],
    contextTokenLimitRef: AtomicReference[Int],
    platformConfigRef: AtomicReference[AppConfig.Platform],
    accountInfoRef: AtomicReference[Option[AccountInfo]],
    config: AppConfig,
    mergedConfig: Config,
    checkKnowledge: () => Any,
    checkModels: () => Any,
    downloadModels: () => Any,
    applyConfig: AppConfig => Unit,
    providerAvailabilityRegistry: ProviderAvailabilityRegistry,
    pool: ConnectionPool,
    httpClient: Option[DynamicHttpClient],
    dispatcher: Option[InstrumentRequest => Any],
    nlpService: NlpService,
    i18nService: I18nService,
    promptCatalog: PromptCatalog,
    notifier: Option[ChatNotifier],
    instrumentFilter: RoleBasedInstrumentFilter,
    personaStore: PersonaStore,
  ):
    /** Builds MCP clients for the instrument routes over the dynamic HTTP client. */
    def mcpClientFactory: Option[McpClientFactory] = httpClient.map(McpClientFactory(_))

  /** Builds the context; its parameters are AppContext's fields, in order. */
  object AppContextFactory:
    export AppContext.apply as create
