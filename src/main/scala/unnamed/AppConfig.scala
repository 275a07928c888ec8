/*
 * Holds the application's settings as one case class with a nested case class per area, each
 * paired with a companion whose `build` passes its arguments positionally to the constructor. The
 * companions named LlmProviderEntry and EmbeddingProviderEntry build LlmProviderSettings and
 * EmbeddingProviderSettings and supply defaults for their trailing parameters. `validate` does not
 * throw; it gathers one message per unusable value so that the caller can report all of them
 * together. Cognition.resolve picks the first LLM provider as the one that answers.
 */
package unnamed

/**
 * The application's settings, as ConfigLoader reads them from the merged configuration.
 */
final case class AppConfig(
  dataDir: String,
  vecExtensionPath: Option[String],
  http: AppConfig.Http,
  session: AppConfig.Session,
  cognition: AppConfig.Cognition,
  conversation: AppConfig.Conversation,
  knowledge: AppConfig.Knowledge,
  initiatives: AppConfig.Initiatives,
  platform: AppConfig.Platform,
  nlp: AppConfig.Nlp,
  secrets: AppConfig.Secrets,
  dbPoolSize: Int,
  i18n: AppConfig.I18n,
  googleOAuth: AppConfig.GoogleOAuth
):

  /** Every value that the program cannot run with, one message each; empty when all are usable. */
  def validate(): List[String] =
    // Both bounds are inclusive, so 0 and 1 pass while 1.01 gives "... must lie between 0 and 1,
    // got 1.01".
    def unit(name: String, v: Float): Option[String] =
      Option.when(v < 0f || v > 1f)(s"$name must lie between 0 and 1, got $v")
    // Each check yields Some(message) only when its value is bad, and flatten drops the rest, so
    // messages come out in the order listed; e.g. port 0 gives "hefty.http.port must lie between 1
    // and 65535, got 0". maxRecentActivities alone may be zero; the other counts and times must be
    // above zero.
    List(
      Option.when(http.host.trim.isEmpty)("hefty.http.host must not be empty"),
      Option.when(http.port < 1 || http.port > 65535)(s"hefty.http.port must lie between 1 and 65535, got ${http.port}"),
      Option.when(dataDir.trim.isEmpty)("hefty.data.dir must not be empty"),
      Option.when(session.accessTokenSeconds <= 0)(s"hefty.session.access-token-seconds must be positive, got ${session.accessTokenSeconds}"),
      Option.when(session.refreshTokenSeconds <= 0)(s"hefty.session.refresh-token-seconds must be positive, got ${session.refreshTokenSeconds}"),
      Option.when(session.challengeExpirySeconds <= 0)(s"hefty.session.challenge-expiry-seconds must be positive, got ${session.challengeExpirySeconds}"),
      Option.when(session.maxSessionsPerUser <= 0)(s"hefty.session.max-sessions-per-user must be positive, got ${session.maxSessionsPerUser}"),
      Option.when(session.maxTotalSessions <= 0)(s"hefty.session.max-total-sessions must be positive, got ${session.maxTotalSessions}"),
      Option.when(session.minPasswordLength <= 0)(s"hefty.session.min-password-length must be positive, got ${session.minPasswordLength}"),
      Option.when(cognition.maxReflectionLoops <= 0)(s"hefty.cognition.max-reflection-loops must be positive, got ${cognition.maxReflectionLoops}"),
      Option.when(conversation.maxRecentActivities < 0)(s"hefty.conversation.max-recent-activities must not be negative, got ${conversation.maxRecentActivities}"),
      Option.when(conversation.reasoningTimeoutMs <= 0)(s"hefty.conversation.reasoning-timeout-ms must be positive, got ${conversation.reasoningTimeoutMs}"),
      unit("hefty.knowledge.match-threshold", knowledge.matchThreshold),
      unit("hefty.knowledge.learning.similarity-threshold", knowledge.learningSimilarityThreshold),
      unit("hefty.knowledge.retriever.vector-weight", knowledge.vectorWeight),
      unit("hefty.knowledge.retriever.fts-weight", knowledge.ftsWeight),
      Option.when(dbPoolSize <= 0)(s"hefty.data.db-pool-size must be positive, got $dbPoolSize"),
      Option.when(platform.syncIntervalMinutes <= 0)(s"hefty.platform.sync-interval-minutes must be positive, got ${platform.syncIntervalMinutes}")
    ).flatten ++ cognition.llmProviders.zipWithIndex.flatMap { (p, i) =>
      Option.when(!p.baseUrl.startsWith("http://") && !p.baseUrl.startsWith("https://"))(
        s"hefty.cognition LLM provider ${i + 1} (${p.provider}) base-url must be an http(s) URL, got '${p.baseUrl}'")
    }

object AppConfig:

  /**
   * The port must lie between 1 and 65535 and the host must not be blank, as validate checks.
   */
  final case class Http(host: String, port: Int, hostname: String, externalUrl: Option[String], headless: Boolean)
  object Http:
    /**
     * A plain positional constructor call; arguments of the same type in the wrong order would go
     * unnoticed.
     */
    def build(host: String, port: Int, hostname: String, externalUrl: Option[String], headless: Boolean): Http =
      Http(host, port, hostname, externalUrl, headless)

  /**
   * The token and challenge lifetimes are in seconds and the idle timeout in minutes; validate
   * requires every count and lifetime here except idleTimeoutMinutes to be positive.
   */
  final case class Session(
    accessTokenSeconds: Long,
    refreshTokenSeconds: Long,
    challengeExpirySeconds: Long,
    maxSessionsPerUser: Int,
    maxTotalSessions: Int,
    idleTimeoutMinutes: Int,
    adminPublicKey: Option[String],
    multiUserEnabled: Boolean,
    minPasswordLength: Int
  )
  object Session:
    def build(accessTokenSeconds: Long, refreshTokenSeconds: Long, challengeExpirySeconds: Long, maxSessionsPerUser: Int,
              maxTotalSessions: Int, idleTimeoutMinutes: Int, adminPublicKey: Option[String], multiUserEnabled: Boolean,
              minPasswordLength: Int): Session =
      Session(accessTokenSeconds, refreshTokenSeconds, challengeExpirySeconds, maxSessionsPerUser, maxTotalSessions,
        idleTimeoutMinutes, adminPublicKey, multiUserEnabled, minPasswordLength)

  final case class LlmProviderSettings(
    provider: String,
    backend: String,
    baseUrl: String,
    textModel: String,
    textApiKey: Option[String],
    temperature: Option[Double],
    topP: Option[Double],
    keepAliveMinutes: Int,
    streamMaxTokens: Int,
    contextTokenLimit: Int,
    maxConcurrentRequests: Option[Int],
    think: Option[Boolean],
    reasoningEffort: String
  )
  /**
   * Only provider, backend, baseUrl, textModel and textApiKey are required; the rest default to a
   * 15-minute keep-alive, the fallback token limits from ModelLimits and "medium" reasoning
   * effort, and named arguments can override any of them.
   */
  object LlmProviderEntry:
    def build(provider: String, backend: String, baseUrl: String, textModel: String, textApiKey: Option[String],
              temperature: Option[Double] = None, topP: Option[Double] = None, keepAliveMinutes: Int = 15,
              streamMaxTokens: Int = ModelLimits.getFallbackStreamMaxTokens,
              contextTokenLimit: Int = ModelLimits.getFallbackContextTokenLimit,
              maxConcurrentRequests: Option[Int] = None, think: Option[Boolean] = None,
              reasoningEffort: String = "medium"): LlmProviderSettings =
      LlmProviderSettings(provider, backend, baseUrl, textModel, textApiKey, temperature, topP, keepAliveMinutes,
        streamMaxTokens, contextTokenLimit, maxConcurrentRequests, think, reasoningEffort)

  final case class EmbeddingProviderSettings(
    provider: String,
    backend: String,
    baseUrl: String,
    model: String,
    apiKey: Option[String],
    dimension: Int,
    contextTokenLimit: Int
  )
  /**
   * The dimension must be given, while the context token limit defaults to 2048.
   */
  object EmbeddingProviderEntry:
    def build(provider: String, backend: String, baseUrl: String, model: String, apiKey: Option[String], dimension: Int,
              contextTokenLimit: Int = 2048): EmbeddingProviderSettings =
      EmbeddingProviderSettings(provider, backend, baseUrl, model, apiKey, dimension, contextTokenLimit)

  /**
   * maxReflectionLoops must be positive for validate to pass; the time limits are in milliseconds,
   * as their names state.
   */
  final case class Cognition(
    llmProviders: List[LlmProviderSettings],
    embeddingProviders: List[EmbeddingProviderSettings],
    maxReflectionLoops: Int,
    maxFailures: Int,
    resetTimeoutMillis: Long,
    maxConcurrentStreams: Int,
    queueTimeoutMillis: Long,
    configuredAt: Option[String]
  ):
    /** The provider that answers first: the head of the chain. */
    def resolve(): LlmProviderSettings = llmProviders.head
  object Cognition:
    def build(llmProviders: List[LlmProviderSettings], embeddingProviders: List[EmbeddingProviderSettings],
              maxReflectionLoops: Int, maxFailures: Int, resetTimeoutMillis: Long, maxConcurrentStreams: Int,
              queueTimeoutMillis: Long, configuredAt: Option[String]): Cognition =
      Cognition(llmProviders, embeddingProviders, maxReflectionLoops, maxFailures, resetTimeoutMillis,
        maxConcurrentStreams, queueTimeoutMillis, configuredAt)

  /**
   * Both timeouts are in milliseconds and held as Int, unlike the Long millisecond fields of
   * Cognition and Knowledge.
   */
  final case class Conversation(maxRecentActivities: Int, idleArchiveHours: Int, enrichmentTimeoutMs: Int, reasoningTimeoutMs: Int)
  object Conversation:
    def build(maxRecentActivities: Int, idleArchiveHours: Int, enrichmentTimeoutMs: Int, reasoningTimeoutMs: Int): Conversation =
      Conversation(maxRecentActivities, idleArchiveHours, enrichmentTimeoutMs, reasoningTimeoutMs)

  final case class Initiatives(controlHistoryTokenBudget: Int, maxActivitiesPerPhaseBackstop: Int)
  object Initiatives:
    def build(controlHistoryTokenBudget: Int, maxActivitiesPerPhaseBackstop: Int): Initiatives =
      Initiatives(controlHistoryTokenBudget, maxActivitiesPerPhaseBackstop)

  /**
   * matchThreshold, learningSimilarityThreshold, vectorWeight and ftsWeight must lie within 0 to 1
   * for validate to pass.
   */
  final case class Knowledge(
    embeddingsEnabled: Boolean,
    enrichmentEnabled: Boolean,
    matchThreshold: Float,
    maxMatchedItems: Int,
    extractionTimeoutMs: Long,
    maxItems: Int,
    autoValidateModels: Boolean,
    deduplicationEnabled: Boolean,
    learningEnabled: Boolean,
    learningMinActions: Int,
    learningSimilarityThreshold: Float,
    hybridSearchEnabled: Boolean,
    vectorWeight: Float,
    ftsWeight: Float,
    relevanceDropThreshold: Float,
    enrichmentMaxPerType: Int,
    semanticRetrievalCandidateLimit: Int,
    semanticRetrievalMaxRecalls: Int,
    semanticRetrievalMinScore: Float,
    reviewMaxItemsPerBatch: Int,
    reviewMaxBatchesPerCycle: Int,
    reviewMinItemsForReview: Int,
    reviewConsolidationThreshold: Float,
    reviewMaxConsolidationSuggestions: Int,
    findSkillMaxSkills: Int,
    findSkillMaxAntipatterns: Int
  )
  object Knowledge:
    /**
     * Twenty-six positional parameters, several of the same type; the order here must match the
     * constructor's exactly, because swapping two Floats or Ints still compiles.
     */
    def build(embeddingsEnabled: Boolean, enrichmentEnabled: Boolean, matchThreshold: Float, maxMatchedItems: Int,
              extractionTimeoutMs: Long, maxItems: Int, autoValidateModels: Boolean, deduplicationEnabled: Boolean,
              learningEnabled: Boolean, learningMinActions: Int, learningSimilarityThreshold: Float,
              hybridSearchEnabled: Boolean, vectorWeight: Float, ftsWeight: Float, relevanceDropThreshold: Float,
              enrichmentMaxPerType: Int, semanticRetrievalCandidateLimit: Int, semanticRetrievalMaxRecalls: Int,
              semanticRetrievalMinScore: Float, reviewMaxItemsPerBatch: Int, reviewMaxBatchesPerCycle: Int,
              reviewMinItemsForReview: Int, reviewConsolidationThreshold: Float, reviewMaxConsolidationSuggestions: Int,
              findSkillMaxSkills: Int, findSkillMaxAntipatterns: Int): Knowledge =
      Knowledge(embeddingsEnabled, enrichmentEnabled, matchThreshold, maxMatchedItems, extractionTimeoutMs, maxItems,
        autoValidateModels, deduplicationEnabled, learningEnabled, learningMinActions, learningSimilarityThreshold,
        hybridSearchEnabled, vectorWeight, ftsWeight, relevanceDropThreshold, enrichmentMaxPerType,
        semanticRetrievalCandidateLimit, semanticRetrievalMaxRecalls, semanticRetrievalMinScore, reviewMaxItemsPerBatch,
        reviewMaxBatchesPerCycle, reviewMinItemsForReview, reviewConsolidationThreshold,
        reviewMaxConsolidationSuggestions, findSkillMaxSkills, findSkillMaxAntipatterns)

  /**
   * syncIntervalMinutes must be positive for validate to pass.
   */
  final case class Platform(url: String, apiKey: Option[String], enabled: Boolean, syncIntervalMinutes: Int,
                            submitErrorLogs: Boolean, trustedCaPem: Option[String])
  object Platform:
    def build(url: String, apiKey: Option[String], enabled: Boolean, syncIntervalMinutes: Int, submitErrorLogs: Boolean,
              trustedCaPem: Option[String]): Platform =
      Platform(url, apiKey, enabled, syncIntervalMinutes, submitErrorLogs, trustedCaPem)

  final case class Nlp(enabled: Boolean, modelDirectory: Option[String], language: String, maxTextLength: Int,
                       nerEntityTypes: List[String], cacheModels: Boolean, autoDownloadModels: Boolean, modelBaseUrl: String)
  object Nlp:
    def build(enabled: Boolean, modelDirectory: Option[String], language: String, maxTextLength: Int,
              nerEntityTypes: List[String], cacheModels: Boolean, autoDownloadModels: Boolean, modelBaseUrl: String): Nlp =
      Nlp(enabled, modelDirectory, language, maxTextLength, nerEntityTypes, cacheModels, autoDownloadModels, modelBaseUrl)

  final case class Keyring(enabled: Boolean, autoDetect: Boolean, serviceName: String)
  object Keyring:
    def build(enabled: Boolean, autoDetect: Boolean, serviceName: String): Keyring = Keyring(enabled, autoDetect, serviceName)

  /**
   * Groups the keyring settings with the encryption passphrase; validate does not inspect either
   * of them.
   */
  final case class Secrets(keyring: Keyring, encryptionPassphrase: String)
  object Secrets:
    def build(keyring: Keyring, encryptionPassphrase: String): Secrets = Secrets(keyring, encryptionPassphrase)

  /**
   * Holds the default language and the list of languages on offer.
   */
  final case class I18n(defaultLanguage: String, availableLanguages: List[String])
  object I18n:
    def build(defaultLanguage: String, availableLanguages: List[String]): I18n = I18n(defaultLanguage, availableLanguages)

  /**
   * Holds the OAuth client settings and the token endpoint, passed to the constructor as they are.
   */
  final case class GoogleOAuth(clientId: String, clientSecret: String, redirectUri: String, tokenEndpoint: String)
  object GoogleOAuth:
    def build(clientId: String, clientSecret: String, redirectUri: String, tokenEndpoint: String): GoogleOAuth =
      GoogleOAuth(clientId, clientSecret, redirectUri, tokenEndpoint)
