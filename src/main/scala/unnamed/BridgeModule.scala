package unnamed

/**
 * The chat bridges: the Discord gateway starts only when a bot token is set under
 * `hefty.bridges.discord.token`.
 */
trait BridgeModule:
  this: BootstrapContext =>

  lazy val bridgeManager: BridgeManager =
    BridgeManager.start(
      BridgeManager.DiscordSettings.fromConfig(mergedTypesafeConfig),
      sessionManager,
      conversationManager,
      conversationStore,
      dataDir,
      singleUserMode = !cfg.session.multiUserEnabled
    )(using system, executionContext)
