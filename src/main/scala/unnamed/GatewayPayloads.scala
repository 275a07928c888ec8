/*
 * Parses Discord gateway frames into circe Json and reads single fields out of them. A missing or
 * mistyped field gives None rather than an error. Also builds the IDENTIFY, RESUME and HEARTBEAT
 * frames as compact JSON strings, using opcodes from GatewayConstants.
 */
package unnamed

import io.circe.Json
import io.circe.parser.{parse => parseJson}

/**
 * Reads and builds Discord gateway payloads: `{"op": ..., "d": ..., "s": ..., "t": ...}`.
 */
object GatewayPayloads {

  import GatewayConstants._

  /**
   * Text that is not valid JSON gives None, and the parse error is dropped.
   */
  def parse(text: String): Option[Json] = parseJson(text).toOption

  def opcode(json: Json): Option[Int] = json.hcursor.get[Int]("op").toOption

  def eventType(json: Json): Option[String] = json.hcursor.get[String]("t").toOption

  def sequence(json: Json): Option[Int] = json.hcursor.get[Int]("s").toOption

  /**
   * A `"d": null` counts the same as no `d` at all.
   */
  def data(json: Json): Option[Json] = json.hcursor.downField("d").focus.filterNot(_.isNull)

  /** HELLO: `d.heartbeat_interval`, in milliseconds. */
  def heartbeatInterval(json: Json): Option[Long] =
    json.hcursor.downField("d").get[Long]("heartbeat_interval").toOption

  /** READY: `d.session_id`. */
  def sessionId(json: Json): Option[String] =
    json.hcursor.downField("d").get[String]("session_id").toOption

  /** READY: `d.user.username`. */
  def username(json: Json): Option[String] =
    json.hcursor.downField("d").downField("user").get[String]("username").toOption

  /** READY: `d.resume_gateway_url`. */
  def resumeUrl(json: Json): Option[String] =
    json.hcursor.downField("d").get[String]("resume_gateway_url").toOption

  /** INVALID_SESSION: `d` is true when the session may be resumed. */
  def resumable(json: Json): Boolean =
    // A missing or non-boolean `d` reads as not resumable.
    json.hcursor.get[Boolean]("d").getOrElse(false)

  /**
   * The `os` property is the JVM's `os.name` in lower case, or "linux" when that property is
   * unset.
   */
  def identify(token: String, intents: Int): String =
    Json.obj(
      "op" -> Json.fromInt(Identify),
      "d" -> Json.obj(
        "token" -> Json.fromString(token),
        "intents" -> Json.fromInt(intents),
        "properties" -> Json.obj(
          "os" -> Json.fromString(System.getProperty("os.name", "linux").toLowerCase),
          "browser" -> Json.fromString("hefty"),
          "device" -> Json.fromString("hefty")
        )
      )
    ).noSpaces

  def resume(token: String, sessionId: String, sequence: Int): String =
    Json.obj(
      "op" -> Json.fromInt(Resume),
      "d" -> Json.obj(
        "token" -> Json.fromString(token),
        "session_id" -> Json.fromString(sessionId),
        "seq" -> Json.fromInt(sequence)
      )
    ).noSpaces

  /**
   * Before any sequence number has been seen, the heartbeat sends `"d": null`.
   */
  def heartbeat(sequence: Option[Int]): String =
    Json.obj(
      "op" -> Json.fromInt(Heartbeat),
      "d" -> sequence.fold(Json.Null)(Json.fromInt)
    ).noSpaces
}
