// Stand-in for the LLM servers: Ollama (/api/chat, /api/embed) and OpenAI-compatible servers
// (/v1/chat/completions, /v1/embeddings). Its answers are computed from the messages it is sent.
package stubs

import io.circe.{Json, JsonObject}
import io.circe.parser.parse
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

object LlmStub:

  /** The text of the last chat prompt received, so a run can see what the program sent. */
  @volatile var lastPrompt: String = ""

  private val Ndjson = MediaType.customWithFixedCharset("application", "x-ndjson", HttpCharsets.`UTF-8`)
  private val CallLine = """(?m)^\s*call\s+(\S+)\s+(\{.*\})\s*$""".r
  private val RefLabel = """\[ref: action_(\d+)_result\]""".r

  def route: Route =
    post {
      entity(as[String]) { raw =>
        parse(raw).toOption.flatMap(_.asObject) match
          case None => complete(StatusCodes.BadRequest, "body is not a JSON object")
          case Some(body) =>
            concat(
              path("api" / "chat")(chat(body, openAi = false)),
              path("v1" / "chat" / "completions")(chat(body, openAi = true)),
              path("api" / "embed")(complete(jsonEntity(Json.obj(
                "model" -> body("model").getOrElse(Json.fromString("")),
                "embeddings" -> Json.fromValues(inputs(body).map(embedding(_, dimension(body)))),
                "prompt_eval_count" -> Json.fromInt(inputs(body).map(words).sum))))),
              path("v1" / "embeddings")(complete(jsonEntity(Json.obj(
                "object" -> Json.fromString("list"),
                "data" -> Json.fromValues(inputs(body).zipWithIndex.map((text, i) => Json.obj(
                  "object" -> Json.fromString("embedding"), "index" -> Json.fromInt(i),
                  "embedding" -> embedding(text, dimension(body))))),
                "usage" -> Json.obj("prompt_tokens" -> Json.fromInt(inputs(body).map(words).sum),
                  "total_tokens" -> Json.fromInt(inputs(body).map(words).sum))))))
            )
      }
    }

  private def jsonEntity(json: Json) = HttpEntity(ContentTypes.`application/json`, json.noSpaces)

  private def words(text: String): Int = text.split("\\s+").count(_.nonEmpty)

  /** The text of every message, in order, with its role; image parts are left out. */
  private def messages(body: JsonObject): List[(String, String)] =
    body("messages").flatMap(_.asArray).getOrElse(Vector.empty).toList.map { m =>
      val c = m.hcursor
      val role = c.get[String]("role").getOrElse("user")
      val content = c.downField("content").focus.map { j =>
        j.asString.getOrElse(j.asArray.getOrElse(Vector.empty).flatMap(_.hcursor.get[String]("text").toOption).mkString("\n"))
      }.getOrElse("")
      (role, content)
    }

  private def chat(body: JsonObject, openAi: Boolean): Route =
    val msgs = messages(body)
    val answer = reply(msgs)
    val promptTokens = msgs.map((_, t) => words(t)).sum
    val evalTokens = words(answer)
    val model = body("model").flatMap(_.asString).getOrElse("stub")
    val stream = body("stream").flatMap(_.asBoolean).getOrElse(false)
    val pieces = answer.grouped(24).toList
    if openAi then
      val usage = Json.obj("prompt_tokens" -> Json.fromInt(promptTokens), "completion_tokens" -> Json.fromInt(evalTokens),
        "total_tokens" -> Json.fromInt(promptTokens + evalTokens))
      if stream then
        val chunks = pieces.map(p => Json.obj("object" -> Json.fromString("chat.completion.chunk"), "model" -> Json.fromString(model),
          "choices" -> Json.arr(Json.obj("index" -> Json.fromInt(0), "delta" -> Json.obj("content" -> Json.fromString(p))))))
        val last = Json.obj("object" -> Json.fromString("chat.completion.chunk"), "model" -> Json.fromString(model),
          "choices" -> Json.arr(Json.obj("index" -> Json.fromInt(0), "delta" -> Json.obj(), "finish_reason" -> Json.fromString("stop"))),
          "usage" -> usage)
        val lines = (chunks :+ last).map(j => s"data: ${j.noSpaces}\n\n") :+ "data: [DONE]\n\n"
        complete(HttpEntity.Chunked.fromData(MediaTypes.`text/event-stream`.toContentType, Source(lines.map(ByteString(_)))))
      else
        complete(jsonEntity(Json.obj("object" -> Json.fromString("chat.completion"), "model" -> Json.fromString(model),
          "choices" -> Json.arr(Json.obj("index" -> Json.fromInt(0),
            "message" -> Json.obj("role" -> Json.fromString("assistant"), "content" -> Json.fromString(answer)),
            "finish_reason" -> Json.fromString("stop"))),
          "usage" -> usage)))
    else
      def line(content: String, done: Boolean) =
        val base = Json.obj("model" -> Json.fromString(model),
          "message" -> Json.obj("role" -> Json.fromString("assistant"), "content" -> Json.fromString(content)),
          "done" -> Json.fromBoolean(done))
        if done then base.deepMerge(Json.obj("done_reason" -> Json.fromString("stop"),
          "prompt_eval_count" -> Json.fromInt(promptTokens), "eval_count" -> Json.fromInt(evalTokens)))
        else base
      if stream then
        val lines = pieces.map(p => line(p, done = false)) :+ line("", done = true)
        complete(HttpEntity.Chunked.fromData(ContentType(Ndjson),
          Source(lines.map(j => ByteString(j.noSpaces + "\n")))))
      else complete(jsonEntity(line(answer, done = true)))

  /**
   * The model's answer. A line `call NAME {json}` in the current request gets a plan that calls
   * NAME, until the current activity's messages show that action's result; then the answer cites
   * it. A line `stall` never decides. A request for extracted knowledge gets that JSON. Anything
   * else gets an answer built from the message.
   */
  def reply(msgs: List[(String, String)]): String =
    val all = msgs.map(_._2).mkString("\n")
    KnowledgeReplies.answer(all).getOrElse {
      lastPrompt = all
      val asked = request(msgs)
      val current = msgs.drop(requestIndex(msgs)).map(_._2).mkString("\n")
      CallLine.findAllMatchIn(asked).toList.lastOption match
        case Some(m) =>
          val name = m.group(1)
          // The prompt shows an action that ran as "N. ✓ **NAME** ... [ref: action_K_result]".
          val ran = s"(?m)^\\d+\\. ([✓✗]) \\*\\*${java.util.regex.Pattern.quote(name)}\\*\\*.*$$".r
          ran.findAllMatchIn(current).toList.lastOption match
            case None =>
              val params = parse(m.group(2)).getOrElse(Json.obj())
              Json.obj("nextPlan" -> Json.obj(
                "actions" -> Json.arr(Json.obj("instrument" -> Json.fromString(name), "parameters" -> params,
                  "rationale" -> Json.fromString(s"The user asked to call $name"))),
                "reasoning" -> Json.fromString(s"Calling $name as asked"),
                "confidence" -> Json.fromDouble(0.9).get)).noSpaces
            case Some(r) =>
              val cite = RefLabel.findFirstMatchIn(r.matched).map(k => s" {{action_${k.group(1)}_result}}").getOrElse("")
              decided(if r.group(1) == "✗" then s"$name failed.$cite" else s"$name returned:$cite")
        case None if asked.linesIterator.exists(_.trim == "stall") => "Let me think about this a little longer."
        case None => decided(s"You said: ${asked.take(500)}")
    }

  private def decided(text: String): String = Json.obj("finalResponse" -> Json.fromString(text)).noSpaces

  /**
   * Where the current request's message stands: the user message that restates it in a later loop,
   * else the last user message. The messages before it are the conversation's history.
   */
  private def requestIndex(msgs: List[(String, String)]): Int =
    val restated = msgs.lastIndexWhere((role, text) => role == "user" && text.startsWith("The user's request:"))
    if restated >= 0 then restated else msgs.lastIndexWhere(_._1 == "user")

  /** The user's request, without the prompt's framing and context notes. */
  private def request(msgs: List[(String, String)]): String =
    val text = msgs.lift(requestIndex(msgs)).orElse(msgs.lastOption).map(_._2).getOrElse("")
    val cut = text.indexOf("\n# Context")
    (if cut >= 0 then text.substring(0, cut) else text).stripPrefix("The user's request:\n").trim

  private def inputs(body: JsonObject): List[String] =
    body("input").orElse(body("prompt")).map(j => j.asString.toList ++ j.asArray.toList.flatten.flatMap(_.asString)).getOrElse(Nil)

  private def dimension(body: JsonObject): Int =
    body("dimensions").flatMap(_.asNumber).flatMap(_.toInt).getOrElse(768)

  /** A bag-of-words vector: each word adds 1 at its hash's index; the result has length 1. */
  def embedding(text: String, size: Int): Json =
    val v = new Array[Double](size)
    text.toLowerCase.split("[^\\p{L}\\p{N}]+").filter(_.nonEmpty).foreach(w => v(Math.floorMod(w.hashCode, size)) += 1.0)
    val norm = math.sqrt(v.map(x => x * x).sum)
    Json.fromValues(v.toList.map(x => Json.fromDoubleOrNull(if norm == 0 then 0.0 else x / norm)))
