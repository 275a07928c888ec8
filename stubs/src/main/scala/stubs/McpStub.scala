// Stand-in for an MCP server: JSON-RPC 2.0 over HTTP (initialize, tools/list, tools/call) with two
// tools that compute their answer from their arguments.
package stubs

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

object McpStub:

  private val tools = Json.arr(
    Json.obj(
      "name" -> Json.fromString("add"),
      "description" -> Json.fromString("Adds two numbers a and b"),
      "inputSchema" -> Json.obj("type" -> Json.fromString("object"),
        "properties" -> Json.obj("a" -> Json.obj("type" -> Json.fromString("number")), "b" -> Json.obj("type" -> Json.fromString("number"))),
        "required" -> Json.arr(Json.fromString("a"), Json.fromString("b")))),
    Json.obj(
      "name" -> Json.fromString("reverse"),
      "description" -> Json.fromString("Reverses the text it is given"),
      "inputSchema" -> Json.obj("type" -> Json.fromString("object"),
        "properties" -> Json.obj("text" -> Json.obj("type" -> Json.fromString("string"))),
        "required" -> Json.arr(Json.fromString("text"))))
  )

  def route: Route =
    pathEndOrSingleSlash {
      post {
        entity(as[String]) { raw =>
          parse(raw).toOption match
            case None => complete(rpc(Json.Null, error = Some((-32700, "Parse error"))))
            case Some(req) =>
              val c = req.hcursor
              val id = c.downField("id").focus
              c.get[String]("method").toOption match
                case _ if id.isEmpty => complete(StatusCodes.Accepted)
                case Some("initialize") =>
                  // Always answers with this fixed protocol version and ignores the client's
                  // initialize params, whereas an MCP server answers with the version the client
                  // asked for when it supports it, and otherwise with a version it supports.
                  complete(rpc(id.get, Some(Json.obj(
                    "protocolVersion" -> Json.fromString("2025-03-26"),
                    "capabilities" -> Json.obj("tools" -> Json.obj()),
                    "serverInfo" -> Json.obj("name" -> Json.fromString("stub-mcp"), "version" -> Json.fromString("1.0"))))))
                case Some("tools/list") => complete(rpc(id.get, Some(Json.obj("tools" -> tools))))
                case Some("tools/call") =>
                  val args = c.downField("params").downField("arguments")
                  c.downField("params").get[String]("name").toOption match
                    case Some("add") =>
                      (args.get[Double]("a").toOption, args.get[Double]("b").toOption) match
                        case (Some(a), Some(b)) =>
                          val sum = a + b
                          complete(rpc(id.get, Some(text(if sum.isWhole then sum.toLong.toString else sum.toString, isError = false))))
                        case _ => complete(rpc(id.get, Some(text("add needs numbers a and b", isError = true))))
                    case Some("reverse") =>
                      complete(rpc(id.get, Some(text(args.get[String]("text").getOrElse("").reverse, isError = false))))
                    case other => complete(rpc(id.get, error = Some((-32602, s"Unknown tool: ${other.getOrElse("")}"))))
                case other => complete(rpc(id.get, error = Some((-32601, s"Method not found: ${other.getOrElse("")}"))))
        }
      }
    }

  private def text(s: String, isError: Boolean) =
    Json.obj("content" -> Json.arr(Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(s))),
      "isError" -> Json.fromBoolean(isError))

  private def rpc(id: Json, result: Option[Json] = None, error: Option[(Int, String)] = None): HttpEntity.Strict =
    val body = Json.obj("jsonrpc" -> Json.fromString("2.0"), "id" -> id).deepMerge(
      result.map(r => Json.obj("result" -> r)).getOrElse(Json.obj()))
      .deepMerge(error.map((code, msg) => Json.obj("error" -> Json.obj("code" -> Json.fromInt(code), "message" -> Json.fromString(msg)))).getOrElse(Json.obj()))
    HttpEntity(ContentTypes.`application/json`, body.noSpaces)
