/*
 * Stores the SessionManager's data in SQLite tables on the shared pool. The constructor creates
 * any missing tables and indexes. Each public method borrows its own connection and returns a Try,
 * so SQL and decoding errors come back as Failure values rather than being thrown. Statements are
 * built from placeholders that bind and setParam fill in: instants are stored as epoch
 * milliseconds and role sets as comma-delimited text. deleteUserData and recordUsage run several
 * statements in one transaction; every other method runs a single statement with autocommit.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.{decode, parse}
import io.circe.syntax.*

import java.sql.{Connection, PreparedStatement, ResultSet, Types}
import java.time.{Duration, Instant}
import scala.collection.mutable.ListBuffer
import scala.util.{Try, Using}

/**
 * SQLite store of SessionManager, in the shared database of the data dir: identities, sessions,
 * sign-in challenges, per-user instructions, settings and usage, the agent's profile and custom
 * roles. An account handle of a user (e.g. a Discord name) is the user setting named by the
 * account type ("discord" -> "alice").
 *
 * @param retainExpiredSessions how long an expired session is kept (it may still be refreshed
 *                              within this time) before the cleanup deletes it
 */
class SessionStore(pool: ConnectionPool, retainExpiredSessions: Duration) extends LazyLogging:

  /**
   * Using closes the connection whether f returns or throws, and turns a non-fatal exception from
   * f into a Failure.
   */
  private def withConnection[T](f: Connection => T): Try[T] = Using(pool.ds.getConnection())(f)

  /**
   * Commits only when f completes. On any exception it rolls back and rethrows, so the Try becomes
   * a Failure and none of the statements persist.
   */
  private def inTransaction[T](f: Connection => T): Try[T] = withConnection { conn =>
    val autoCommit = conn.getAutoCommit
    conn.setAutoCommit(false)
    try
      val result = f(conn)
      conn.commit()
      result
    catch
      case e: Throwable =>
        conn.rollback()
        throw e
    finally conn.setAutoCommit(autoCommit)
  }

  /**
   * Returns the affected row count. setPasswordHash and setSessionStatus treat 0 as "not found".
   */
  private def update(conn: Connection, sql: String, params: Any*): Int =
    Using.resource(conn.prepareStatement(sql)) { stmt =>
      bind(stmt, params)
      stmt.executeUpdate()
    }

  /**
   * Reads every row eagerly into a list before the result set and statement are closed.
   */
  private def query[T](conn: Connection, sql: String, params: Any*)(row: ResultSet => T): List[T] =
    Using.resource(conn.prepareStatement(sql)) { stmt =>
      bind(stmt, params)
      Using.resource(stmt.executeQuery()) { rs =>
        val out = ListBuffer.empty[T]
        while rs.next() do out += row(rs)
        out.toList
      }
    }

  private def bind(stmt: PreparedStatement, params: Seq[Any]): Unit =
    // JDBC parameters are 1-based, so the first value goes to index 1.
    params.zipWithIndex.foreach((value, i) => setParam(stmt, i + 1, value))

  /**
   * Some is unwrapped recursively, so Some(Instant.ofEpochMilli(1500)) binds the long 1500. Types
   * without a case, such as Boolean, are bound as their toString text.
   */
  private def setParam(stmt: PreparedStatement, index: Int, value: Any): Unit =
    value match
      case null | None => stmt.setNull(index, Types.NULL)
      case Some(v) => setParam(stmt, index, v)
      case v: String => stmt.setString(index, v)
      case v: Int => stmt.setInt(index, v)
      case v: Long => stmt.setLong(index, v)
      // Every timestamp column is INTEGER epoch millis. This case is what lets comparisons like
      // expires_at < ? work against Instant parameters.
      case v: Instant => stmt.setLong(index, v.toEpochMilli)
      case v => stmt.setString(index, v.toString)

  private def count(conn: Connection, sql: String, params: Any*): Int =
    // Reads the single-column count; a query with no row yields 0.
    query(conn, sql, params*)(_.getInt(1)).headOption.getOrElse(0)

  private def optString(rs: ResultSet, column: String): Option[String] = Option(rs.getString(column))

  private def instant(rs: ResultSet, column: String): Instant = Instant.ofEpochMilli(rs.getLong(column))

  // ── Schema ────────────────────────────────────────────────────────────

  withConnection { conn =>
    Using.resource(conn.createStatement()) { stmt =>
      stmt.executeUpdate(
        """CREATE TABLE IF NOT EXISTS identities (
          |  public_key TEXT PRIMARY KEY,
          |  username TEXT,
          |  password_hash TEXT,
          |  display_name TEXT,
          |  roles TEXT NOT NULL,
          |  status TEXT NOT NULL,
          |  created_at INTEGER NOT NULL,
          |  priority INTEGER NOT NULL DEFAULT 1,
          |  custom_role_id TEXT
          |)""".stripMargin)
      // The index ignores case, so "Alice" and "alice" can't both be stored; identities without a
      // username (NULL) don't collide with each other.
      stmt.executeUpdate(
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_identities_username ON identities(username COLLATE NOCASE)")
      stmt.executeUpdate(
        """CREATE TABLE IF NOT EXISTS sessions (
          |  id TEXT PRIMARY KEY,
          |  public_key TEXT NOT NULL,
          |  status TEXT NOT NULL,
          |  token_hash TEXT NOT NULL UNIQUE,
          |  created_at INTEGER NOT NULL,
          |  expires_at INTEGER NOT NULL,
          |  last_activity_at INTEGER NOT NULL
          |)""".stripMargin)
      stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_sessions_public_key ON sessions(public_key)")
      stmt.executeUpdate(
        "CREATE TABLE IF NOT EXISTS auth_challenges (id TEXT PRIMARY KEY, expires_at INTEGER NOT NULL)")
      stmt.executeUpdate(
        "CREATE TABLE IF NOT EXISTS user_instructions (public_key TEXT PRIMARY KEY, instructions TEXT NOT NULL)")
      stmt.executeUpdate(
        """CREATE TABLE IF NOT EXISTS user_settings (
          |  public_key TEXT NOT NULL,
          |  key TEXT NOT NULL,
          |  value TEXT NOT NULL,
          |  PRIMARY KEY (public_key, key)
          |)""".stripMargin)
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS agent_profile (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
      stmt.executeUpdate(
        """CREATE TABLE IF NOT EXISTS user_usage (
          |  public_key TEXT PRIMARY KEY,
          |  stats_json TEXT NOT NULL,
          |  activity_count INTEGER NOT NULL DEFAULT 0
          |)""".stripMargin)
      stmt.executeUpdate(
        """CREATE TABLE IF NOT EXISTS custom_roles (
          |  id TEXT PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  description TEXT NOT NULL,
          |  config_json TEXT NOT NULL
          |)""".stripMargin)
      stmt.executeUpdate(
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_custom_roles_name ON custom_roles(name COLLATE NOCASE)")
    }
    logger.debug("Session store schema initialized")
  }.failed.foreach(e => logger.error("Failed to initialize session store schema: {}", e.getMessage, e))

  // ── Identities ────────────────────────────────────────────────────────

  private def encodeRoles(roles: Set[Role]): String = roles.toList.map(_.toString).sorted.mkString(",", ",", ",")

  /**
   * Splitting ",a,b," gives a leading empty string; it and any name Role.fromName yields nothing
   * for are dropped.
   */
  private def decodeRoles(text: String): Set[Role] = text.split(',').toList.flatMap(Role.fromName).toSet

  private def identityRow(rs: ResultSet): Identity =
    Identity(
      publicKey = rs.getString("public_key"),
      username = optString(rs, "username"),
      passwordHash = optString(rs, "password_hash"),
      displayName = optString(rs, "display_name"),
      roles = decodeRoles(rs.getString("roles")),
      status = IdentityStatus.fromName(rs.getString("status")).getOrElse(IdentityStatus.Suspended),
      createdAt = instant(rs, "created_at"),
      priority = rs.getInt("priority"),
      customRoleId = optString(rs, "custom_role_id"),
    )

  def findIdentity(publicKey: String): Try[Option[Identity]] = withConnection { conn =>
    query(conn, "SELECT * FROM identities WHERE public_key = ?", publicKey)(identityRow).headOption
  }

  def findIdentityByUsername(username: String): Try[Option[Identity]] = withConnection { conn =>
    // The argument is trimmed and compared case-insensitively; the stored value is not trimmed
    // here.
    query(conn, "SELECT * FROM identities WHERE username = ? COLLATE NOCASE", username.trim)(identityRow).headOption
  }

  /**
   * An upsert keyed on public_key. created_at is deliberately absent from the update list, so
   * re-saving keeps the original creation time.
   */
  def saveIdentity(identity: Identity): Try[Unit] = withConnection { conn =>
    update(conn,
      """INSERT INTO identities
        |  (public_key, username, password_hash, display_name, roles, status, created_at, priority, custom_role_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(public_key) DO UPDATE SET
        |  username = excluded.username, password_hash = excluded.password_hash,
        |  display_name = excluded.display_name, roles = excluded.roles, status = excluded.status,
        |  priority = excluded.priority, custom_role_id = excluded.custom_role_id""".stripMargin,
      identity.publicKey, identity.username, identity.passwordHash, identity.displayName,
      encodeRoles(identity.roles), identity.status.toString, identity.createdAt, identity.priority,
      identity.customRoleId)
    ()
  }

  def deleteIdentity(publicKey: String): Try[Unit] = withConnection { conn =>
    update(conn, "DELETE FROM identities WHERE public_key = ?", publicKey)
    ()
  }

  def countIdentities(): Try[Int] = withConnection(conn => count(conn, "SELECT COUNT(*) FROM identities"))

  def listIdentities(limit: Int, offset: Int): Try[List[Identity]] = withConnection { conn =>
    // Negative limit or offset is clamped to 0, and LIMIT 0 returns an empty page. Ordering by
    // public_key after created_at keeps pages stable when timestamps tie.
    query(conn, "SELECT * FROM identities ORDER BY created_at, public_key LIMIT ? OFFSET ?",
      math.max(limit, 0), math.max(offset, 0))(identityRow)
  }

  /** Whether another identity than `excludePublicKey` has this username (in any case). */
  def isUsernameTaken(username: String, excludePublicKey: String): Try[Boolean] = withConnection { conn =>
    count(conn, "SELECT COUNT(*) FROM identities WHERE username = ? COLLATE NOCASE AND public_key <> ?",
      username.trim, excludePublicKey) > 0
  }

  /** Owners other than `excludePublicKey`. */
  def countOwners(excludePublicKey: String): Try[Int] = withConnection { conn =>
    // Matching ",Owner," with its commas finds the Owner role only as a whole entry, not a name
    // that merely contains it.
    count(conn, "SELECT COUNT(*) FROM identities WHERE roles LIKE ? AND public_key <> ?",
      s"%,${Role.Owner},%", excludePublicKey)
  }

  def loadPasswordHash(publicKey: String): Try[Option[String]] = withConnection { conn =>
    // Both a missing identity and an identity with a NULL hash give None.
    query(conn, "SELECT password_hash FROM identities WHERE public_key = ?", publicKey)(rs =>
      optString(rs, "password_hash")).headOption.flatten
  }

  def setPasswordHash(publicKey: String, hash: String): Try[Unit] = withConnection { conn =>
    // Touching no row means the key is unknown; the thrown exception becomes a Failure.
    if update(conn, "UPDATE identities SET password_hash = ? WHERE public_key = ?", hash, publicKey) == 0 then
      throw new NoSuchElementException("Identity not found")
  }

  def clearCustomRole(publicKey: String): Try[Unit] = withConnection { conn =>
    update(conn, "UPDATE identities SET custom_role_id = NULL WHERE public_key = ?", publicKey)
    ()
  }

  def countUsersWithCustomRole(roleId: String): Try[Int] = withConnection { conn =>
    count(conn, "SELECT COUNT(*) FROM identities WHERE custom_role_id = ?", roleId)
  }

  /** Removes what is kept for a user besides its identity: sessions, instructions, settings, usage. */
  def deleteUserData(publicKey: String): Try[Unit] = inTransaction { conn =>
    update(conn, "DELETE FROM sessions WHERE public_key = ?", publicKey)
    update(conn, "DELETE FROM user_instructions WHERE public_key = ?", publicKey)
    update(conn, "DELETE FROM user_settings WHERE public_key = ?", publicKey)
    update(conn, "DELETE FROM user_usage WHERE public_key = ?", publicKey)
    ()
  }

  // ── Sessions ──────────────────────────────────────────────────────────

  private def sessionRow(rs: ResultSet): Session =
    Session(
      id = rs.getString("id"),
      publicKey = rs.getString("public_key"),
      status = SessionStatusValues.values.find(_.toString == rs.getString("status")).getOrElse(SessionStatus.Revoked),
      tokenHash = rs.getString("token_hash"),
      createdAt = instant(rs, "created_at"),
      expiresAt = instant(rs, "expires_at"),
      lastActivityAt = instant(rs, "last_activity_at"),
    )

  /** Inserts the session, or replaces the one with its id (a refresh stores the new token hash). */
  def saveSession(session: Session): Try[Unit] = withConnection { conn =>
    // On conflict created_at is kept, so a refreshed session keeps its original age;
    // evictOldestSession orders by it.
    update(conn,
      """INSERT INTO sessions (id, public_key, status, token_hash, created_at, expires_at, last_activity_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |  public_key = excluded.public_key, status = excluded.status, token_hash = excluded.token_hash,
        |  expires_at = excluded.expires_at, last_activity_at = excluded.last_activity_at""".stripMargin,
      session.id, session.publicKey, session.status.toString, session.tokenHash, session.createdAt,
      session.expiresAt, session.lastActivityAt)
    ()
  }

  def findSession(tokenHash: String): Try[Option[Session]] = withConnection { conn =>
    query(conn, "SELECT * FROM sessions WHERE token_hash = ?", tokenHash)(sessionRow).headOption
  }

  def extendSession(id: String, lastActivityAt: Instant, expiresAt: Instant): Try[Unit] = withConnection { conn =>
    // Affecting no row is not an error here, unlike setSessionStatus.
    update(conn, "UPDATE sessions SET last_activity_at = ?, expires_at = ? WHERE id = ?", lastActivityAt, expiresAt, id)
    ()
  }

  def setSessionStatus(id: String, status: SessionStatus): Try[Unit] = withConnection { conn =>
    if update(conn, "UPDATE sessions SET status = ? WHERE id = ?", status.toString, id) == 0 then
      throw new NoSuchElementException("Session not found")
  }

  /** Active, unexpired sessions of one identity. */
  def countSessionsFor(publicKey: String): Try[Int] = withConnection { conn =>
    // The cut-off is the current time at the call, so a session past expires_at no longer counts
    // even before cleanup.
    count(conn, "SELECT COUNT(*) FROM sessions WHERE public_key = ? AND status = ? AND expires_at > ?",
      publicKey, SessionStatus.Active.toString, Instant.now())
  }

  /** Revokes the oldest active sessions of the identity so that at most `keep` remain. */
  def evictOldestSession(publicKey: String, keep: Int): Try[Unit] = withConnection { conn =>
    // The inner query lists active, unexpired sessions newest first. In SQLite, LIMIT -1 OFFSET
    // keep skips the newest keep rows and selects all the rest. With 5 such sessions and keep 3,
    // the two oldest are revoked; a negative keep becomes 0 and revokes all of them.
    update(conn,
      """UPDATE sessions SET status = ? WHERE id IN (
        |  SELECT id FROM sessions WHERE public_key = ? AND status = ? AND expires_at > ?
        |  ORDER BY created_at DESC LIMIT -1 OFFSET ?)""".stripMargin,
      SessionStatus.Revoked.toString, publicKey, SessionStatus.Active.toString, Instant.now(), math.max(keep, 0))
    ()
  }

  def listSessions(status: Option[SessionStatus], limit: Int): Try[List[Session]] = withConnection { conn =>
    status match
      case Some(s) =>
        // Newest sessions first; a negative limit is clamped to 0.
        query(conn, "SELECT * FROM sessions WHERE status = ? ORDER BY created_at DESC LIMIT ?", s.toString,
          math.max(limit, 0))(sessionRow)
      case None =>
        query(conn, "SELECT * FROM sessions ORDER BY created_at DESC LIMIT ?", math.max(limit, 0))(sessionRow)
  }

  def countSessions(status: Option[SessionStatus]): Try[Int] = withConnection { conn =>
    status match
      case Some(s) => count(conn, "SELECT COUNT(*) FROM sessions WHERE status = ?", s.toString)
      case None => count(conn, "SELECT COUNT(*) FROM sessions")
  }

  /** Deletes sessions expired longer ago than the retention; the number deleted. */
  def cleanupSessions(): Try[Int] = withConnection { conn =>
    // With a retention of 30 minutes, a session that expired 40 minutes ago is deleted and one
    // that expired 20 minutes ago stays. SessionModule sets the retention to the idle timeout.
    update(conn, "DELETE FROM sessions WHERE expires_at < ?", Instant.now().minus(retainExpiredSessions))
  }

  // ── Challenges ────────────────────────────────────────────────────────

  def saveChallenge(id: String, expiresAt: Instant): Try[Unit] = withConnection { conn =>
    // A plain INSERT, so reusing an id breaks the primary key and returns a Failure.
    update(conn, "INSERT INTO auth_challenges (id, expires_at) VALUES (?, ?)", id, expiresAt)
    ()
  }

  def findChallenge(id: String): Try[Option[Challenge]] = withConnection { conn =>
    query(conn, "SELECT id, expires_at FROM auth_challenges WHERE id = ?", id)(rs =>
      Challenge(rs.getString("id"), instant(rs, "expires_at"))).headOption
  }

  def deleteChallenge(id: String): Try[Unit] = withConnection { conn =>
    update(conn, "DELETE FROM auth_challenges WHERE id = ?", id)
    ()
  }

  def cleanupChallenges(): Try[Int] = withConnection { conn =>
    // Challenges have no retention: they go as soon as expires_at has passed.
    update(conn, "DELETE FROM auth_challenges WHERE expires_at < ?", Instant.now())
  }

  // ── Instructions ──────────────────────────────────────────────────────

  def loadAllInstructions(): Try[Map[String, String]] = withConnection { conn =>
    // One entry per identity, since public_key is the table's key.
    query(conn, "SELECT public_key, instructions FROM user_instructions")(rs =>
      rs.getString("public_key") -> rs.getString("instructions")).toMap
  }

  def loadInstructions(publicKey: String): Try[Option[String]] = withConnection { conn =>
    query(conn, "SELECT instructions FROM user_instructions WHERE public_key = ?", publicKey)(
      _.getString("instructions")).headOption
  }

  def saveInstructions(publicKey: String, instructions: String): Try[Unit] = withConnection { conn =>
    // An upsert, so an identity holds one instructions text and saving replaces it.
    update(conn,
      """INSERT INTO user_instructions (public_key, instructions) VALUES (?, ?)
        |ON CONFLICT(public_key) DO UPDATE SET instructions = excluded.instructions""".stripMargin,
      publicKey, instructions)
    ()
  }

  def deleteInstructions(publicKey: String): Try[Unit] = withConnection { conn =>
    update(conn, "DELETE FROM user_instructions WHERE public_key = ?", publicKey)
    ()
  }

  // ── User settings and account handles ─────────────────────────────────

  def loadUserSettings(publicKey: String): Try[Map[String, String]] = withConnection { conn =>
    query(conn, "SELECT key, value FROM user_settings WHERE public_key = ?", publicKey)(rs =>
      rs.getString("key") -> rs.getString("value")).toMap
  }

  def setUserSetting(publicKey: String, key: String, value: String): Try[Unit] = withConnection { conn =>
    // Keyed on (public_key, key); saving an existing key overwrites its value.
    update(conn,
      """INSERT INTO user_settings (public_key, key, value) VALUES (?, ?, ?)
        |ON CONFLICT(public_key, key) DO UPDATE SET value = excluded.value""".stripMargin,
      publicKey, key, value)
    ()
  }

  def deleteUserSetting(publicKey: String, key: String): Try[Unit] = withConnection { conn =>
    update(conn, "DELETE FROM user_settings WHERE public_key = ? AND key = ?", publicKey, key)
    ()
  }

  /** The active identity whose setting `accountType` holds this handle (in any case). */
  def resolveAccount(accountType: String, handle: String): Try[Option[String]] = withConnection { conn =>
    // Both sides are trimmed and lower-cased, so " Alice " matches "alice". Only Active identities
    // qualify; if several hold the handle, the one created first wins.
    query(conn,
      """SELECT s.public_key FROM user_settings s JOIN identities i ON i.public_key = s.public_key
        |WHERE s.key = ? AND lower(trim(s.value)) = lower(trim(?)) AND i.status = ?
        |ORDER BY i.created_at LIMIT 1""".stripMargin,
      accountType, handle, IdentityStatus.Active.toString)(_.getString(1)).headOption
  }

  /** Whether another identity than `excludePublicKey` keeps this handle for the account type. */
  def isAccountHandleTaken(accountType: String, handle: String, excludePublicKey: String): Try[Boolean] =
    withConnection { conn =>
      // Unlike resolveAccount, this ignores identity status, so a suspended holder still blocks
      // the handle.
      count(conn,
        "SELECT COUNT(*) FROM user_settings WHERE key = ? AND lower(trim(value)) = lower(trim(?)) AND public_key <> ?",
        accountType, handle, excludePublicKey) > 0
    }

  // ── Agent profile ─────────────────────────────────────────────────────

  def loadAgentProfile(): Try[Map[String, String]] = withConnection { conn =>
    query(conn, "SELECT key, value FROM agent_profile")(rs => rs.getString("key") -> rs.getString("value")).toMap
  }

  def getAgentProfileValue(key: String): Try[Option[String]] = withConnection { conn =>
    query(conn, "SELECT value FROM agent_profile WHERE key = ?", key)(_.getString("value")).headOption
  }

  def setAgentProfileValue(key: String, value: String): Try[Unit] = withConnection { conn =>
    // An upsert, so each key holds one value.
    update(conn,
      "INSERT INTO agent_profile (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
      key, value)
    ()
  }

  def deleteAgentProfileValue(key: String): Try[Unit] = withConnection { conn =>
    update(conn, "DELETE FROM agent_profile WHERE key = ?", key)
    ()
  }

  // ── Usage ─────────────────────────────────────────────────────────────

  private def readUsage(conn: Connection, publicKey: String): (UsageStats, Int) =
    // A missing row yields empty stats and 0 activities. Stats JSON that fails to parse or decode
    // is also read as empty rather than failing.
    query(conn, "SELECT stats_json, activity_count FROM user_usage WHERE public_key = ?", publicKey)(rs =>
      val stats = parse(rs.getString("stats_json")).flatMap(_.as[UsageStats]).getOrElse(UsageStats.empty)
      (stats, rs.getInt("activity_count"))
    ).headOption.getOrElse((UsageStats.empty, 0))

  /** Adds the stats to the user's totals and, if asked, counts one more completed activity. */
  def recordUsage(publicKey: String, stats: UsageStats, countsAsActivity: Boolean): Try[Unit] = inTransaction { conn =>
    // The read and the write share one transaction, so the merge and the count increment commit
    // together.
    val (current, activities) = readUsage(conn, publicKey)
    val total = current.merge(stats)
    update(conn,
      """INSERT INTO user_usage (public_key, stats_json, activity_count) VALUES (?, ?, ?)
        |ON CONFLICT(public_key) DO UPDATE SET
        |  stats_json = excluded.stats_json, activity_count = excluded.activity_count""".stripMargin,
      publicKey, total.asJson.noSpaces, if countsAsActivity then activities + 1 else activities)
    ()
  }

  /** The user's summed stats and number of completed activities (empty and 0 if none yet). */
  def usageFor(publicKey: String): Try[(UsageStats, Int)] = withConnection(conn => readUsage(conn, publicKey))

  // ── Custom roles ──────────────────────────────────────────────────────

  private def customRoleRow(rs: ResultSet): CustomRole =
    CustomRole(
      id = rs.getString("id"),
      name = rs.getString("name"),
      description = rs.getString("description"),
      config = decode[CustomRoleConfig](rs.getString("config_json")).fold(e => throw e, identity),
    )

  def findCustomRole(id: String): Try[Option[CustomRole]] = withConnection { conn =>
    query(conn, "SELECT * FROM custom_roles WHERE id = ?", id)(customRoleRow).headOption
  }

  def findCustomRoleByName(name: String): Try[Option[CustomRole]] = withConnection { conn =>
    // Case-insensitive on the trimmed name, matching the NOCASE unique index on custom_roles.name.
    query(conn, "SELECT * FROM custom_roles WHERE name = ? COLLATE NOCASE", name.trim)(customRoleRow).headOption
  }

  def listCustomRoles(): Try[List[CustomRole]] = withConnection { conn =>
    query(conn, "SELECT * FROM custom_roles ORDER BY name COLLATE NOCASE")(customRoleRow)
  }

  def saveCustomRole(role: CustomRole): Try[Unit] = withConnection { conn =>
    // Renaming a role to another role's name in any case breaks idx_custom_roles_name and yields a
    // Failure.
    update(conn,
      """INSERT INTO custom_roles (id, name, description, config_json) VALUES (?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |  name = excluded.name, description = excluded.description, config_json = excluded.config_json""".stripMargin,
      role.id, role.name, role.description, role.config.asJson.noSpaces)
    ()
  }

  def deleteCustomRole(id: String): Try[Unit] = withConnection { conn =>
    // Identities referencing the role keep their custom_role_id. countUsersWithCustomRole and
    // clearCustomRole operate on those references.
    update(conn, "DELETE FROM custom_roles WHERE id = ?", id)
    ()
  }
