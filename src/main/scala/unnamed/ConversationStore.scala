/*
 * Persists conversations, their activities and actions, activity embeddings and external-thread
 * bridge mappings in SQLite through connections taken from the pool, and every public method
 * except the similarity search wraps its work in a Try. Construction builds the schema first and
 * then, if an extension path is given, loads the vec extension and creates the vec_activities
 * index, whose success is recorded in the shared _vecReady flag. Reads map rows back through
 * mapConversation and mapActivity, which replace unreadable JSON or unknown statuses with defaults
 * rather than failing. Embedding writes go to activity_embeddings first and are then mirrored into
 * vec_activities under the same rowid, which is how searches map vector hits back to activity ids.
 * Deletion and usage-stats merging run inside explicit BEGIN IMMEDIATE transactions.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Encoder
import io.circe.parser._
import io.circe.syntax._
import java.sql.ResultSet
import java.time.Instant
import scala.util.{Success, Try, Using}

/**
 * The constructor opens connections right away: the schema is created first, then the optional vec
 * index, and any failure in either step is logged rather than thrown.
 */
class ConversationStore(pool: ConnectionPool, vecExtensionPath: Option[String]) extends LazyLogging {

  /**
   * This field must be declared above the two init calls: class-body initialisers run in order, so
   * a declaration placed after initVecIndex would reset the flag to false once the index was
   * ready. It is volatile because it is written during construction and read by every vector
   * method.
   */
  @volatile private var _vecReady: Boolean = false
  initSchema()
  initVecIndex()

  private def openConnection() = pool.ds.getConnection()

  /**
   * The tables are created with IF NOT EXISTS, so running this against an existing database
   * changes nothing. Errors are only logged by the recover below, so the store can be constructed
   * even when its tables are not usable.
   */
  private def initSchema(): Unit = {
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS conversations (
          id TEXT PRIMARY KEY,
          session_id TEXT NOT NULL,
          public_key TEXT NOT NULL,
          title TEXT NOT NULL,
          status TEXT NOT NULL,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          activity_count INTEGER NOT NULL DEFAULT 0,
          token_estimate INTEGER NOT NULL DEFAULT 0
        )
      """)
      stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_conversations_public_key ON conversations(public_key)
      """)
      stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_conversations_status ON conversations(status)
      """)
      stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS activities (
          id TEXT PRIMARY KEY,
          conversation_id TEXT NOT NULL,
          input_json TEXT NOT NULL,
          tags_json TEXT,
          enrichment_json TEXT,
          conversation_context TEXT,
          response TEXT,
          status TEXT NOT NULL,
          created_at TEXT NOT NULL,
          completed_at TEXT,
          metadata_json TEXT,
          FOREIGN KEY (conversation_id) REFERENCES conversations(id)
        )
      """)
      // SQLite has no ADD COLUMN IF NOT EXISTS, so the ALTER statements are run on every start-up
      // and their failure is ignored: it adds the column to an existing table that lacks it and
      // fails harmlessly when the column is already there.
      try {
        stmt.executeUpdate("ALTER TABLE activities ADD COLUMN metadata_json TEXT")
      } catch {
        case _: Exception => ()
      }
      try {
        stmt.executeUpdate("ALTER TABLE conversations ADD COLUMN usage_stats_json TEXT")
      } catch {
        case _: Exception => ()
      }
      stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_activities_conversation_id ON activities(conversation_id)
      """)
      stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS actions (
          id TEXT PRIMARY KEY,
          activity_id TEXT NOT NULL,
          action_type TEXT NOT NULL,
          target TEXT NOT NULL,
          result_json TEXT,
          timestamp TEXT NOT NULL,
          FOREIGN KEY (activity_id) REFERENCES activities(id)
        )
      """)
      stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_actions_activity_id ON actions(activity_id)
      """)
      stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS activity_embeddings (
          activity_id TEXT PRIMARY KEY,
          embedding BLOB NOT NULL,
          FOREIGN KEY (activity_id) REFERENCES activities(id)
        )
      """)
      stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS conversation_bridge_map (
          channel_type TEXT NOT NULL,
          external_thread_id TEXT NOT NULL,
          conversation_id TEXT NOT NULL,
          public_key TEXT NOT NULL,
          created_at TEXT NOT NULL,
          PRIMARY KEY (channel_type, external_thread_id)
        )
      """)
      // Same idempotent ALTER pattern for source_json, which mapConversation also reads
      // defensively.
      try {
        stmt.executeUpdate("ALTER TABLE conversations ADD COLUMN source_json TEXT")
      } catch {
        case _: Exception => ()
      }
      stmt.close()
      logger.debug("Conversation store schema initialized")
    }.recover {
      case e => logger.error(s"Failed to initialize conversation store schema: ${e.getMessage}", e)
    }
  }

  // ---- Conversation CRUD ----

  def saveConversation(conversation: Conversation): Try[Unit] = {
    // INSERT OR REPLACE writes the whole row, so the conversation value passed in becomes the
    // stored state of every listed column. Statuses are stored lower-cased and instants as
    // Instant.toString text, which mapConversation reads back case-insensitively and with
    // Instant.parse.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO conversations 
        (id, session_id, public_key, title, status, created_at, updated_at, activity_count, token_estimate, usage_stats_json, source_json)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, conversation.id)
      stmt.setString(2, conversation.sessionId)
      stmt.setString(3, conversation.publicKey)
      stmt.setString(4, conversation.title)
      stmt.setString(5, conversation.status.toString.toLowerCase)
      stmt.setString(6, conversation.createdAt.toString)
      stmt.setString(7, conversation.updatedAt.toString)
      stmt.setInt(8, conversation.activityCount)
      stmt.setInt(9, conversation.tokenEstimate)
      stmt.setString(10, conversation.usageStats.map(_.asJson.noSpaces).orNull)
      // usage_stats_json and source_json are NULL when the Option is empty, which mapConversation
      // turns back into None.
      stmt.setString(11, conversation.source.map(src => Encoder[ConversationSource].apply(src).noSpaces).orNull)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  def findConversation(id: String): Try[Option[Conversation]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("SELECT * FROM conversations WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val result = if (rs.next()) Some(mapConversation(rs)) else None
      stmt.close()
      result
    }
  }

  /**
   * The literal 'archived' matches because statuses are always written lower-cased. Of the
   * remaining rows for the session, the one with the greatest updated_at text is returned, or None
   * if there is none.
   */
  def findLatestConversationBySession(sessionId: String): Try[Option[Conversation]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM conversations WHERE session_id = ? AND status != 'archived' ORDER BY updated_at DESC LIMIT 1"
      )
      stmt.setString(1, sessionId)
      val rs = stmt.executeQuery()
      val result = if (rs.next()) Some(mapConversation(rs)) else None
      stmt.close()
      result
    }
  }

  def listConversations(
    publicKey: String,
    status: Option[ConversationStatus],
    limit: Int,
    offset: Int
  ): Try[List[Conversation]] = {
    Using(openConnection()) { conn =>
      // The bind positions shift with the filter: with a status, limit and offset go to positions
      // 3 and 4; without one, to 2 and 3. For example, status None, limit 20 and offset 40 bind 20
      // to position 2 and 40 to position 3.
      val sql = status match {
        case Some(_) =>
          "SELECT * FROM conversations WHERE public_key = ? AND status = ? ORDER BY updated_at DESC LIMIT ? OFFSET ?"
        case None =>
          "SELECT * FROM conversations WHERE public_key = ? ORDER BY updated_at DESC LIMIT ? OFFSET ?"
      }
      val stmt = conn.prepareStatement(sql)
      stmt.setString(1, publicKey)
      status match {
        case Some(st) =>
          stmt.setString(2, st.toString.toLowerCase)
          stmt.setInt(3, limit)
          stmt.setInt(4, offset)
        case None =>
          stmt.setInt(2, limit)
          stmt.setInt(3, offset)
      }
      val rs = stmt.executeQuery()
      val results = rows(rs)(mapConversation)
      stmt.close()
      results
    }
  }

  /**
   * Uses the same optional status filter as listConversations, so the count matches the rows that
   * paging walks through. The fallback 0 applies only if the query yields no row.
   */
  def countConversations(publicKey: String, status: Option[ConversationStatus]): Try[Int] = {
    Using(openConnection()) { conn =>
      val sql = status match {
        case Some(_) => "SELECT COUNT(*) FROM conversations WHERE public_key = ? AND status = ?"
        case None => "SELECT COUNT(*) FROM conversations WHERE public_key = ?"
      }
      val stmt = conn.prepareStatement(sql)
      stmt.setString(1, publicKey)
      status.foreach(st => stmt.setString(2, st.toString.toLowerCase))
      val rs = stmt.executeQuery()
      val count = if (rs.next()) rs.getInt(1) else 0
      stmt.close()
      count
    }
  }

  def updateConversationStatus(id: String, status: ConversationStatus): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE conversations SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  def updateConversationTitle(id: String, title: String): Try[Unit] = {
    Using(openConnection()) { conn =>
      // Renaming also touches updated_at, so a renamed conversation moves to the top of the
      // updated_at-ordered listings; updateConversationStatus leaves updated_at unchanged.
      val stmt = conn.prepareStatement("UPDATE conversations SET title = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, title)
      stmt.setString(2, Instant.now.toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  /**
   * Returns the ids of the deleted activities, collected before any row is removed. BEGIN
   * IMMEDIATE takes the write lock at the start, so other connections cannot add activities
   * between the read and the deletes. Any failure rolls back and is rethrown, which Using turns
   * into a Failure.
   */
  def deleteConversation(id: String): Try[List[String]] = {
    Using(openConnection()) { conn =>
      val begin = conn.createStatement()
      begin.execute("BEGIN IMMEDIATE")
      begin.close()
      try {
        val actStmt = conn.prepareStatement("SELECT id FROM activities WHERE conversation_id = ?")
        actStmt.setString(1, id)
        val actRs = actStmt.executeQuery()
        val activityIds = rows(actRs)(_.getString("id"))
        actStmt.close()

        // The vec rows are removed first because their rowids can only be found by joining through
        // activity_embeddings and activities, which are deleted next. The extension is loaded on
        // this connection because vec0 is available only on connections where it has been loaded,
        // and a failure here is ignored so the relational delete still goes ahead.
        if (_vecReady) {
          try {
            loadVecExtension(conn)
            val delVec = conn.prepareStatement(
              """DELETE FROM vec_activities WHERE rowid IN (
                   SELECT ae.rowid FROM activity_embeddings ae
                   JOIN activities a ON a.id = ae.activity_id
                   WHERE a.conversation_id = ?
                 )"""
            )
            delVec.setString(1, id)
            delVec.executeUpdate()
            delVec.close()
          } catch {
            case _: Exception => ()
          }
        }

        // Child tables are cleared before their parents (embeddings and actions, then activities,
        // then the conversation), so no remaining row references a deleted one.
        val delEmb = conn.prepareStatement("DELETE FROM activity_embeddings WHERE activity_id IN (SELECT id FROM activities WHERE conversation_id = ?)")
        delEmb.setString(1, id)
        delEmb.executeUpdate()
        delEmb.close()

        val delActions = conn.prepareStatement("DELETE FROM actions WHERE activity_id IN (SELECT id FROM activities WHERE conversation_id = ?)")
        delActions.setString(1, id)
        delActions.executeUpdate()
        delActions.close()

        val delActivities = conn.prepareStatement("DELETE FROM activities WHERE conversation_id = ?")
        delActivities.setString(1, id)
        delActivities.executeUpdate()
        delActivities.close()

        val delConv = conn.prepareStatement("DELETE FROM conversations WHERE id = ?")
        delConv.setString(1, id)
        delConv.executeUpdate()
        delConv.close()

        val commit = conn.createStatement()
        commit.execute("COMMIT")
        commit.close()

        activityIds
      } catch {
        case e: Exception =>
          try {
            val rollback = conn.createStatement()
            rollback.execute("ROLLBACK")
            rollback.close()
          } catch {
            case _: Exception => ()
          }
          throw e
      }
    }
  }

  /**
   * The increment happens in SQL rather than as a read and a write in Scala, so concurrent calls
   * each add one. It also refreshes updated_at.
   */
  def incrementActivityCount(id: String): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "UPDATE conversations SET activity_count = activity_count + 1, updated_at = ? WHERE id = ?"
      )
      stmt.setString(1, Instant.now.toString)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  /**
   * BEGIN IMMEDIATE serialises this read-modify-write across connections, so concurrent merges add
   * up instead of overwriting each other. A missing row, NULL or unparsable JSON starts from
   * UsageStats.empty. For an unknown id the UPDATE matches nothing, yet the merged value is
   * still returned.
   */
  def mergeUsageStats(id: String, usage: UsageStats): Try[UsageStats] = {
    Using(openConnection()) { conn =>
      val begin = conn.createStatement()
      begin.execute("BEGIN IMMEDIATE")
      begin.close()
      try {
        val readStmt = conn.prepareStatement("SELECT usage_stats_json FROM conversations WHERE id = ?")
        readStmt.setString(1, id)
        val rs = readStmt.executeQuery()
        val current = if (rs.next()) {
          Option(rs.getString("usage_stats_json")).flatMap { json =>
            parse(json).flatMap(_.as[UsageStats]).toOption
          }.getOrElse(UsageStats.empty)
        } else {
          UsageStats.empty
        }
        readStmt.close()

        val merged = current.merge(usage)

        val writeStmt = conn.prepareStatement("UPDATE conversations SET usage_stats_json = ?, updated_at = ? WHERE id = ?")
        writeStmt.setString(1, merged.asJson.noSpaces)
        writeStmt.setString(2, Instant.now.toString)
        writeStmt.setString(3, id)
        writeStmt.executeUpdate()
        writeStmt.close()

        val commit = conn.createStatement()
        commit.execute("COMMIT")
        commit.close()

        merged
      } catch {
        case e: Exception =>
          // The conversation id and error text go only to debug output; the warning line carries
          // no details.
          logger.debug(s"Rolling back usage stats transaction [conversationId=$id, error=${e.getMessage}]")
          logger.warn("Rolling back usage stats transaction")
          try {
            val rollback = conn.createStatement()
            rollback.execute("ROLLBACK")
            rollback.close()
          } catch {
            case _: Exception => ()
          }
          throw e
      }
    }
  }

  // ---- Activity CRUD ----

  def saveActivity(activity: Activity): Try[Unit] = {
    // REPLACE deletes the old row and inserts a new one, so a column not listed here, such as
    // metadata_json, is reset to NULL. updateActivityMetadata therefore has to run after the last
    // saveActivity for an activity if its metadata is to be kept.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO activities 
        (id, conversation_id, input_json, tags_json, enrichment_json, conversation_context, response, status, created_at, completed_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, activity.id)
      stmt.setString(2, activity.conversationId)
      stmt.setString(3, activity.input.asJson.noSpaces)
      stmt.setString(4, null)
      stmt.setString(5, activity.enrichment.map(_.asJson.noSpaces).orNull)
      stmt.setString(6, activity.conversationContext.orNull)
      stmt.setString(7, activity.response.orNull)
      stmt.setString(8, activity.status.toString.toLowerCase)
      stmt.setString(9, activity.createdAt.toString)
      stmt.setString(10, activity.completedAt.map(_.toString).orNull)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  def findActivity(id: String): Try[Option[Activity]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("SELECT * FROM activities WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val result = if (rs.next()) Some(mapActivity(rs)) else None
      stmt.close()
      result
    }
  }

  /**
   * The rows are fetched newest-first so that LIMIT and OFFSET page backwards from the latest
   * activity, then reversed so that each page reads oldest to newest. For example, with activities
   * a1 to a5, limit 2 and offset 0, the query yields a5, a4 and the method returns a4, a5.
   */
  def listRecentActivities(
    conversationId: String,
    limit: Int,
    offset: Int = 0
  ): Try[List[Activity]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at DESC LIMIT ? OFFSET ?"
      )
      stmt.setString(1, conversationId)
      stmt.setInt(2, limit)
      stmt.setInt(3, offset)
      val rs = stmt.executeQuery()
      val results = rows(rs)(mapActivity)
      stmt.close()
      results.reverse
    }
  }

  def listActivitiesChronological(conversationId: String): Try[List[Activity]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at ASC"
      )
      stmt.setString(1, conversationId)
      val rs = stmt.executeQuery()
      val results = rows(rs)(mapActivity)
      stmt.close()
      results
    }
  }

  def updateActivityStatus(id: String, status: ActivityStatus): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  /**
   * completed_at is set to now only for Completed or Failed. Any other status writes NULL, which
   * clears a completion time stored earlier.
   */
  def completeActivity(id: String, response: String, status: ActivityStatus): Try[Unit] = {
    Using(openConnection()) { conn =>
      val completedAt = if (status == ActivityStatus.Completed || status == ActivityStatus.Failed) {
        Instant.now.toString
      } else {
        null
      }
      val stmt = conn.prepareStatement(
        "UPDATE activities SET response = ?, status = ?, completed_at = ? WHERE id = ?"
      )
      stmt.setString(1, response)
      stmt.setString(2, status.toString.toLowerCase)
      stmt.setString(3, completedAt)
      stmt.setString(4, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  def updateActivityEnrichment(id: String, enrichment: Enrichment): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET enrichment_json = ? WHERE id = ?")
      stmt.setString(1, enrichment.asJson.noSpaces)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  def updateActivityContext(id: String, context: String): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET conversation_context = ? WHERE id = ?")
      stmt.setString(1, context)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  /**
   * Both values are stored in one JSON object, with usageStats as JSON null when it is absent.
   * mapActivity reads the reasoningLoops and usageStats fields back from this object.
   */
  def updateActivityMetadata(id: String, reasoningLoops: List[ReasoningLoop], usageStats: Option[UsageStats]): Try[Unit] = {
    Using(openConnection()) { conn =>
      val json = io.circe.Json.obj(
        "reasoningLoops" -> reasoningLoops.asJson,
        "usageStats" -> usageStats.map(_.asJson).getOrElse(io.circe.Json.Null)
      )
      val stmt = conn.prepareStatement("UPDATE activities SET metadata_json = ? WHERE id = ?")
      stmt.setString(1, json.noSpaces)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  // ---- Embedding storage ----

  def listActivityIdsWithEmbeddings(): Try[List[String]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery("SELECT activity_id FROM activity_embeddings")
      val results = rows(rs)(_.getString("activity_id"))
      rs.close()
      stmt.close()
      results
    }
  }

  /**
   * ON CONFLICT DO UPDATE changes the row in place, so an existing embedding keeps its rowid.
   * vec_activities is keyed by that rowid, so replacing the row instead would break the link
   * between them.
   */
  def saveEmbedding(activityId: String, vector: Vector[Float]): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "INSERT INTO activity_embeddings (activity_id, embedding) VALUES (?, ?) " +
          "ON CONFLICT(activity_id) DO UPDATE SET embedding = excluded.embedding"
      )
      stmt.setString(1, activityId)
      stmt.setBytes(2, EmbeddingCodec.encode(vector))
      stmt.executeUpdate()
      stmt.close()
    }.flatMap { _ =>
      // When the index is ready the vector is mirrored into vec_activities. A failed vec write is
      // logged inside runVecOperation and becomes None, so the result is still Success once the
      // relational write has succeeded.
      if (_vecReady) {
        Try(saveEmbeddingRow(activityId, vector)).map(_ => ())
      } else {
        Success(())
      }
    }
  }

  // ---- Vector search ----

  def searchSimilarActivities(vector: Vector[Float], limit: Int): List[(String, Float)] = {
    // Returns (activity id, score) pairs with the highest score first. The result is empty when
    // the index is not ready, the vector is empty, the limit is zero or negative, there are no
    // embeddings, or the vec operation fails.
    if (!_vecReady || vector.isEmpty || limit <= 0) List.empty
    else {
      runVecOperation { conn =>
        val stmt = conn.createStatement()
        val countRs = stmt.executeQuery("SELECT COUNT(*) FROM activity_embeddings")
        // The MATCH query runs only when activity_embeddings holds at least one row; otherwise an
        // empty list is returned straight away.
        val hasEmbeddings = countRs.next() && countRs.getInt(1) > 0
        countRs.close()
        stmt.close()

        if (!hasEmbeddings) List.empty
        else {
          // vec0 takes the neighbour count through the k constraint, so the Int limit is written
          // directly into the SQL text. The hits are joined back to activity_embeddings on the
          // shared rowid to recover activity ids.
          val ps = conn.prepareStatement(
            s"""
          SELECT ae.activity_id, sub.distance
          FROM (
            SELECT rowid, distance
            FROM vec_activities
            WHERE embedding MATCH ?
            AND k = $limit
          ) sub
          JOIN activity_embeddings ae ON ae.rowid = sub.rowid
        """
          )
          ps.setBytes(1, EmbeddingCodec.encode(vector))

          val rs = ps.executeQuery()
          val buf = scala.collection.mutable.ListBuffer.empty[(String, Float)]
          while (rs.next()) {
            val id = rs.getString("activity_id")
            // The table is declared with the cosine metric, so a distance of 0.25 becomes a score
            // of 0.75, with larger meaning more similar.
            val score = 1.0f - rs.getFloat("distance")
            buf += ((id, score))
          }
          rs.close()
          ps.close()
          buf.toList.sortBy(-_._2)
        }
      }.getOrElse(List.empty)
    }
  }

  // ---- Bridge map ----

  def findConversationIdByBridge(channelType: String, externalThreadId: String): Try[Option[String]] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT conversation_id FROM conversation_bridge_map WHERE channel_type = ? AND external_thread_id = ?"
      )
      stmt.setString(1, channelType)
      stmt.setString(2, externalThreadId)
      val rs = stmt.executeQuery()
      val result = if (rs.next()) Some(rs.getString("conversation_id")) else None
      stmt.close()
      result
    }
  }

  /**
   * The mapping is keyed by channel type plus external thread id, so saving the same pair again
   * points it at the new conversation and resets created_at.
   */
  def saveBridge(channelType: String, externalThreadId: String, conversationId: String, publicKey: String): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO conversation_bridge_map (channel_type, external_thread_id, conversation_id, public_key, created_at) VALUES (?, ?, ?, ?, ?)"
      )
      stmt.setString(1, channelType)
      stmt.setString(2, externalThreadId)
      stmt.setString(3, conversationId)
      stmt.setString(4, publicKey)
      stmt.setString(5, Instant.now.toString)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  def deleteBridge(channelType: String, externalThreadId: String): Try[Unit] = {
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "DELETE FROM conversation_bridge_map WHERE channel_type = ? AND external_thread_id = ?"
      )
      stmt.setString(1, channelType)
      stmt.setString(2, externalThreadId)
      stmt.executeUpdate()
      stmt.close()
    }
  }

  // ---- sqlite-vec initialisation helpers ----

  private def initVecIndex(): Unit = {
    // The index is created only when an extension path is configured. When it is not, _vecReady
    // stays false and every vector method returns early.
    vecExtensionPath match {
      case Some(_) =>
        try {
          pool.withConnection { conn =>
            loadVecExtension(conn)
            val stmt = conn.createStatement()
            // Stored and query vectors are packed by EmbeddingCodec into this float[768] column.
            val createSql = """
              CREATE VIRTUAL TABLE IF NOT EXISTS vec_activities USING vec0(
                embedding float[768] distance_metric=cosine
              )
            """
            try {
              stmt.execute(createSql)
            } catch {
              // A table left by an older, incompatible vec0 version cannot be opened; rebuild it
              case e: java.sql.SQLException if e.getMessage != null && e.getMessage.contains("error during initialization") =>
                logger.warn("Incompatible vec_activities table from previous version — dropping and recreating")
                stmt.execute("DROP TABLE IF EXISTS vec_activities")
                // IF NOT EXISTS is removed so that the retry fails loudly instead of silently
                // keeping a table that still exists.
                stmt.execute(createSql.replace("IF NOT EXISTS ", ""))
            }
            stmt.close()
            _vecReady = true
            logger.debug("Activity vec index initialized")
          }
        } catch {
          // Any failure while loading the extension or creating the table leaves _vecReady false,
          // and the store continues without the vector index.
          case e: Exception =>
            logger.warn(s"Activity vec index unavailable (text fallback active): ${e.getMessage}")
            _vecReady = false
        }
      case None =>
        logger.debug("No vec extension configured — activity search will use text matching")
    }
  }

  private def loadVecExtension(conn: java.sql.Connection): Unit = {
    vecExtensionPath.foreach { path =>
      try {
        val checkStmt = conn.createStatement()
        val rs = checkStmt.executeQuery("SELECT name FROM pragma_module_list WHERE name = 'vec0'")
        val moduleExists = rs.next()
        rs.close()
        checkStmt.close()
        if (!moduleExists) {
          val stmt = conn.prepareStatement("SELECT load_extension(?)")
          stmt.setString(1, path)
          stmt.execute()
          stmt.close()
        }
      } catch {
        case e: java.sql.SQLException =>
          logger.warn(s"Failed to load sqlite extension '$path': ${e.getMessage} — ${SqliteExtensions.loadFailureHint(path)}")
      }
    }
  }

  /**
   * Returns None when the index is not ready or the operation throws. The recover logs the error
   * and rethrows it, so toOption turns it into None. Only non-fatal throwables are caught by Try.
   */
  private def runVecOperation[T](f: java.sql.Connection => T): Option[T] = {
    if (!_vecReady) None
    else {
      Try(runWithVecLoaded(f)).recover {
        case e: Throwable =>
          logger.warn(s"Vec operation failed: ${e.getMessage}")
          throw e
      }.toOption
    }
  }

  /**
   * Loads the extension on the borrowed connection before running f, because vec_activities cannot
   * be used on a connection without it.
   */
  private def runWithVecLoaded[T](f: java.sql.Connection => T): T = {
    pool.withConnection { conn =>
      loadVecExtension(conn)
      f(conn)
    }
  }

  /**
   * Looks up the activity_embeddings rowid and rewrites the vec row under that rowid as a delete
   * followed by an insert. If no embedding row exists for the activity, nothing is written to
   * vec_activities.
   */
  private def saveEmbeddingRow(activityId: String, vector: Vector[Float]): Option[Unit] = {
    runVecOperation { conn =>
      val ps = conn.prepareStatement(
        "SELECT rowid FROM activity_embeddings WHERE activity_id = ?"
      )
      ps.setString(1, activityId)
      val rs = ps.executeQuery()
      if (rs.next()) {
        val rid = rs.getLong(1)
        rs.close()
        ps.close()

        val del = conn.prepareStatement("DELETE FROM vec_activities WHERE rowid = ?")
        del.setLong(1, rid)
        del.executeUpdate()
        del.close()

        val ins = conn.prepareStatement("INSERT INTO vec_activities(rowid, embedding) VALUES (?, ?)")
        ins.setLong(1, rid)
        ins.setBytes(2, EmbeddingCodec.encode(vector))
        ins.executeUpdate()
        ins.close()
      } else {
        rs.close()
        ps.close()
      }
    }
  }

  // ---- Internal helpers ----

  private def rows[T](rs: ResultSet)(f: ResultSet => T): List[T] = {
    Iterator.continually(rs).takeWhile(_.next()).map(f).toList
  }

  private def mapConversation(rs: ResultSet): Conversation = {
    val usageStats = Option(rs.getString("usage_stats_json"))
    // source_json is read inside a try, so a result set without that column yields None instead of
    // an exception.
    val source = try { Option(rs.getString("source_json")) } catch { case _: Exception => None }
    Conversation(
      id = rs.getString("id"),
      sessionId = rs.getString("session_id"),
      publicKey = rs.getString("public_key"),
      title = rs.getString("title"),
      status = ConversationStatus.values.find(_.toString.equalsIgnoreCase(rs.getString("status")))
        .getOrElse(ConversationStatus.Idle),
      createdAt = Instant.parse(rs.getString("created_at")),
      updatedAt = Instant.parse(rs.getString("updated_at")),
      activityCount = rs.getInt("activity_count"),
      tokenEstimate = rs.getInt("token_estimate"),
      usageStats = usageStats.flatMap(s => parse(s).flatMap(_.as[UsageStats]).toOption),
      source = source.flatMap(s => parse(s).flatMap(_.as[ConversationSource]).toOption)
    )
  }

  private def mapActivity(rs: ResultSet): Activity = {
    val inputJson = rs.getString("input_json")
    val enrichmentJson = Option(rs.getString("enrichment_json"))
    val metaJson = Option(rs.getString("metadata_json"))
    // The metadata JSON is parsed once and both reasoningLoops and usageStats are read from it.
    // Missing or malformed fields give an empty list and None respectively.
    val meta = metaJson.flatMap(j => parse(j).toOption)
    Activity(
      id = rs.getString("id"),
      conversationId = rs.getString("conversation_id"),
      input = parse(inputJson).flatMap(_.as[ActivityInput])
        .getOrElse(ActivityInput("unknown", None, None)),
      enrichment = enrichmentJson.flatMap(j => parse(j).flatMap(_.as[Enrichment]).toOption),
      conversationContext = Option(rs.getString("conversation_context")),
      reasoningLoops = meta.flatMap(_.hcursor.downField("reasoningLoops").as[List[ReasoningLoop]].toOption)
        .getOrElse(List.empty),
      response = Option(rs.getString("response")),
      status = ActivityStatus.values.find(_.toString.equalsIgnoreCase(rs.getString("status")))
        .getOrElse(ActivityStatus.Pending),
      createdAt = Instant.parse(rs.getString("created_at")),
      completedAt = Option(rs.getString("completed_at")).map(Instant.parse),
      usageStats = meta.flatMap(_.hcursor.downField("usageStats").as[UsageStats].toOption)
    )
  }
}

object ConversationStore {
  /** Where the recent-activities reads start: at the newest activity, skipping none. */
  val defaultActivityOffset: Int = 0
}
