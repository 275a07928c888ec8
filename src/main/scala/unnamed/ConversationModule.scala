package unnamed

/**
 * The stores of conversations, activities and personas, over the shared database pool.
 */
trait ConversationModule:
  this: BootstrapContext =>

  lazy val conversationStore: ConversationStore = ConversationStore(pool, cfg.vecExtensionPath)

  lazy val personaStore: PersonaStore = PersonaStore(pool)
