/*
 * Builds an AppConfig from a Typesafe Config tree whose settings all sit under the hefty root.
 * load is the only public entry point. It reads required keys with the throwing Config getters and
 * optional keys through ConfigReaders, which fall back to the private default defs at the end of
 * the object. LLM and embedding providers come either from a list layout parsed entry by entry or
 * from a legacy single-provider layout used when the list fails, and both layouts pass every
 * provider id through migrateProviderId and then backendFor. When no vec-extension-path is
 * configured, sqliteVecPath searches upward from the working directory for a platform-specific
 * sqlite-vec library. The object keeps no state between calls; logger comes from LazyLogging.
 */
package unnamed

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import unnamed.AppConfig.*

import java.nio.file.{Files, Path, Paths}
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.Try

/**
 * LazyLogging supplies the logger used for debug messages in the library probe and id migration,
 * and for warnings when a concurrency cap is clamped.
 */
object ConfigLoader extends LazyLogging:

  /**
   * Keys read with get* on a Config throw ConfigException when missing or of the wrong type, so
   * the hefty sections http, session, cognition, conversation, data and knowledge, plus the keys
   * read that way below, are required. Everything read through ConfigReaders falls back to a
   * default instead.
   */
  def load(config: Config): AppConfig =
    // Every later section is read relative to this object, so a config without a hefty object
    // fails here before anything else is built.
    val hefty      = config.getConfig("hefty")
    val http         = hefty.getConfig("http")
    val session      = hefty.getConfig("session")
    val cognition    = hefty.getConfig("cognition")
    val conversation = hefty.getConfig("conversation")
    val data         = hefty.getConfig("data")
    val knowledge    = hefty.getConfig("knowledge")
    // The path expression reads dir inside the data section, so it is a required key of the same
    // section bound to data above.
    val dataDir      = hefty.getString("data.dir")

    // An explicit vec-extension-path wins. Option.orElse takes its argument by name, so the
    // filesystem probe runs only when the key is absent.
    val vecExtensionPath = ConfigReaders
      .optString(data, "vec-extension-path")
      .orElse(sqliteVecPath)

    // Only host and port are required here. An empty external-url is filtered to None, so a blank
    // value counts the same as an absent one.
    val httpSettings = Http.build(
      host = http.getString("host"),
      port = http.getInt("port"),
      hostname = ConfigReaders.stringOr(http, "hostname", defaultHostname),
      externalUrl =
        ConfigReaders.optString(http, "external-url").filter(_.nonEmpty),
      headless = ConfigReaders.booleanOr(http, "headless", defaultHeadless)
    )

    // Six required session keys come first. admin-public-key has no nonEmpty filter, so an empty
    // string arrives as a present value rather than None.
    val sessionSettings = Session.build(
      accessTokenSeconds =
        session.getLong("access-token-seconds"),
      refreshTokenSeconds =
        session.getLong("refresh-token-seconds"),
      challengeExpirySeconds =
        session.getLong("challenge-expiry-seconds"),
      maxSessionsPerUser = session.getInt("max-sessions-per-user"),
      maxTotalSessions   = session.getInt("max-total-sessions"),
      idleTimeoutMinutes = session.getInt("idle-timeout-minutes"),
      adminPublicKey =
        ConfigReaders.optString(session, "admin-public-key"),
      multiUserEnabled = ConfigReaders
        .booleanOr(
          session,
          "multi-user-enabled",
          defaultMultiUserEnabled
        ),
      minPasswordLength =
        ConfigReaders.intOr(session, "min-password-length", defaultMinPasswordLength)
    )

    // The block evaluates to the Cognition settings. Its locals, including circuitBreaker and
    // stream, exist only inside it.
    val cognitionSettings = {
      // The Try covers the whole list, so a missing llm-providers key or one malformed entry
      // discards every entry. The single-provider layout, read from cognition and conversation, is
      // then used instead, as it is for an empty list, which names no provider.
      val llmProviders = Try(parseLlmProviders(cognition)).toOption.filter(_.nonEmpty)
        .getOrElse(parseProviderChain(cognition, conversation))

      // Same all-or-nothing rule as the LLM list: any failure in embedding-providers switches to
      // the single-entry chain built from cognition keys.
      val embeddingProviders = Try(parseEmbeddingProviders(cognition)).toOption
        .getOrElse(parseEmbeddingChain(cognition))

      // An absent max-reflection-loops falls back to defaultMaxReflectionLoops (100).
      val maxReflectionLoops =
        ConfigReaders
          .optInt(cognition, "max-reflection-loops")
          .getOrElse(defaultMaxReflectionLoops)

      // A blank configured-at is treated as absent, so configuredAt is None for both "" and a
      // missing key.
      val configuredAt =
        ConfigReaders
          .optString(cognition, "configured-at")
          .filter(_.nonEmpty)

      val circuitBreaker =
        // The circuit-breaker section is optional. A missing section, a missing key or an
        // unparsable value each yield the default, with no error raised.
        ConfigReaders.optConfig(cognition, "circuit-breaker")
      // Try around readMaxFailures turns a missing or non-integer max-failures into None, which
      // then takes defaultMaxFailures (5).
      val maxFailures =
        circuitBreaker
          .flatMap(c => Try(readMaxFailures(c)).toOption)
          .getOrElse(defaultMaxFailures)
      // reset-timeout is a HOCON duration, so "30s" becomes 30000 ms. A bare number is taken as
      // milliseconds.
      val resetTimeoutMillis =
        circuitBreaker
          .flatMap(c => Try(readResetTimeoutMillis(c)).toOption)
          .getOrElse(defaultResetTimeoutMillis)

      val stream =
        // Without a stream section, both stream settings take their defaults: 1 concurrent stream
        // and a 300000 ms queue timeout.
        ConfigReaders.optConfig(cognition, "stream")
      val maxConcurrentStreams =
        stream
          .flatMap(c => ConfigReaders.optInt(c, "max-concurrent-streams"))
          .getOrElse(defaultMaxConcurrentStreams)
      val queueTimeoutMillis =
        stream
          .flatMap(c => ConfigReaders.optLong(c, "queue-timeout-ms"))
          .getOrElse(defaultQueueTimeoutMillis)

      // The provider chains are built first, so any fallback to the single-provider layout has
      // already happened when Cognition receives them.
      Cognition.build(
        llmProviders = llmProviders,
        embeddingProviders = embeddingProviders,
        maxReflectionLoops = maxReflectionLoops,
        maxFailures = maxFailures,
        resetTimeoutMillis = resetTimeoutMillis,
        maxConcurrentStreams = maxConcurrentStreams,
        queueTimeoutMillis = queueTimeoutMillis,
        configuredAt = configuredAt
      )
    }

    // All four conversation keys are required, and none of them has a default in this object.
    val conversationSettings = Conversation.build(
      maxRecentActivities =
        conversation.getInt("max-recent-activities"),
      idleArchiveHours =
        conversation.getInt("idle-archive-hours"),
      enrichmentTimeoutMs =
        conversation.getInt("enrichment-timeout-ms"),
      reasoningTimeoutMs =
        conversation.getInt("reasoning-timeout-ms")
    )

    // The initiatives, platform, nlp, i18n and email.google-oauth sections are optional. When a
    // section is absent, every field in it takes its default.
    val initiatives =
      // A missing initiatives section leaves this None, so both fields below take their defaults:
      // 8192 and 40.
      ConfigReaders.optConfig(hefty, "initiatives")
    val initiativesSettings = Initiatives.build(
      controlHistoryTokenBudget = initiatives
        .flatMap(c => ConfigReaders.optInt(c, "control-history-token-budget"))
        .getOrElse(defaultControlHistoryBudget),
      maxActivitiesPerPhaseBackstop = initiatives
        .flatMap(c =>
          ConfigReaders.optInt(c, "max-activities-per-phase-backstop")
        )
        .getOrElse(defaultMaxActivitiesPerPhase)
    )

    // match-threshold, max-matched-items, extraction-timeout-ms, max-items and
    // auto-validate-models are required and throw when absent. Every other knowledge key is
    // optional, and dotted names such as retriever.vector-weight read nested sections under
    // knowledge. Doubles are narrowed to Float, so a match-threshold of 0.75 becomes 0.75f.
    val knowledgeSettings = Knowledge.build(
      embeddingsEnabled = ConfigReaders
        .optBoolean(knowledge, "embeddings.enabled")
        .getOrElse(defaultEmbeddingsEnabled),
      enrichmentEnabled = ConfigReaders
        .optBoolean(knowledge, "enrichment.enabled")
        .getOrElse(defaultEnrichmentEnabled),
      matchThreshold =
        knowledge.getDouble("match-threshold").toFloat,
      maxMatchedItems = knowledge.getInt("max-matched-items"),
      extractionTimeoutMs =
        knowledge.getLong("extraction-timeout-ms"),
      maxItems = knowledge.getInt("max-items"),
      autoValidateModels =
        knowledge.getBoolean("auto-validate-models"),
      deduplicationEnabled = ConfigReaders
        .optBoolean(knowledge, "deduplication.enabled")
        .getOrElse(defaultDeduplicationEnabled),
      learningEnabled = ConfigReaders
        .optBoolean(knowledge, "learning.enabled")
        .getOrElse(defaultLearningEnabled),
      learningMinActions = ConfigReaders
        .optInt(knowledge, "learning.min-actions")
        .getOrElse(defaultLearningMinActions),
      learningSimilarityThreshold = ConfigReaders
        .optDouble(knowledge, "learning.similarity-threshold")
        .map(_.toFloat)
        .getOrElse(defaultLearningSimilarityThreshold),
      hybridSearchEnabled = ConfigReaders
        .optBoolean(knowledge, "retriever.hybrid-search-enabled")
        .getOrElse(defaultHybridSearchEnabled),
      vectorWeight = ConfigReaders
        .optDouble(knowledge, "retriever.vector-weight")
        .map(_.toFloat)
        .getOrElse(defaultVectorWeight),
      ftsWeight = ConfigReaders
        .optDouble(knowledge, "retriever.fts-weight")
        .map(_.toFloat)
        .getOrElse(defaultFtsWeight),
      relevanceDropThreshold = ConfigReaders
        .optDouble(knowledge, "retriever.relevance-drop-threshold")
        .map(_.toFloat)
        .getOrElse(defaultRelevanceDropThreshold),
      enrichmentMaxPerType = ConfigReaders
        .optInt(knowledge, "enrichment.max-per-type")
        .getOrElse(defaultEnrichmentMaxPerType),
      semanticRetrievalCandidateLimit = ConfigReaders
        .optInt(knowledge, "semantic-retrieval.candidate-limit")
        .getOrElse(defaultCandidateLimit),
      semanticRetrievalMaxRecalls = ConfigReaders
        .optInt(knowledge, "semantic-retrieval.max-recalls")
        .getOrElse(defaultMaxRecalls),
      semanticRetrievalMinScore = ConfigReaders
        .optDouble(knowledge, "semantic-retrieval.min-score")
        .map(_.toFloat)
        .getOrElse(defaultMinScore),
      reviewMaxItemsPerBatch = ConfigReaders
        .optInt(knowledge, "review.max-items-per-batch")
        .getOrElse(defaultMaxItemsPerBatch),
      reviewMaxBatchesPerCycle = ConfigReaders
        .optInt(knowledge, "review.max-batches-per-cycle")
        .getOrElse(defaultMaxBatchesPerCycle),
      reviewMinItemsForReview = ConfigReaders
        .optInt(knowledge, "review.min-items-for-review")
        .getOrElse(defaultMinItemsForReview),
      reviewConsolidationThreshold = ConfigReaders
        .optDouble(knowledge, "review.consolidation-threshold")
        .map(_.toFloat)
        .getOrElse(defaultConsolidationThreshold),
      reviewMaxConsolidationSuggestions = ConfigReaders
        .optInt(knowledge, "review.max-consolidation-suggestions")
        .getOrElse(defaultMaxConsolidationSuggestions),
      findSkillMaxSkills = ConfigReaders
        .optInt(knowledge, "find-skill.max-skills")
        .getOrElse(defaultMaxSkills),
      findSkillMaxAntipatterns = ConfigReaders
        .optInt(knowledge, "find-skill.max-antipatterns")
        .getOrElse(defaultMaxAntipatterns)
    )

    val platform =
      // url is kept even when blank, while api-key and trusted-ca-pem drop empty strings to None,
      // so an empty key reads as "no key".
      ConfigReaders.optConfig(hefty, "platform")
    val platformSettings = Platform.build(
      url = platform
        .flatMap(c => ConfigReaders.optString(c, "url"))
        .getOrElse(defaultPlatformUrl),
      apiKey = platform
        .flatMap(c => ConfigReaders.optString(c, "api-key"))
        .filter(_.nonEmpty),
      enabled = platform
        .flatMap(c => ConfigReaders.optBoolean(c, "enabled"))
        .getOrElse(defaultPlatformEnabled),
      syncIntervalMinutes = platform
        .flatMap(c => ConfigReaders.optInt(c, "sync-interval-minutes"))
        .getOrElse(defaultSyncIntervalMinutes),
      submitErrorLogs = platform
        .flatMap(c => ConfigReaders.optBoolean(c, "submit-error-logs"))
        .getOrElse(defaultSubmitErrorLogs),
      trustedCaPem = platform
        .flatMap(c => ConfigReaders.optString(c, "trusted-ca-pem"))
        .filter(_.nonEmpty)
    )

    val nlp =
      ConfigReaders.optConfig(hefty, "nlp")
    // modelDirectory keeps its Option with no default. ner-entity-types is split on commas,
    // trimmed and stripped of empties, so "person, ,date" becomes List("person", "date"). An empty
    // string gives an empty list rather than the seven-type default, which applies only when the
    // key is absent.
    val nlpSettings = Nlp.build(
      enabled =
        nlp.flatMap(c => ConfigReaders.optBoolean(c, "enabled")).getOrElse(defaultNlpEnabled),
      modelDirectory = nlp
        .flatMap(c => ConfigReaders.optString(c, "model-directory"))
        ,
      language = nlp
        .flatMap(c => ConfigReaders.optString(c, "language"))
        .getOrElse(defaultNlpLanguage),
      maxTextLength = nlp
        .flatMap(c => ConfigReaders.optInt(c, "max-text-length"))
        .getOrElse(defaultNlpMaxTextLength),
      nerEntityTypes = nlp
        .flatMap(c => ConfigReaders.optString(c, "ner-entity-types"))
        .map(_.split(",").map(_.trim).filter(_.nonEmpty).toList)
        .getOrElse(
          List("person", "location", "organization", "date", "time", "money", "percentage")
        ),
      cacheModels = nlp
        .flatMap(c => ConfigReaders.optBoolean(c, "cache-models"))
        .getOrElse(defaultCacheModels),
      autoDownloadModels = nlp
        .flatMap(c => ConfigReaders.optBoolean(c, "auto-download-models"))
        .getOrElse(defaultAutoDownloadModels),
      modelBaseUrl = nlp
        .flatMap(c => ConfigReaders.optString(c, "model-base-url"))
        .getOrElse(defaultModelBaseUrl)
    )

    // The secrets and secrets.keyring sections and their three keyring keys are required.
    val secrets = hefty.getConfig("secrets")
    // Reading keyring from secrets means a secrets section without a keyring object throws, even
    // when encryption-passphrase is set.
    val keyring = secrets.getConfig("keyring")
    // The passphrase has no nonEmpty filter, so a configured value is passed through exactly as
    // written.
    val secretsSettings = Secrets.build(
      keyring = Keyring.build(
        enabled = keyring.getBoolean("enabled"),
        autoDetect = keyring.getBoolean("auto-detect"),
        serviceName = keyring.getString("service-name")
      ),
      encryptionPassphrase = ConfigReaders
        .optString(secrets, "encryption-passphrase")
        .getOrElse(defaultEncryptionPassphrase)
    )

    // db-pool-size lives in the data section and defaults to 6 when absent.
    val dbPoolSize = ConfigReaders
      .optInt(data, "db-pool-size")
      .getOrElse(defaultDbPoolSize)

    // available-languages is wrapped in Try, so a string or a mixed list where a string list is
    // expected yields the default List("en", "pl") instead of failing.
    val i18n = ConfigReaders.optConfig(hefty, "i18n")
    val i18nSettings = I18n.build(
      defaultLanguage = i18n
        .flatMap(c => ConfigReaders.optString(c, "default-language"))
        .getOrElse(defaultI18nLanguage),
      availableLanguages = i18n
        .flatMap(c => Try(readAvailableLanguages(c)).toOption)
        .getOrElse(defaultAvailableLanguages)
    )

    // The dotted path looks up google-oauth nested inside an email section under hefty. A missing
    // email section or a missing google-oauth section both give None.
    val googleOAuth =
      ConfigReaders.optConfig(hefty, "email.google-oauth")
    // Built from the required HTTP port, so port 8080 yields a localhost callback on 8080. It is
    // used only when redirect-uri is absent or blank.
    val defaultRedirectUri =
      // The port is read again from the same http section, so a missing port would already have
      // thrown when httpSettings was built.
      s"http://localhost:${http.getInt("port")}/api/v1/bridges/email/google-auth/callback"
    // clientId and clientSecret accept blank values as given. redirectUri and tokenEndpoint treat
    // blank as absent and take their defaults.
    val googleOAuthSettings = GoogleOAuth.build(
      clientId = googleOAuth
        .flatMap(c => ConfigReaders.optString(c, "client-id"))
        .getOrElse(defaultGoogleClientId),
      clientSecret = googleOAuth
        .flatMap(c => ConfigReaders.optString(c, "client-secret"))
        .getOrElse(defaultGoogleClientSecret),
      redirectUri = googleOAuth
        .flatMap(c => ConfigReaders.optString(c, "redirect-uri"))
        .filter(_.nonEmpty)
        .getOrElse(defaultRedirectUri),
      tokenEndpoint = googleOAuth
        .flatMap(c => ConfigReaders.optString(c, "token-endpoint"))
        .filter(_.nonEmpty)
        .getOrElse(defaultTokenEndpoint)
    )

    // Reaching this point means every required getter succeeded. Any missing required key throws
    // before this point, so load never returns a partly filled AppConfig.
    AppConfig(
      dataDir = dataDir,
      vecExtensionPath = vecExtensionPath,
      http = httpSettings,
      session = sessionSettings,
      cognition = cognitionSettings,
      conversation = conversationSettings,
      knowledge = knowledgeSettings,
      initiatives = initiativesSettings,
      platform = platformSettings,
      nlp = nlpSettings,
      secrets = secretsSettings,
      dbPoolSize = dbPoolSize,
      i18n = i18nSettings,
      googleOAuth = googleOAuthSettings
    )

  /**
   * Picks a library directory from os.name and os.arch. Any OS that is neither Windows nor macOS
   * is treated as Linux. ARM is detected only by "aarch64" or "arm64" in os.arch. Windows uses a
   * single directory whatever the architecture.
   */
  private def sqliteVecPath: Option[String] =
    // Missing system properties become "", which matches neither "win" nor "mac", so such a host
    // is probed as Linux with the .so suffix.
    val osName  = System.getProperty("os.name", "")
    val arch    = System.getProperty("os.arch", "")
    val lowerOs = osName.toLowerCase
    val lowerArch = arch.toLowerCase
    // On x86 JVMs os.arch is usually "amd64" or "x86_64", and neither contains the ARM markers, so
    // those hosts choose the x64 or plain Linux directories.
    val isArm = lowerArch.contains("aarch64") || lowerArch.contains("arm64")
    val platformDir =
      // Matching is by substring on lowercased names, and the "win" test runs before the "mac"
      // test.
      if lowerOs.contains("win") then
        "vec-win"
      else if lowerOs.contains("mac") then
        // On macOS the ARM build owns the plain vec-mac directory, while Intel uses vec-mac-x64.
        if isArm then "vec-mac"
        else "vec-mac-x64"
      else if isArm then "vec-linux-arm64"
      else "vec-linux"
    // The extension must match the platform's shared-library suffix, or the sibling check below
    // never succeeds.
    val libExt = {
      // The tests repeat the win-before-mac order of platformDir, so directory and suffix always
      // agree for the same os.name.
      if lowerOs.contains("win") then "dll"
      else if lowerOs.contains("mac") then "dylib"
      else "so"
    }
    // The path is relative, so it can be resolved against each ancestor directory in turn.
    val vec0 = Paths.get("libraries", "sqlite-vec", platformDir, "vec0")
    // Probe upward from the working directory for `libraries/sqlite-vec/...`;
    // the returned path has no file extension, only the library beside it is checked.
    var current: Path = Paths.get(".").toAbsolutePath.normalize()
    // Path.getParent returns null at the filesystem root, which ends the walk. The match nearest
    // the working directory wins.
    while current != null do
      // For a working directory /w/app on Linux x64, the first probe is
      // /w/app/libraries/sqlite-vec/vec-linux/vec0.so, then /w/libraries/..., then /libraries/....
      val candidate = current.resolve(vec0)
      // resolveSibling swaps the last name element, so vec0 becomes vec0.so, vec0.dylib or
      // vec0.dll in the same directory.
      if Files.exists(candidate.resolveSibling("vec0." + libExt)) then
        logger.debug(
          "Dev probe resolved sqlite-vec for {} {} to {}",
          osName,
          arch,
          candidate.toAbsolutePath.toString
        )
        // The extensionless path is returned, so whatever loads it must append the platform suffix
        // itself.
        return Some(candidate.toAbsolutePath.toString)
      current = current.getParent
    // Reached only when no ancestor up to the root holds the library. vecExtensionPath is then
    // None unless it was configured.
    None

  /**
   * getConfigList throws when llm-providers is missing or holds a non-object, which is what lets
   * the caller's Try switch layouts. Entry order is kept.
   */
  private def parseLlmProviders(
      config: Config
  ): List[LlmProviderSettings] =
    config
      .getConfigList("llm-providers")
      .asScala
      .toList
      .map(parseLlmProvider)

  /**
   * Every key of an entry is optional, so an empty object yields the default provider with its
   * per-provider limits.
   */
  private def parseLlmProvider(config: Config): LlmProviderSettings =
    // The id is canonicalized before the backend lookup and the per-provider defaults, so a legacy
    // id gets the same defaults as its canonical form.
    val provider = migrateProviderId(
      ConfigReaders.stringOr(config, "provider", defaultLlmProvider))
    // temperature and topP stay None when neither the entry nor ModelLimits gives a value. A
    // configured max-concurrent-requests is clamped, but the ModelLimits default is used
    // unclamped.
    LlmProviderEntry
      .build(
        provider = provider,
        backend  = backendFor(provider),
        baseUrl  = ConfigReaders
          .stringOr(config, "base-url", defaultLlmBaseUrl),
        textModel = ConfigReaders
          .stringOr(config, "text-model", defaultLlmTextModel),
        textApiKey = ConfigReaders
          .optString(config, "text-api-key")
          .filter(_.nonEmpty),
        temperature = ConfigReaders
          .optDouble(config, "temperature")
          .orElse(defaultTemperatureFor(provider)),
        topP = ConfigReaders
          .optDouble(config, "top-p")
          .orElse(defaultTopPFor(provider)),
        keepAliveMinutes = ConfigReaders
          .optInt(config, "keep-alive-minutes")
          .getOrElse(defaultKeepAliveMinutes),
        streamMaxTokens = ConfigReaders
          .optInt(config, "stream-max-tokens")
          .getOrElse(defaultStreamMaxTokensFor(provider)),
        contextTokenLimit = ConfigReaders
          .optInt(config, "context-token-limit")
          .getOrElse(defaultContextTokenLimitFor(provider)),
        maxConcurrentRequests = ConfigReaders
          .optInt(config, "max-concurrent-requests")
          .map(clampConcurrency(_, provider))
          .orElse(defaultMaxConcurrentRequestsFor(provider)),
        think = ConfigReaders.optBoolean(config, "think"),
        reasoningEffort = ConfigReaders
          .stringOr(config, "reasoning-effort", defaultReasoningEffort)
      )

  /**
   * The list layout's per-provider defaults, here and in the next four defs, are ModelLimits
   * lookups keyed by the canonical provider id.
   */
  private def defaultTemperatureFor(provider: String): Option[Double] =
    ModelLimits.temperatureFor(provider)

  private def defaultTopPFor(provider: String): Option[Double] =
    ModelLimits.topPFor(provider)

  private def defaultStreamMaxTokensFor(provider: String): Int =
    ModelLimits.streamMaxTokensFor(provider)

  private def defaultContextTokenLimitFor(provider: String): Int =
    ModelLimits.contextTokenLimitFor(provider)

  private def defaultMaxConcurrentRequestsFor(provider: String): Option[Int] =
    ModelLimits.maxConcurrentRequestsFor(provider)

  /**
   * An empty fallback list, used when fallbacks cannot be read.
   */
  private def emptyFallbacks: List[Config] =
    Nil

  /**
   * Throws on a missing list or non-object entries. parseProviderChain catches this with Try.
   */
  private def parseFallbacks(config: Config): List[Config] =
    config.getConfigList("fallbacks").asScala.toList

  /**
   * The legacy chain's sampling, token and concurrency defaults come from the same ModelLimits
   * lookups as the list layout's defaults.
   */
  private def fallbackTemperatureFor(provider: String): Option[Double] =
    ModelLimits.temperatureFor(provider)

  private def fallbackTopPFor(provider: String): Option[Double] =
    ModelLimits.topPFor(provider)

  private def fallbackStreamMaxTokensFor(provider: String): Int =
    ModelLimits.streamMaxTokensFor(provider)

  private def fallbackContextTokenLimitFor(provider: String): Int =
    ModelLimits.contextTokenLimitFor(provider)

  private def fallbackMaxConcurrentRequestsFor(provider: String): Option[Int] =
    ModelLimits.maxConcurrentRequestsFor(provider)

  /**
   * Legacy single-provider layout, used when llm-providers cannot be parsed. Its keep-alive key is
   * model-keep-alive-minutes, not keep-alive-minutes.
   */
  private def parseProviderChain(
      config: Config,
      conversation: Config
  ): List[LlmProviderSettings] =
    // The provider falls back to defaultFallbackProvider and is canonicalized before backendFor
    // and the ModelLimits lookups use it.
    val provider = migrateProviderId(
      ConfigReaders.stringOr(config, "provider", defaultFallbackProvider))
    // context-token-limit is read from the conversation section, not cognition. think and
    // reasoning-effort are not read in this layout.
    val primary =
      LlmProviderEntry
        .build(
          provider = provider,
          baseUrl = ConfigReaders
            .stringOr(config, "base-url", defaultFallbackBaseUrl),
          backend = backendFor(provider),
          textModel = ConfigReaders
            .stringOr(config, "text-model", defaultFallbackModel),
          textApiKey = ConfigReaders
            .optString(config, "text-api-key")
            .filter(_.nonEmpty),
          temperature = ConfigReaders
            .optDouble(config, "temperature")
            .orElse(fallbackTemperatureFor(provider)),
          topP = ConfigReaders
            .optDouble(config, "top-p")
            .orElse(fallbackTopPFor(provider)),
          keepAliveMinutes = ConfigReaders
            .optInt(config, "model-keep-alive-minutes")
            .getOrElse(defaultFallbackKeepAliveMinutes),
          streamMaxTokens = ConfigReaders
            .optInt(config, "stream-max-tokens")
            .getOrElse(fallbackStreamMaxTokensFor(provider)),
          contextTokenLimit = ConfigReaders
            .optInt(conversation, "context-token-limit")
            .getOrElse(fallbackContextTokenLimitFor(provider)),
          maxConcurrentRequests = ConfigReaders
            .optInt(config, "max-concurrent-requests")
            .map(clampConcurrency(_, provider))
            .orElse(fallbackMaxConcurrentRequestsFor(provider))
        )
    // A missing or malformed fallbacks list yields no fallbacks. The result is never empty: the
    // primary always comes first, followed by the fallbacks in config order.
    val fallbacks = Try(parseFallbacks(config)).toOption
      .getOrElse(emptyFallbacks)
      .map(parseFallbackEntry)
    // With two valid fallback objects, the result holds three entries: the primary, then both
    // fallbacks.
    primary :: fallbacks

  /**
   * A fallback entry reads only provider, base URL, text model and API key. Sampling, token and
   * concurrency settings are never read for fallbacks.
   */
  private def parseFallbackEntry(config: Config): LlmProviderSettings =
    // Each fallback entry is canonicalized on its own, so a fallback may name a provider different
    // from the primary's.
    val provider = migrateProviderId(
      ConfigReaders
        .stringOr(config, "provider", defaultFallbackEntryProvider))
    // The four remaining build parameters are left out here, so their values are whatever
    // LlmProviderEntry.build gives when they are not passed.
    LlmProviderEntry
      .build(
        provider = provider,
        backend = backendFor(provider),
        baseUrl = ConfigReaders
          .stringOr(config, "base-url", defaultFallbackEntryBaseUrl),
        textModel = ConfigReaders
          .stringOr(config, "text-model", defaultFallbackTextModel),
        textApiKey = ConfigReaders
          .optString(config, "text-api-key")
          .filter(_.nonEmpty)
      )

  /**
   * Identity default: without embedding-backend, embeddings use the chat provider id.
   */
  private def embeddingBackendDefault(s: String): String = s

  /**
   * Identity default: without embedding-base-url, embeddings use the chat base-url.
   */
  private def embeddingBaseUrlDefault(s: String): String = s

  /**
   * Derives the vector size from the model name when embedding-dimension is not set.
   */
  private def chainEmbeddingDimension(model: String): Int =
    EmbeddingDimensions.dimensionFor(model)

  /**
   * Always returns exactly one entry, built from the cognition section's chat and embedding keys.
   */
  private def parseEmbeddingChain(
      config: Config
  ): List[EmbeddingProviderSettings] =
    val provider = migrateProviderId(
      ConfigReaders
        .stringOr(
          config,
          "provider",
          defaultEmbeddingChainProvider
        )
    )
    // The chat base-url is read first because it is the default for embedding-base-url below.
    val baseUrl = ConfigReaders.stringOr(
      config,
      "base-url",
      defaultEmbeddingChainBaseUrl
    )
    // The embedding backend is canonicalized separately. It, not the chat provider, becomes the
    // entry's provider and decides its backend.
    val embeddingBackend = migrateProviderId(
      ConfigReaders
        .stringOr(
          config,
          "embedding-backend",
          embeddingBackendDefault(provider)
        )
    )
    // With base-url set and no embedding-base-url, embeddings go to the same server as chat.
    val embeddingBaseUrl = ConfigReaders.stringOr(
      config,
      "embedding-base-url",
      embeddingBaseUrlDefault(baseUrl)
    )
    // The dimension default below is looked up from this model name, so changing the model without
    // setting embedding-dimension changes the dimension too.
    val model = ConfigReaders.stringOr(
      config,
      "embedding-model",
      defaultEmbeddingChainModel
    )
    // The backend is looked up from the canonical embedding backend id, not from the chat
    // provider.
    List(
      EmbeddingProviderEntry.build(
        provider = embeddingBackend,
        backend = backendFor(embeddingBackend),
        baseUrl = embeddingBaseUrl,
        model = model,
        apiKey = ConfigReaders
          .optString(config, "embedding-api-key")
          .filter(_.nonEmpty),
        dimension = ConfigReaders
          .optInt(config, "embedding-dimension")
          .getOrElse(chainEmbeddingDimension(model))
      )
    )

  /**
   * Unlike the LLM list, an empty embedding-providers list is accepted and gives no embedding
   * providers. Only a thrown error switches to the chain layout.
   */
  private def parseEmbeddingProviders(
      config: Config
  ): List[EmbeddingProviderSettings] =
    config
      .getConfigList("embedding-providers")
      .asScala
      .toList
      .map(parseEmbeddingProvider)

  /**
   * Every key is optional. Without embedding-dimension, the dimension follows embedding-model, so
   * an entry naming only a model still gets a matching size.
   */
  private def parseEmbeddingProvider(
      config: Config
  ): EmbeddingProviderSettings =
    // Canonicalized before backendFor, so a legacy id resolves to the same backend as its
    // canonical form.
    val provider = migrateProviderId(
      ConfigReaders
        .stringOr(config, "provider", defaultEmbeddingProvider)
    )
    // The model is bound once because both the model field and the dimension default use it.
    val embeddingModel = ConfigReaders
      .stringOr(config, "embedding-model", defaultEmbeddingModel)
    // context-token-limit is read per entry and defaults to 2048.
    EmbeddingProviderEntry
      .build(
        provider = provider,
        backend  = backendFor(provider),
        baseUrl  = ConfigReaders
          .stringOr(config, "base-url", defaultEmbeddingBaseUrl),
        model = embeddingModel,
        apiKey = ConfigReaders
          .optString(config, "embedding-api-key")
          .filter(_.nonEmpty),
        dimension = ConfigReaders
          .optInt(config, "embedding-dimension")
          .getOrElse(
            EmbeddingDimensions.dimensionFor(embeddingModel)
          ),
        contextTokenLimit = ConfigReaders
          .optInt(config, "context-token-limit")
          .getOrElse(defaultEmbeddingContextLimit)
      )

  // -------------------------------------------------------------------------
  // Provider identity & concurrency clamp
  // -------------------------------------------------------------------------

  /** Resolve a configured provider id to its canonical form, logging when it
    * changes.
    */
  private def migrateProviderId(id: String): String =
    // The debug log is written only when canonicalization changes the id.
    val canonical = ProviderIds.canonicalId(id)
    // Comparison is by string equality, so an id that is already canonical logs nothing.
    if canonical != id then
      logger.debug("Migrated legacy provider id '{}' to '{}'", id, canonical)
    canonical

  /** The backend for a provider id. Unknown ids fall back to `openai`. */
  private def backendFor(id: String): String =
    // Looks the id up in ProviderIds. Any id not found there gets defaultBackendName.
    ProviderIds.find(id).map(_.backend).getOrElse(defaultBackendName)

  /**
   * The backend name used for every provider id that ProviderIds does not recognize.
   */
  private def defaultBackendName: String = "openai"

  /** Clamp a concurrency cap to the supported `1..64` range. */
  private def clampConcurrency(value: Int, provider: String): Int =
    // Examples: 0 or -3 becomes 1, 100 becomes 64, and 16 passes unchanged. Each clamp logs a
    // warning with the provider id.
    if value <= 0 then
      // The warning carries the rejected value and the provider id.
      logger.warn(
        "max-concurrent-requests = {} for provider '{}' out of range 1-64 — clamping to 1",
        value,
        provider
      )
      1
    else if value > 64 then
      logger.warn(
        "max-concurrent-requests = {} for provider '{}' out of range 1-64 — clamping to 64",
        value,
        provider
      )
      64
    else value

  /**
   * Throws on a missing or non-integer key. The caller's Try turns that into the default.
   */
  private def readMaxFailures(c: Config): Int          = c.getInt("max-failures")
  /**
   * getDuration accepts unit suffixes, so "2m" gives 120000.
   */
  private def readResetTimeoutMillis(c: Config): Long  = c.getDuration("reset-timeout").toMillis
  /**
   * Throws when the key is missing or is not a list of strings. The i18n step catches this with
   * Try.
   */
  private def readAvailableLanguages(c: Config): List[String] =
    c.getStringList("available-languages").asScala.toList

  // --- Defaults ---

  private def defaultHostname: String       = "localhost"
  /**
   * Defaults are defs, so each use evaluates the literal again. None of them read configuration.
   */
  private def defaultHeadless: Boolean      = false
  private def defaultMultiUserEnabled: Boolean    = false
  private def defaultMinPasswordLength: Int = 6
  /**
   * Failures allowed before the circuit breaker applies, used when the circuit-breaker section or
   * its key is missing or invalid.
   */
  private def defaultMaxFailures: Int       = 5
  /**
   * 30000 ms is 30 seconds.
   */
  private def defaultResetTimeoutMillis: Long = 30000L
  private def defaultMaxConcurrentStreams: Int = 1
  /**
   * 300000 ms is 5 minutes.
   */
  private def defaultQueueTimeoutMillis: Long = 300000L
  /**
   * The list-layout LLM defaults. The legacy-chain defaults below repeat the same provider, base
   * URL, model and keep-alive values.
   */
  private def defaultLlmProvider: String    = "ollama"
  private def defaultLlmBaseUrl: String     = "http://localhost:11434"
  private def defaultLlmTextModel: String   = "gemma4:e4b"
  private def defaultKeepAliveMinutes: Int  = 15
  private def defaultReasoningEffort: String = "medium"
  private def defaultMaxReflectionLoops: Int = 100
  private def defaultEmbeddingProvider: String = "ollama"
  private def defaultEmbeddingModel: String  = "nomic-embed-text"
  private def defaultEmbeddingBaseUrl: String = "http://localhost:11434"
  private def defaultEmbeddingContextLimit: Int = 2048
  /**
   * Used only by parseProviderChain for the primary entry of the single-provider layout.
   */
  private def defaultFallbackProvider: String = "ollama"
  private def defaultFallbackBaseUrl: String = "http://localhost:11434"
  private def defaultFallbackModel: String = "gemma4:e4b"
  private def defaultFallbackKeepAliveMinutes: Int = 15
  /**
   * Used by parseFallbackEntry for each entry of the fallbacks list.
   */
  private def defaultFallbackEntryProvider: String = "ollama"
  private def defaultFallbackEntryBaseUrl: String = "http://localhost:11434"
  private def defaultFallbackTextModel: String = ""
  /**
   * Defaults for the single-entry embedding chain, matching the list layout's embedding provider,
   * base URL and model.
   */
  private def defaultEmbeddingChainProvider: String = "ollama"
  private def defaultEmbeddingChainBaseUrl: String = "http://localhost:11434"
  private def defaultEmbeddingChainModel: String = "nomic-embed-text"
  /**
   * Token budget for control history when the initiatives section or its key is missing.
   */
  private def defaultControlHistoryBudget: Int = 8192
  private def defaultMaxActivitiesPerPhase: Int = 40
  private def defaultEmbeddingsEnabled: Boolean = true
  private def defaultEnrichmentEnabled: Boolean = true
  private def defaultCandidateLimit: Int = 10
  private def defaultMaxRecalls: Int = 3
  private def defaultMinScore: Float = 0.3f
  private def defaultMaxItemsPerBatch: Int = 5
  private def defaultMaxBatchesPerCycle: Int = 3
  private def defaultMinItemsForReview: Int = 3
  /**
   * Used when review.consolidation-threshold is missing, after the same Double-to-Float narrowing
   * as the other thresholds.
   */
  private def defaultConsolidationThreshold: Float = 0.82f
  private def defaultMaxConsolidationSuggestions: Int = 5
  private def defaultDeduplicationEnabled: Boolean = true
  private def defaultLearningEnabled: Boolean = true
  private def defaultLearningMinActions: Int = 1
  /**
   * Read as a Double and narrowed to Float, like the other knowledge thresholds.
   */
  private def defaultLearningSimilarityThreshold: Float = 0.85f
  private def defaultEnrichmentMaxPerType: Int = 20
  private def defaultMaxSkills: Int = 3
  private def defaultMaxAntipatterns: Int = 3
  private def defaultHybridSearchEnabled: Boolean = true
  /**
   * The default vector and FTS weights sum to 1.0 (0.7 + 0.3).
   */
  private def defaultVectorWeight: Float = 0.7f
  /**
   * Used when retriever.fts-weight is missing. A configured value is not rebalanced against the
   * vector weight.
   */
  private def defaultFtsWeight: Float = 0.3f
  private def defaultRelevanceDropThreshold: Float = 0.4f
  private def defaultPlatformUrl: String = "https://platform.service.example"
  private def defaultPlatformEnabled: Boolean = false
  private def defaultSubmitErrorLogs: Boolean = false
  /**
   * Minutes between platform syncs when the platform section or its key is missing.
   */
  private def defaultSyncIntervalMinutes: Int = 15
  private def defaultNlpEnabled: Boolean = true
  private def defaultNlpLanguage: String = "en"
  /**
   * The underscore is Scala's digit separator, so this is 500000.
   */
  private def defaultNlpMaxTextLength: Int = 500_000
  private def defaultCacheModels: Boolean = true
  private def defaultAutoDownloadModels: Boolean = true
  /**
   * Used only when model-base-url is absent. A blank value is passed through unchanged.
   */
  private def defaultModelBaseUrl: String = "https://opennlp.sourceforge.net/models-1.5/"
  private def defaultEncryptionPassphrase: String = ""
  /**
   * Applied when data has no db-pool-size key.
   */
  private def defaultDbPoolSize: Int = 6
  private def defaultI18nLanguage: String = "en"
  /**
   * Returned whenever available-languages is missing or unreadable.
   */
  private def defaultAvailableLanguages: List[String] = List("en", "pl")
  private def defaultGoogleClientId: String = ""
  private def defaultGoogleClientSecret: String = ""
  /**
   * Applied when token-endpoint is absent or blank, in the same way that defaultRedirectUri covers
   * redirect-uri.
   */
  private def defaultTokenEndpoint: String = "https://oauth2.googleapis.com/token"
