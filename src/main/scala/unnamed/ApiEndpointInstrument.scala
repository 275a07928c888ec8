/*
 * Turns one configured HTTP endpoint into an instrument the model can call. `invoke` first looks
 * up every secret named in `secretRefs` for the caller's public key and fails with MISSING_SECRET
 * before any request if one has no value. Otherwise it fills the URL, header and body templates
 * through `fill`, each with its own encoding, and sends the request through the client with the
 * configured timeout. `toResult` then turns the response into an instrument result, using `select`
 * when a response mapping is set. `configDecoder` reads the configuration and fills in defaults
 * for the optional fields.
 */
package unnamed

import hefty.core.instrument.*
import io.circe.{ACursor, Decoder, Json}
import io.circe.syntax.*

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import scala.concurrent.{ExecutionContext, Future}

/**
 * Calls the HTTP endpoint of its configuration. `{{name}}` placeholders in the URL, headers and
 * body template take the call's parameters; `{{secret:NAME}}` placeholders take, for each name in
 * `secretRefs`, the calling user's secret from the secret store.
 */
final class ApiEndpointInstrument(config: ApiEndpointConfig, client: DynamicHttpClient, secrets: () => SecretStore)
  extends Instrument:

  import ApiEndpointInstrument.*

  /**
   * GET endpoints are offered as read-only and every other method as shared; the parameter schema
   * is built from the URL, the body template and the header values joined one per line, and the
   * configured timeout serves as both the default and the maximum.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = config.name,
    category = InstrumentCategory.Network,
    description = config.description,
    accessMode = if config.method == HttpMethod.GET then AccessMode.ReadOnly else AccessMode.Shared,
    platform = Platform.All,
    parametersSchema = PromptTemplates.promptSchema(
      (config.urlTemplate :: config.bodyTemplate.toList ++ config.headers.values).mkString("\n")),
    resultSchema = Json.obj("description" -> Json.fromString("The response body, JSON when the endpoint answers JSON")),
    keywords = List("http", "api"),
    defaultTimeoutMs = config.timeoutMs,
    maxTimeoutMs = config.timeoutMs,
  )

  val name: String = config.name

  val origin: InstrumentOrigin = InstrumentOrigin.Dynamic(DynamicSource.ApiEndpoint(config.id))

  val riskLevel: RiskLevel = config.riskLevel

  def invoke(params: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    // Without a public key in the context every ref resolves to None, so an endpoint that names
    // any secret fails for such a caller; the secret store is asked once per ref.
    val secretValues = config.secretRefs.map(ref => ref -> context.publicKey.flatMap(pk => secrets().get(pk, ref)))
    secretValues.collect { case (ref, None) => ref } match
      // Matches only a non-empty list, so all missing names are reported at once, e.g. "Secrets
      // not set: A, B", and no request is sent.
      case missing @ (_ :: _) =>
        Future.successful(InstrumentResult.failure("MISSING_SECRET", s"Secrets not set: ${missing.mkString(", ")}"))
      case Nil =>
        val found = secretValues.collect { case (ref, Some(value)) => ref -> value }.toMap
        // Params that are not a JSON object give an empty map, which leaves every parameter
        // placeholder in the text unchanged.
        val values = params.asObject.map(_.toMap).getOrElse(Map.empty)
        // URLEncoder uses form encoding, which writes a space as '+'; a literal '+' has already
        // become %2B, so the replace only affects spaces, e.g. "new york" becomes "new%20york".
        val url = fill(config.urlTemplate, values, found, text => URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"))
        // Header values are inserted without encoding.
        val headers = config.headers.map((k, v) => k -> fill(v, values, found, identity))
        val body = config.bodyTemplate.map { template =>
          val trimmed = template.trim
          // A body counts as JSON when its trimmed template starts with '{' or '['; each value is
          // then escaped as a JSON string with its surrounding quotes dropped, e.g. say "hi"
          // becomes say \"hi\", so the template itself must supply the quotes.
          val jsonBody = trimmed.startsWith("{") || trimmed.startsWith("[")
          fill(template, values, found, text => if jsonBody then Json.fromString(text).noSpaces.drop(1).dropRight(1) else text)
        }
        // The client's failed futures pass through unchanged; only a response that arrives goes
        // through toResult.
        client.request(config.method, url, headers, body, config.timeoutMs).map(toResult)

  /**
   * Reports healthy without contacting the endpoint.
   */
  def healthCheck(using ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

  private def toResult(response: DynamicHttpResponse): InstrumentResult =
    // For a failed status the raw body is kept as the stdout of the output envelope, and the error
    // code carries the status, e.g. HTTP_503; only 429 and statuses of 500 and above are marked
    // retryable.
    if !response.isSuccess then
      InstrumentResult(
        InstrumentResultStatus.Error,
        Some(ActionOutputEnvelope(response.body, "").asJson),
        Some(InstrumentError(
          s"HTTP_${response.status}",
          s"${config.method} ${config.name} answered HTTP ${response.status}",
          retryable = Some(response.status == 429 || response.status >= 500),
        )),
      )
    else
      // A successful body that is not JSON is returned as plain stdio text; a blank or absent
      // mapping returns the whole JSON.
      io.circe.parser.parse(response.body) match
        case Left(_) => InstrumentResult.stdio(response.body, "")
        case Right(json) =>
          config.responseMapping.filter(_.trim.nonEmpty) match
            case None => InstrumentResult.success(json)
            case Some(path) =>
              select(json, path) match
                case Some(selected) => InstrumentResult.success(selected)
                // A mapping path that leads nowhere is a failure even though the HTTP call
                // succeeded.
                case None => InstrumentResult.failure("RESPONSE_MAPPING", s"The response has nothing at '$path'")

object ApiEndpointInstrument:

  /**
   * Group 1 captures a secret name (letters, digits, '_', '.', '-') and group 2 a parameter name
   * of word characters; spaces inside the braces are allowed, e.g. "{{ city }}".
   */
  private val Placeholder = """\{\{\s*(?:secret:([A-Za-z0-9_.-]+)|(\w+))\s*\}\}""".r

  /**
   * Replaces parameter placeholders by their value passed through `encode`, and secret
   * placeholders by the secret as it is. Unknown placeholders are kept.
   */
  private def fill(template: String, params: Map[String, Json], secrets: Map[String, String], encode: String => String): String =
    // quoteReplacement keeps a '$' or '\' in a value from being read as a group reference; a JSON
    // value that is not a string is inserted as compact JSON, e.g. 5 as "5", and secrets bypass
    // `encode`.
    Placeholder.replaceAllIn(template, m =>
      val value =
        if m.group(1) != null then secrets.get(m.group(1))
        else params.get(m.group(2)).map(v => encode(v.asString.getOrElse(v.noSpaces)))
      java.util.regex.Matcher.quoteReplacement(value.getOrElse(m.matched)))

  /** The part of `json` at a path such as `data.items[0].title` (a leading `$.` is allowed). */
  def select(json: Json, path: String): Option[Json] =
    // E.g. "$.data.items[0].title" loses "$" to become ".data.items[0].title"; splitting at each
    // dot and before each '[' gives "", "data", "items", "[0]", "title", and the empty step is
    // filtered out.
    val steps = path.trim.stripPrefix("$").split("""\.|(?=\[)""").toList.filter(_.nonEmpty)
    steps.foldLeft(json.hcursor: ACursor) { (cursor, step) =>
      if step.startsWith("[") && step.endsWith("]") then
        // A bracket holding a non-integer, such as "[x]", is looked up as a field of that literal
        // name; a bare numeric step such as "0" indexes only when the current focus is an array,
        // otherwise it is a field name.
        step.drop(1).dropRight(1).toIntOption.fold(cursor.downField(step))(i => cursor.downN(i))
      else step.toIntOption.filter(_ => cursor.focus.exists(_.isArray)).fold(cursor.downField(step))(i => cursor.downN(i))
    }.focus

  /** Missing headers and secret names are empty, the timeout 30 s, the risk set by the method. */
  val configDecoder: Decoder[ApiEndpointConfig] = Decoder.instance { c =>
    // id, name, description, method and urlTemplate are required, so the first of them that is
    // missing or mistyped fails the whole decode; the Option fields accept both an absent key and
    // null.
    for
      id              <- c.get[String]("id")
      name            <- c.get[String]("name")
      description     <- c.get[String]("description")
      method          <- c.get[HttpMethod]("method")
      urlTemplate     <- c.get[String]("urlTemplate")
      headers         <- c.get[Option[Map[String, String]]]("headers")
      bodyTemplate    <- c.get[Option[String]]("bodyTemplate")
      responseMapping <- c.get[Option[String]]("responseMapping")
      secretRefs      <- c.get[Option[List[String]]]("secretRefs")
      riskLevel       <- c.get[Option[RiskLevel]]("riskLevel")
      timeoutMs       <- c.get[Option[Long]]("timeoutMs")
    yield ApiEndpointConfig(
      id, name, description, method, urlTemplate, headers.getOrElse(Map.empty), bodyTemplate, responseMapping,
      secretRefs.getOrElse(Nil),
      riskLevel.getOrElse(if method == HttpMethod.GET then RiskLevel.NetworkRead else RiskLevel.NetworkWrite),
      timeoutMs.getOrElse(30000L),
    )
  }
