package unnamed

import io.circe.{ACursor, Json}
import org.apache.pekko.http.scaladsl.model.HttpHeader
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}

/**
 * The wire protocol of an LLM server: where chat requests go, how they are authorised and built,
 * how messages and images are written, and how answers, usage, thinking and stream events are read.
 */
sealed trait LlmBackend:
  def displayName: String

  /** Whether streamed answers come as server-sent events ("data:" lines) rather than JSON lines. */
  def usesSse: Boolean

  def endpointFor(baseUrl: String): String

  def authHeadersFor(apiKey: Option[String]): List[HttpHeader] =
    apiKey.filter(_.nonEmpty).map(key => Authorization(OAuth2BearerToken(key))).toList

  /** A message of the given role; images and attached file names go with it when there are any. */
  def messageJson(role: String, content: String, contentParts: List[ImageContentPart], attachments: List[String]): Json

  /** The user's message with its images. */
  def userMessageJson(prompt: String, parts: List[ImageContentPart]): Json =
    messageJson("user", prompt, parts, Nil)

  /**
   * The request body. `extraOptions` carries keepAliveSeconds, streamMaxTokens, reasoningEffort and,
   * when set, temperature, topP and think.
   */
  def requestBody(
    model: String,
    messages: Json,
    stream: Boolean,
    jsonMode: Boolean,
    maxTokens: Option[Int],
    extraOptions: Map[String, Json]
  ): Json

  /** The answer text of a complete (not streamed) response. */
  def extractContent(json: Json): Option[String]

  /** The token usage of a complete response or of a stream's final event. */
  def extractUsage(json: Json): Option[UsageStats]

  /** The reasoning text a thinking model sent beside its answer. */
  def extractThinking(json: Json): Option[String]

  /** Why the model stopped, when the event says so. */
  def finishReason(json: Json): Option[String]

  /** One stream event as (content delta, terminal event, usage, thinking delta). */
  def parseStreamEvent(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String])

  protected def withAttachments(content: String, attachments: List[String]): String =
    if attachments.isEmpty then content
    else s"$content\n[Attached files: ${attachments.mkString(", ")}]"

  protected def nonEmptyString(c: ACursor): Option[String] =
    c.as[Option[String]].toOption.flatten.filter(_.nonEmpty)

  protected def int(c: ACursor): Option[Int] = c.as[Option[Int]].toOption.flatten

/**
 * Ollama's `/api/chat`: images as base64 strings beside the message text, `format: "json"` for JSON
 * mode, sampling and the token cap under `options`, and a stream of JSON lines whose last one has
 * `done: true` and the token counts.
 */
object OllamaBackend extends LlmBackend:
  val displayName = "Ollama"
  val usesSse = false

  def endpointFor(baseUrl: String): String = s"${baseUrl.stripSuffix("/")}/api/chat"

  def messageJson(role: String, content: String, contentParts: List[ImageContentPart], attachments: List[String]): Json =
    val text = Json.obj("role" -> Json.fromString(role), "content" -> Json.fromString(withAttachments(content, attachments)))
    if contentParts.isEmpty then text
    else text.deepMerge(Json.obj("images" -> Json.arr(contentParts.map(p => Json.fromString(p.base64))*)))

  def requestBody(
    model: String,
    messages: Json,
    stream: Boolean,
    jsonMode: Boolean,
    maxTokens: Option[Int],
    extraOptions: Map[String, Json]
  ): Json =
    val options = List(
      maxTokens.map(n => "num_predict" -> Json.fromInt(n)),
      extraOptions.get("temperature").map("temperature" -> _),
      extraOptions.get("topP").map("top_p" -> _)
    ).flatten
    val fields = List(
      Some("model" -> Json.fromString(model)),
      Some("messages" -> messages),
      Some("stream" -> Json.fromBoolean(stream)),
      Option.when(jsonMode)("format" -> Json.fromString("json")),
      Option.when(options.nonEmpty)("options" -> Json.obj(options*)),
      extraOptions.get("keepAliveSeconds").map("keep_alive" -> _),
      extraOptions.get("think").map("think" -> _)
    ).flatten
    Json.obj(fields*)

  def extractContent(json: Json): Option[String] =
    json.hcursor.downField("message").downField("content").as[String].toOption

  def extractUsage(json: Json): Option[UsageStats] =
    usage(json).map((model, prompt, eval) => UsageStats.llmCall(model, prompt, eval))

  def extractThinking(json: Json): Option[String] =
    nonEmptyString(json.hcursor.downField("message").downField("thinking"))

  def finishReason(json: Json): Option[String] = nonEmptyString(json.hcursor.downField("done_reason"))

  def parseStreamEvent(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String]) =
    val c = json.hcursor
    val done = c.downField("done").as[Boolean].getOrElse(false)
    val content = nonEmptyString(c.downField("message").downField("content"))
    val thinking = extractThinking(json)
    // The stream serves the reasoning calls, so its usage counts as reasoning.
    val usageStats = if done then usage(json).map((model, prompt, eval) => UsageStats.reasoningCall(model, prompt, eval)) else None
    (content, done, usageStats, thinking)

  /** Ollama leaves out prompt_eval_count when the whole prompt came from its cache. */
  private def usage(json: Json): Option[(Option[String], Int, Int)] =
    val c = json.hcursor
    val prompt = int(c.downField("prompt_eval_count"))
    val eval = int(c.downField("eval_count"))
    Option.when(prompt.isDefined || eval.isDefined)(
      (nonEmptyString(c.downField("model")), prompt.getOrElse(0), eval.getOrElse(0)))

/**
 * The OpenAI-compatible `/v1/chat/completions` protocol, spoken by every provider that is not Ollama:
 * images as `image_url` content parts, `response_format` for JSON mode, and a server-sent-event stream
 * of `choices[0].delta` events that ends with a usage event and `data: [DONE]`.
 */
object OtherBackend extends LlmBackend:
  val displayName = "OpenAI-compatible"
  val usesSse = true

  def endpointFor(baseUrl: String): String =
    val base = baseUrl.stripSuffix("/")
    if base.endsWith("/v1") then s"$base/chat/completions" else s"$base/v1/chat/completions"

  def messageJson(role: String, content: String, contentParts: List[ImageContentPart], attachments: List[String]): Json =
    val text = withAttachments(content, attachments)
    if contentParts.isEmpty then Json.obj("role" -> Json.fromString(role), "content" -> Json.fromString(text))
    else
      val parts = Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(text)) ::
        contentParts.map(p =>
          Json.obj(
            "type" -> Json.fromString("image_url"),
            "image_url" -> Json.obj("url" -> Json.fromString(p.dataUrl))
          ))
      Json.obj("role" -> Json.fromString(role), "content" -> Json.arr(parts*))

  def requestBody(
    model: String,
    messages: Json,
    stream: Boolean,
    jsonMode: Boolean,
    maxTokens: Option[Int],
    extraOptions: Map[String, Json]
  ): Json =
    // A reasoning effort is asked for only when thinking is switched on, since models that cannot
    // reason reject the field.
    val thinking = extraOptions.get("think").flatMap(_.asBoolean).contains(true)
    val fields = List(
      Some("model" -> Json.fromString(model)),
      Some("messages" -> messages),
      Some("stream" -> Json.fromBoolean(stream)),
      maxTokens.map(n => "max_tokens" -> Json.fromInt(n)),
      extraOptions.get("temperature").map("temperature" -> _),
      extraOptions.get("topP").map("top_p" -> _),
      Option.when(jsonMode)("response_format" -> Json.obj("type" -> Json.fromString("json_object"))),
      Option.when(stream)("stream_options" -> Json.obj("include_usage" -> Json.True)),
      Option.when(thinking)(extraOptions.get("reasoningEffort").map("reasoning_effort" -> _)).flatten
    ).flatten
    Json.obj(fields*)

  private def firstChoice(json: Json): ACursor = json.hcursor.downField("choices").downN(0)

  def extractContent(json: Json): Option[String] =
    firstChoice(json).downField("message").downField("content").as[String].toOption

  def extractUsage(json: Json): Option[UsageStats] =
    usage(json).map((model, prompt, eval) => UsageStats.llmCall(model, prompt, eval))

  def extractThinking(json: Json): Option[String] =
    val message = firstChoice(json).downField("message")
    nonEmptyString(message.downField("reasoning_content")).orElse(nonEmptyString(message.downField("reasoning")))

  def finishReason(json: Json): Option[String] = nonEmptyString(firstChoice(json).downField("finish_reason"))

  def parseStreamEvent(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String]) =
    val delta = firstChoice(json).downField("delta")
    val content = nonEmptyString(delta.downField("content"))
    val thinking = nonEmptyString(delta.downField("reasoning_content")).orElse(nonEmptyString(delta.downField("reasoning")))
    // The stream serves the reasoning calls, so its usage counts as reasoning.
    val usageStats = usage(json).map((model, prompt, eval) => UsageStats.reasoningCall(model, prompt, eval))
    // The end of the stream is the "[DONE]" line or the usage event; an event itself is never terminal.
    (content, false, usageStats, thinking)

  private def usage(json: Json): Option[(Option[String], Int, Int)] =
    val u = json.hcursor.downField("usage")
    if u.focus.forall(_.isNull) then None
    else
      Some((
        nonEmptyString(json.hcursor.downField("model")),
        int(u.downField("prompt_tokens")).getOrElse(0),
        int(u.downField("completion_tokens")).getOrElse(0)
      ))
