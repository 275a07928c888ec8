package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.parser.parse
import io.circe.syntax.*

import java.sql.ResultSet
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Try, Using}

/** The kinds of knowledge that learning saves and enrichment matches. */
enum KnowledgeType(val key: String):
  case Skill extends KnowledgeType("skill")
  case Antipattern extends KnowledgeType("antipattern")
  case Entity extends KnowledgeType("entity")

object KnowledgeType:
  def fromKey(key: String): Option[KnowledgeType] = KnowledgeType.values.find(_.key == key)

/** What a piece of knowledge says; its kind decides the fields. A blank name is never saved. */
sealed trait KnowledgeBody:
  def name: String
  def description: String
  def knowledgeType: KnowledgeType
  /** The text that is embedded and indexed for full-text search. */
  def searchText: String

/** A reusable way to reach a goal: when it applies and the instruments it uses. */
final case class SkillKnowledge(
  name: String = "",
  description: String = "",
  guidance: String = "",
  triggerConditions: List[String] = List.empty,
  requiredInstruments: List[String] = List.empty
) extends KnowledgeBody:
  def knowledgeType: KnowledgeType = KnowledgeType.Skill
  def searchText: String = (List(name, description, guidance) ++ triggerConditions ++ requiredInstruments).filter(_.nonEmpty).mkString("\n")

object SkillKnowledge:
  given codec: ConfiguredCodec[SkillKnowledge] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** A mistake to avoid: how bad it is, how to avoid it, its signs and what it leads to. */
final case class AntipatternKnowledge(
  name: String = "",
  description: String = "",
  severity: String = "medium",
  mitigation: String = "",
  indicators: List[String] = List.empty,
  consequence: String = ""
) extends KnowledgeBody:
  def knowledgeType: KnowledgeType = KnowledgeType.Antipattern
  def searchText: String = (List(name, description, mitigation, consequence) ++ indicators).filter(_.nonEmpty).mkString("\n")

object AntipatternKnowledge:
  given codec: ConfiguredCodec[AntipatternKnowledge] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** A named thing an activity dealt with, and what is known about it. */
final case class EntityKnowledge(
  name: String = "",
  entityType: String = "concept",
  description: String = "",
  statements: List[String] = List.empty
) extends KnowledgeBody:
  def knowledgeType: KnowledgeType = KnowledgeType.Entity
  def searchText: String = (List(name, entityType, description) ++ statements).filter(_.nonEmpty).mkString("\n")

object EntityKnowledge:
  given codec: ConfiguredCodec[EntityKnowledge] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** A stored piece of knowledge with its embedding (empty when none could be made). */
final case class KnowledgeItem(
  id: String,
  body: KnowledgeBody,
  embedding: Vector[Float],
  sourceActivityId: Option[String],
  createdAt: Instant
):
  def name: String = body.name
  def description: String = body.description
  def knowledgeType: KnowledgeType = body.knowledgeType

/** A knowledge item and how well it matched a query (0 to 1). */
final case class ScoredKnowledge(item: KnowledgeItem, score: Float)

/** How many items of each kind the store holds, and whether embeddings and learning are on. */
final case class KnowledgeStatus(itemCounts: Map[String, Int], embeddingsEnabled: Boolean, learningEnabled: Boolean)

/**
 * Knowledge items in the shared SQLite database, with an FTS5 index over their text kept in step
 * with every insert.
 */
final class KnowledgeStore(pool: ConnectionPool) extends LazyLogging:

  initSchema()

  private def openConnection() = pool.ds.getConnection()

  private def initSchema(): Unit =
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS knowledge_items (
          id TEXT PRIMARY KEY,
          knowledge_type TEXT NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          body_json TEXT NOT NULL,
          embedding BLOB,
          source_activity_id TEXT,
          created_at TEXT NOT NULL
        )
      """)
      stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_knowledge_items_type ON knowledge_items(knowledge_type)")
      stmt.executeUpdate("""
        CREATE VIRTUAL TABLE IF NOT EXISTS knowledge_fts USING fts5(
          name, body, item_id UNINDEXED, knowledge_type UNINDEXED, tokenize = 'unicode61'
        )
      """)
      stmt.close()
      logger.debug("Knowledge store schema initialized")
    }.recover { case e => logger.error(s"Failed to initialize knowledge store schema: ${e.getMessage}", e) }

  /** Saves the item and its full-text row in one transaction. */
  def insert(item: KnowledgeItem): Try[Unit] =
    Using(openConnection()) { conn =>
      conn.setAutoCommit(false)
      try
        val ins = conn.prepareStatement(
          """INSERT INTO knowledge_items (id, knowledge_type, name, description, body_json, embedding, source_activity_id, created_at)
             VALUES (?, ?, ?, ?, ?, ?, ?, ?)""")
        ins.setString(1, item.id)
        ins.setString(2, item.knowledgeType.key)
        ins.setString(3, item.name)
        ins.setString(4, item.description)
        ins.setString(5, KnowledgeStore.encodeBody(item.body).noSpaces)
        ins.setBytes(6, if item.embedding.isEmpty then null else EmbeddingCodec.encode(item.embedding))
        ins.setString(7, item.sourceActivityId.orNull)
        ins.setString(8, item.createdAt.toString)
        ins.executeUpdate()
        ins.close()
        val fts = conn.prepareStatement("INSERT INTO knowledge_fts (name, body, item_id, knowledge_type) VALUES (?, ?, ?, ?)")
        fts.setString(1, item.name)
        fts.setString(2, item.body.searchText)
        fts.setString(3, item.id)
        fts.setString(4, item.knowledgeType.key)
        fts.executeUpdate()
        fts.close()
        conn.commit()
      catch
        case e: Exception =>
          conn.rollback()
          throw e
      finally conn.setAutoCommit(true)
    }

  /** The newest items of a kind, at most `limit`. */
  def listByType(knowledgeType: KnowledgeType, limit: Int): Try[List[KnowledgeItem]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM knowledge_items WHERE knowledge_type = ? ORDER BY created_at DESC LIMIT ?")
      stmt.setString(1, knowledgeType.key)
      stmt.setInt(2, limit)
      val rs = stmt.executeQuery()
      val items = Iterator.continually(rs).takeWhile(_.next()).flatMap(mapItem).toList
      stmt.close()
      items
    }

  /**
   * Full-text matches of a kind for an FTS5 query, best first, with their bm25 rank (lower is
   * better).
   */
  def searchText(ftsQuery: String, knowledgeType: KnowledgeType, limit: Int): Try[List[(KnowledgeItem, Double)]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        """SELECT k.*, bm25(knowledge_fts) AS rank
           FROM knowledge_fts JOIN knowledge_items k ON k.id = knowledge_fts.item_id
           WHERE knowledge_fts MATCH ? AND knowledge_fts.knowledge_type = ?
           ORDER BY rank LIMIT ?""")
      stmt.setString(1, ftsQuery)
      stmt.setString(2, knowledgeType.key)
      stmt.setInt(3, limit)
      val rs = stmt.executeQuery()
      val hits = Iterator.continually(rs).takeWhile(_.next()).flatMap(r => mapItem(r).map(_ -> r.getDouble("rank"))).toList
      stmt.close()
      hits
    }

  def countByType(): Try[Map[String, Int]] =
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery("SELECT knowledge_type, COUNT(*) FROM knowledge_items GROUP BY knowledge_type")
      val counts = Iterator.continually(rs).takeWhile(_.next()).map(r => r.getString(1) -> r.getInt(2)).toMap
      stmt.close()
      counts
    }

  private def mapItem(rs: ResultSet): Option[KnowledgeItem] =
    for
      knowledgeType <- KnowledgeType.fromKey(rs.getString("knowledge_type"))
      body <- parse(rs.getString("body_json")).toOption.flatMap(KnowledgeStore.decodeBody(knowledgeType, _))
    yield KnowledgeItem(
      id = rs.getString("id"),
      body = body,
      embedding = EmbeddingCodec.decode(rs.getBytes("embedding")),
      sourceActivityId = Option(rs.getString("source_activity_id")),
      createdAt = Instant.parse(rs.getString("created_at"))
    )

object KnowledgeStore:
  def encodeBody(body: KnowledgeBody): Json = body match
    case s: SkillKnowledge       => s.asJson
    case a: AntipatternKnowledge => a.asJson
    case e: EntityKnowledge      => e.asJson

  def decodeBody(knowledgeType: KnowledgeType, json: Json): Option[KnowledgeBody] = knowledgeType match
    case KnowledgeType.Skill       => json.as[SkillKnowledge].toOption
    case KnowledgeType.Antipattern => json.as[AntipatternKnowledge].toOption
    case KnowledgeType.Entity      => json.as[EntityKnowledge].toOption

/**
 * Puts new knowledge into the store with its embedding, as long as the store holds fewer than
 * `max-items` items.
 */
final class KnowledgeIndexer(store: KnowledgeStore, embeddings: EmbeddingService, settings: AtomicReference[AppConfig.Knowledge])
  extends LazyLogging:

  /** The embedding of an item's text; empty when none could be made. */
  def embed(body: KnowledgeBody)(using ExecutionContext): Future[Vector[Float]] =
    embeddings.embed(body.searchText, Some(body.name)).recover { case e =>
      logger.debug("Knowledge embedding failed for '{}': {}", body.name, e.getMessage)
      Vector.empty
    }

  /** The saved item, or None when the store is full. */
  def index(body: KnowledgeBody, sourceActivityId: Option[String], embedding: Vector[Float]): Try[Option[KnowledgeItem]] =
    store.countByType().flatMap { counts =>
      if counts.values.sum >= settings.get().maxItems then
        logger.warn("Knowledge store holds {} items (max-items) - '{}' not saved", counts.values.sum, body.name)
        Try(None)
      else
        val item = KnowledgeItem(UUID.randomUUID().toString, body, embedding, sourceActivityId, Instant.now)
        store.insert(item).map(_ => Some(item))
    }

/**
 * Finds the stored knowledge that fits a text, mixing the cosine similarity of embeddings with the
 * full-text rank by the configured weights.
 */
final class KnowledgeRetriever(store: KnowledgeStore, embeddings: EmbeddingService, settingsRef: AtomicReference[AppConfig.Knowledge])
  extends LazyLogging:

  def settings: AppConfig.Knowledge = settingsRef.get()

  /**
   * Items of a kind that match the text with at least `minScore`, best first, at most `limit`.
   * The candidates are the best `semantic-retrieval.candidate-limit` (or `limit`, if larger) by
   * vector (cosine similarity) and by full text (bm25; scored by the share of the query's words
   * the item holds). With hybrid search on, the score is the weighted mean of both (a side an
   * item is missing from counts 0); with it off, or without a query embedding, one side alone
   * gives the score. Items more than `relevance-drop-threshold` (a share) below the best are
   * dropped.
   */
  def search(text: String, knowledgeType: KnowledgeType, limit: Int, minScore: Float)(using ExecutionContext): Future[List[ScoredKnowledge]] =
    embedQuery(text).map(queryVector => rank(text, queryVector, knowledgeType, limit, minScore))

  /** The embedding of a query; empty when none could be made, so that full text alone ranks. */
  def embedQuery(text: String)(using ExecutionContext): Future[Vector[Float]] =
    if text.trim.isEmpty then Future.successful(Vector.empty)
    else
      embeddings.embed(text).recover { case e =>
        logger.debug("Query embedding failed, full-text search only: {}", e.getMessage)
        Vector.empty
      }

  /** As `search`, with the query's embedding already made. */
  def rank(text: String, queryVector: Vector[Float], knowledgeType: KnowledgeType, limit: Int, minScore: Float): List[ScoredKnowledge] =
    if text.trim.isEmpty || limit <= 0 then List.empty
    else
      val s = settings
      val candidateLimit = math.max(limit, s.semanticRetrievalCandidateLimit)
      val useVector = queryVector.nonEmpty
      val useText = s.hybridSearchEnabled || !useVector

      val vectorHits: Map[String, (KnowledgeItem, Float)] =
        if !useVector then Map.empty
        else
          store.listByType(knowledgeType, s.maxItems).getOrElse(List.empty)
            .filter(_.embedding.nonEmpty)
            .map(item => item -> EmbeddingCodec.cosine(queryVector, item.embedding))
            .sortBy(-_._2).take(candidateLimit)
            .map((item, score) => item.id -> (item, math.max(0f, score))).toMap

      // The full-text index picks the candidates by bm25; each scores the share of the query's
      // words that its text holds.
      val textHits: Map[String, (KnowledgeItem, Float)] =
        val queryTerms = KnowledgeRetriever.terms(text)
        if !useText || queryTerms.isEmpty then Map.empty
        else
          store.searchText(KnowledgeRetriever.ftsQuery(text), knowledgeType, candidateLimit).getOrElse(List.empty)
            .map { (item, _) =>
              val itemTerms = KnowledgeRetriever.terms(item.body.searchText, Int.MaxValue).toSet
              item.id -> (item, queryTerms.count(itemTerms.contains).toFloat / queryTerms.size)
            }.toMap

      val weightSum = s.vectorWeight + s.ftsWeight
      val (vectorWeight, textWeight) = if weightSum > 0f then (s.vectorWeight / weightSum, s.ftsWeight / weightSum) else (0.5f, 0.5f)
      val combined = (vectorHits.keySet ++ textHits.keySet).toList.map { id =>
        val item = vectorHits.get(id).orElse(textHits.get(id)).map(_._1).get
        val vectorScore = vectorHits.get(id).map(_._2).getOrElse(0f)
        val textScore = textHits.get(id).map(_._2).getOrElse(0f)
        val score =
          if useVector && useText then vectorWeight * vectorScore + textWeight * textScore
          else if useVector then vectorScore
          else textScore
        ScoredKnowledge(item, score)
      }.sortBy(-_.score)

      val top = combined.headOption.map(_.score).getOrElse(0f)
      combined
        .filter(_.score >= top * (1f - s.relevanceDropThreshold))
        .filter(_.score >= minScore)
        .take(limit)

  /**
   * How close the closest stored item of the same kind is to this one: 1 for the same name,
   * else the best cosine similarity of the embeddings.
   */
  def closestSimilarity(body: KnowledgeBody, embedding: Vector[Float]): Float =
    val items = store.listByType(body.knowledgeType, settings.maxItems).getOrElse(List.empty)
    if items.exists(_.name.trim.equalsIgnoreCase(body.name.trim)) then 1f
    else if embedding.isEmpty then 0f
    else items.map(i => EmbeddingCodec.cosine(embedding, i.embedding)).maxOption.getOrElse(0f)

object KnowledgeRetriever:
  /** The distinct words of a text (two characters or more, lower case), at most `max`. */
  def terms(text: String, max: Int = 32): List[String] =
    text.toLowerCase.split("[^\\p{L}\\p{N}]+").iterator.filter(_.length >= 2).distinct.take(max).toList

  /** The words of a text as an FTS5 query: each word quoted, any of them matching. */
  def ftsQuery(text: String): String =
    terms(text).map(word => "\"" + word + "\"").mkString(" OR ")

/** The store with its indexer and retriever. */
final case class KnowledgeComponents(store: KnowledgeStore, indexer: KnowledgeIndexer, retriever: KnowledgeRetriever)

/** The manager of the knowledge base, as the services hand it on. */
final class KnowledgeManager
