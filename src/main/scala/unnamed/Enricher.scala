package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit, TimeoutException}
import scala.concurrent.{ExecutionContext, Future, Promise}

/**
 * What enrichment and context building need from the settings an activity runs with: the
 * knowledge services (each absent when off) and the conversation limits.
 */
trait KnowledgeAccess:
  def embeddingService: Option[EmbeddingService]
  def knowledgeRetriever: Option[KnowledgeRetriever]
  def nlpService: Option[NlpService]
  /** How many earlier exchanges of the conversation the context carries (hefty.conversation.max-recent-activities). */
  def maxRecentActivities: Int
  /** How long enrichment may take before reasoning starts without it (hefty.conversation.enrichment-timeout-ms). */
  def enrichmentTimeoutMs: Int

/** Fails a future that has not completed within the given time. */
object KnowledgeTimeouts:
  private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { (task: Runnable) =>
    val thread = new Thread(task, "knowledge-timeouts")
    thread.setDaemon(true)
    thread
  }

  /** A limit of zero or less waits without end. */
  def within[T](future: Future[T], timeoutMs: Long, what: String): Future[T] =
    if timeoutMs <= 0 || future.isCompleted then future
    else
      val promise = Promise[T]()
      val timer = scheduler.schedule(
        (() => promise.tryFailure(new TimeoutException(s"$what did not complete within $timeoutMs ms"))): Runnable,
        timeoutMs, TimeUnit.MILLISECONDS)
      future.onComplete { result =>
        timer.cancel(false)
        promise.tryComplete(result)
      }(using ExecutionContext.parasitic)
      promise.future

/**
 * Finds what is known about a new activity's message before reasoning starts: the stored skills,
 * antipatterns and entities that match it (`match-threshold`, `max-matched-items`), and, when NLP
 * models are present, its language and named entities.
 */
object Enricher extends LazyLogging:

  def enrich(activity: Activity, config: KnowledgeAccess, pinnedKnowledgeIds: List[String])(using ExecutionContext): Future[Enrichment] =
    val text = activity.input.rawText.orElse(activity.input.instruction).getOrElse("")
    val matchText = (text :: pinnedKnowledgeIds).filter(_.trim.nonEmpty).mkString("\n")
    val knowledgeF = config.knowledgeRetriever.filter(_.settings.enrichmentEnabled) match
      case Some(retriever) => matchKnowledge(matchText, retriever)
      case None            => Future.successful(Enrichment.empty)
    val nlpF = Future(detect(text, config.nlpService)).recover { case e =>
      logger.debug("NLP detection failed: {}", e.getMessage)
      (None, List.empty)
    }
    val enrichmentF =
      for
        knowledge <- knowledgeF
        (language, entities) <- nlpF
      yield knowledge.copy(detectedLanguage = language, detectedEntities = entities)
    KnowledgeTimeouts.within(enrichmentF, config.enrichmentTimeoutMs.toLong, "Enrichment")

  /**
   * Adds to an enrichment what matches further texts (such as the output of the actions run so
   * far): knowledge not matched yet and newly detected entities. The language stays that of the
   * user's message.
   */
  def refine(current: Enrichment, texts: List[String], retriever: KnowledgeRetriever, nlpService: Option[NlpService])(using ExecutionContext): Future[Enrichment] =
    val text = texts.filter(_.trim.nonEmpty).mkString("\n")
    val settings = retriever.settings
    val limit = settings.enrichmentMaxPerType
    val knowledgeF = if settings.enrichmentEnabled then matchKnowledge(text, retriever) else Future.successful(Enrichment.empty)
    val entitiesF = Future(detect(text, nlpService)._2).recover { case _ => List.empty }
    for
      found <- knowledgeF
      entities <- entitiesF
    yield current.copy(
      matchedSkills = (current.matchedSkills ++ found.matchedSkills).distinctBy(_.name).take(limit),
      matchedAntipatterns = (current.matchedAntipatterns ++ found.matchedAntipatterns).distinctBy(_.name).take(limit),
      entityReferences = (current.entityReferences ++ found.entityReferences).distinctBy(_.name).take(limit),
      detectedEntities = (current.detectedEntities ++ entities).distinctBy(e => (e.text, e.entityType)).take(limit)
    )

  private def matchKnowledge(text: String, retriever: KnowledgeRetriever)(using ExecutionContext): Future[Enrichment] =
    if text.trim.isEmpty then Future.successful(Enrichment.empty)
    else
      val settings = retriever.settings
      val limit = math.min(settings.maxMatchedItems, settings.enrichmentMaxPerType)
      retriever.embedQuery(text).map { queryVector =>
        def matches(knowledgeType: KnowledgeType): List[KnowledgeBody] =
          val scored = retriever.rank(text, queryVector, knowledgeType, limit, settings.matchThreshold)
          if scored.nonEmpty then
            logger.debug("Matched {} {}(s): {}", scored.size, knowledgeType.key,
              scored.map(s => f"${s.item.name.take(40)} (${s.score}%.2f)").mkString(", "))
          scored.map(_.item.body)
        Enrichment(
          matchedSkills = matches(KnowledgeType.Skill).collect { case s: SkillKnowledge =>
            MatchedSkill(s.name, if s.guidance.nonEmpty then s.guidance else s.description, s.triggerConditions, s.requiredInstruments)
          },
          matchedAntipatterns = matches(KnowledgeType.Antipattern).collect { case a: AntipatternKnowledge =>
            MatchedAntipattern(a.name, a.severity, if a.mitigation.nonEmpty then a.mitigation else a.description, a.indicators, a.consequence)
          },
          entityReferences = matches(KnowledgeType.Entity).collect { case e: EntityKnowledge =>
            EntityReference(e.name, e.entityType, if e.statements.nonEmpty then e.statements else List(e.description).filter(_.nonEmpty))
          }
        )
      }

  private def detect(text: String, nlpService: Option[NlpService]): (Option[String], List[DetectedEntity]) =
    nlpService.filter(_.isAvailable) match
      case Some(nlp) if text.trim.nonEmpty => (nlp.detectLanguage(text), nlp.detectEntities(text))
      case _                               => (None, List.empty)

/** A message of the conversation context that reasoning starts with. */
type ContextMessage = ChatMessage

/**
 * Builds the conversation context of a new activity: the earlier completed exchanges of the
 * conversation (`max-recent-activities`), preceded by the user's similar exchanges from other
 * conversations that the activity embeddings recall (`semantic-retrieval.*`).
 */
object Contextualizer extends LazyLogging:

  def contextualize(conversation: Conversation, store: ConversationStore, config: KnowledgeAccess, activityId: String)(using ExecutionContext): Future[List[ContextMessage]] =
    Future {
      val limit = math.max(0, config.maxRecentActivities)
      if limit == 0 then List.empty
      else
        store.listRecentActivities(conversation.id, limit + 1).get
          .filter(a => a.id != activityId && a.status == ActivityStatus.Completed && a.response.isDefined)
          .takeRight(limit)
          .flatMap(exchange)
    }.flatMap { history =>
      recall(conversation, store, config, activityId).recover { case e =>
        logger.debug("Recalling similar activities failed: {}", e.getMessage)
        List.empty
      }.map(_ ++ history)
    }

  private def exchange(activity: Activity): List[ChatMessage] =
    val request = activity.input.rawText.orElse(activity.input.instruction).getOrElse("")
    List(ChatMessage("user", request), ChatMessage("assistant", activity.response.getOrElse("")))

  private def recall(conversation: Conversation, store: ConversationStore, config: KnowledgeAccess, activityId: String)(using ExecutionContext): Future[List[ChatMessage]] =
    (config.embeddingService, config.knowledgeRetriever.map(_.settings)) match
      case (Some(embeddings), Some(settings)) if settings.semanticRetrievalMaxRecalls > 0 =>
        val query = store.findActivity(activityId).toOption.flatten.flatMap(_.input.rawText).getOrElse("")
        if query.trim.isEmpty then Future.successful(List.empty)
        else
          embeddings.embed(query, Some(query.take(200))).map { vector =>
            store.searchSimilarActivities(vector, settings.semanticRetrievalCandidateLimit)
              .filter(_._2 >= settings.semanticRetrievalMinScore)
              .iterator
              .flatMap((id, score) => store.findActivity(id).toOption.flatten.map(_ -> score))
              .filter((a, _) => a.id != activityId && a.conversationId != conversation.id &&
                a.status == ActivityStatus.Completed && a.response.isDefined)
              // Only the same user's conversations are recalled.
              .filter((a, _) => store.findConversation(a.conversationId).toOption.flatten.exists(_.publicKey == conversation.publicKey))
              .take(settings.semanticRetrievalMaxRecalls)
              .map { (a, score) =>
                val request = a.input.rawText.orElse(a.input.instruction).getOrElse("")
                ChatMessage("system",
                  f"Related earlier exchange (similarity $score%.2f):\nUser: $request\nAssistant: ${a.response.getOrElse("")}")
              }
              .toList
          }
      case _ => Future.successful(List.empty)
