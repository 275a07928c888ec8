package unnamed

/** The conversation settings (hefty.conversation) that ConversationManager and CognitionLoop run with. */
type ConversationConfig = AppConfig.Conversation
