/*
 * Stores personas as rows of a SQL table. Each public call borrows a fresh connection from the
 * pool and closes it through Using. Constructing the store creates the table, adds the provider
 * preference column and a name index; a failure there is only logged, so construction still
 * succeeds. save upserts a row with its lists and preference written as JSON text, and mapRow
 * reads rows back into personas for find and findAll. findVisibleTo filters findAll's result in
 * memory.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax.*

import scala.util.Try
import java.sql.Connection
import java.time.Instant
import scala.util.Using

/** SQLite store for personas.
  */
class PersonaStore(pool: ConnectionPool) extends LazyLogging:
  import PersonaJson.given

  private def openConnection(): Connection =
    pool.ds.getConnection()

  // Initialize schema
  Using(openConnection()) { conn =>
    // This runs in the constructor, so the schema is in place before any other method can be
    // called.
    createSchema(conn)
  }.recover { case e =>
    logger.error("Failed to initialize persona store schema: {}", e.getMessage, e)
  }

  private def createSchema(conn: Connection): Unit =
    val stmt = conn.createStatement()
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS personas (
          id TEXT PRIMARY KEY,
          name TEXT NOT NULL,
          description TEXT,
          system_prompt_preamble TEXT NOT NULL,
          allowed_user_keys_json TEXT NOT NULL DEFAULT '[]',
          allowed_roles_json TEXT NOT NULL DEFAULT '[]',
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL
        )
      """
    )
    // Runs on every start: tables created before this column existed gain it, and on tables that
    // already have it the statement throws and the error is ignored.
    try stmt.executeUpdate("ALTER TABLE personas ADD COLUMN provider_preference_json TEXT")
    catch case _: Exception => () // Column already exists
    stmt.executeUpdate(
      """
        CREATE INDEX IF NOT EXISTS idx_personas_name ON personas(name)
      """
    )
    stmt.close()
    logger.debug("Persona store schema initialized")

  /**
   * INSERT OR REPLACE swaps out any row with the same id wholesale, created_at included, so
   * callers must pass the original createdAt to keep it.
   */
  def save(persona: Persona): Try[Unit] = Using(openConnection()) { conn =>
    val stmt = conn.prepareStatement(
      """
        INSERT OR REPLACE INTO personas
        (id, name, description, system_prompt_preamble, allowed_user_keys_json, allowed_roles_json,
         provider_preference_json, created_at, updated_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
      """
    )
    stmt.setString(1, persona.id)
    stmt.setString(2, persona.name)
    stmt.setString(3, persona.description.orNull)
    stmt.setString(4, persona.systemPromptPreamble)
    stmt.setString(5, persona.allowedUserKeys.asJson.noSpaces)
    stmt.setString(6, persona.allowedRoles.asJson.noSpaces)
    // Provider preference is stored as serialized JSON
    stmt.setString(7, persona.providerPreference.map(_.asJson.noSpaces).orNull)
    // Instant.toString gives ISO-8601 text, the format Instant.parse in mapRow expects.
    stmt.setString(8, persona.createdAt.toString)
    stmt.setString(9, persona.updatedAt.toString)
    stmt.executeUpdate()
    stmt.close()
  }

  def find(id: String): Try[Option[Persona]] = Using(openConnection()) { conn =>
    val stmt = conn.prepareStatement("SELECT * FROM personas WHERE id = ?")
    stmt.setString(1, id)
    val rs = stmt.executeQuery()
    // id is the primary key, so at most one row can match.
    val result = if rs.next() then Some(mapRow(rs)) else None
    stmt.close()
    result
  }

  def findAll(): Try[List[Persona]] = Using(openConnection()) { conn =>
    val stmt = conn.createStatement()
    val rs = stmt.executeQuery("SELECT * FROM personas ORDER BY name ASC")
    val result = scala.collection.mutable.ListBuffer[Persona]()
    while rs.next() do result += mapRow(rs)
    stmt.close()
    result.toList
  }

  /**
   * Visible if the user key is listed, any role matches, or both lists are empty. Example: roles
   * {"dev"}, allowedRoles ["dev"] gives visible; allowedUserKeys ["k1"], no roles and user "k2"
   * gives hidden. Every row is loaded on each call.
   */
  def findVisibleTo(userKey: String, roles: Set[String]): Try[List[Persona]] =
    findAll().map { personas =>
      personas.filter { p =>
        p.allowedUserKeys.contains(userKey) ||
        p.allowedRoles.exists(roles.contains) ||
        (p.allowedUserKeys.isEmpty && p.allowedRoles.isEmpty)
      }
    }

  /**
   * Deleting an id with no row still succeeds.
   */
  def delete(id: String): Try[Unit] = Using(openConnection()) { conn =>
    val stmt = conn.prepareStatement("DELETE FROM personas WHERE id = ?")
    stmt.setString(1, id)
    stmt.executeUpdate()
    stmt.close()
  }

  private def mapRow(rs: java.sql.ResultSet): Persona =
    val allowedUserKeysJson = rs.getString("allowed_user_keys_json")
    val allowedRolesJson    = rs.getString("allowed_roles_json")

    // Malformed list JSON becomes an empty list; with both lists empty, findVisibleTo shows the
    // persona to everyone.
    val allowedUserKeys = decode[List[String]](allowedUserKeysJson).getOrElse(List.empty)
    val allowedRoles    = decode[List[String]](allowedRolesJson).getOrElse(List.empty)

    // Undecodable provider preferences are dropped rather than failing the row
    val providerPreference =
      Option(rs.getString("provider_preference_json")).flatMap { json =>
        decode[ProviderPreference](json) match
          case Right(pref) => Some(pref)
          case Left(err) =>
            logger.debug(
              s"Discarding undecodable provider preference on persona ${rs.getString("id")}: ${err.getMessage}"
            )
            None
      }

    // Instant.parse throws on text it cannot parse, which makes the calling find or findAll return
    // a Failure.
    PersonaJson.create(
      id = rs.getString("id"),
      name = rs.getString("name"),
      description = Option(rs.getString("description")),
      systemPromptPreamble = rs.getString("system_prompt_preamble"),
      allowedUserKeys = allowedUserKeys,
      allowedRoles = allowedRoles,
      providerPreference = providerPreference,
      createdAt = Instant.parse(rs.getString("created_at")),
      updatedAt = Instant.parse(rs.getString("updated_at"))
    )
