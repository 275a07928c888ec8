/*
 * Exposes the REST endpoints under /api/v1/instruments for creating, updating, deleting, listing
 * and reading instruments, and for reading and replacing per-instrument timeout overrides. Every
 * route sits behind the session directive, and most routes hand a decoded request to the
 * instrument manager held in the app context. The manager answers with an Either (or a Future of
 * one for MCP clients), which is turned into a 201/200 JSON body or an error response.
 * Role-dependent reads first ask the session manager actor for the caller's custom role
 * configuration and then pass it to the instrument filter. The object also builds the OpenAPI path
 * descriptions for these routes.
 */
package unnamed

import hefty.core.instrument.security.RoleBasedInstrumentFilter
import hefty.core.instrument.*
import hefty.core.session.SessionManager.{GetUserRoles, GetUserRolesSuccess}
import hefty.core.session.SessionManager
import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging
import unnamed.ApiDocs.*
import unnamed.AppServices.AppContext
import unnamed.OpenApi.PathItem

import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

object InstrumentRoutes extends LazyLogging {

  /**
   * Body of PUT /timeouts: a map from instrument name to timeout entry, where the key "_default"
   * is also accepted and is treated specially when the override names are computed.
   */
  case class TimeoutOverridesRequest(overrides: Map[String, InstrumentTimeoutConfig.Entry])

  object TimeoutOverridesRequest {
    /**
     * Derived with the default configuration, so JSON keys must match the field names exactly and
     * defaults are not filled in for absent fields.
     */
    given Decoder[TimeoutOverridesRequest] =
      ConfiguredDecoder.derived[TimeoutOverridesRequest](using Configuration.default)
  }

  /**
   * Body of POST /dynamic; config stays raw JSON because its shape depends on sourceType and is
   * only decoded once the branch for that type has merged in the fields it supplies.
   */
  case class DynamicInstrumentRequest(sourceType: String, name: String, description: String, config: Json)

  object DynamicInstrumentRequest {
    given Decoder[DynamicInstrumentRequest] =
      ConfiguredDecoder.derived[DynamicInstrumentRequest](using Configuration.default)
  }

  /**
   * Body of PUT /dynamic/{name}/prompt; every field is required, so an update replaces these six
   * values as a whole rather than patching only some of them.
   */
  case class PromptInstrumentUpdateRequest(
    description: String,
    promptTemplate: String,
    maxTokens: Int,
    parseAsJson: Boolean,
    modelHint: ModelHint,
    riskLevel: RiskLevel
  )

  object PromptInstrumentUpdateRequest {
    given Decoder[PromptInstrumentUpdateRequest] =
      ConfiguredDecoder.derived[PromptInstrumentUpdateRequest](using Configuration.default)
  }

  /**
   * Entry codecs are used both to decode the overrides map in TimeoutOverridesRequest and to
   * encode the overrides of InstrumentTimeoutConfig below.
   */
  private given Encoder[InstrumentTimeoutConfig.Entry] =
    ConfiguredEncoder.derived[InstrumentTimeoutConfig.Entry](using Configuration.default)
  private given Decoder[InstrumentTimeoutConfig.Entry] =
    ConfiguredDecoder.derived[InstrumentTimeoutConfig.Entry](using Configuration.default)

  /**
   * Writes only overrides, globalDefault and actionTimeoutBufferMs; userOverrideNames is not part
   * of the output, so GET and PUT /timeouts never echo it.
   */
  private given Encoder[InstrumentTimeoutConfig] =
    Encoder.instance { config =>
      Json.obj(
        "overrides"              -> config.overrides.asJson,
        "globalDefault"          -> config.globalDefault.asJson,
        "actionTimeoutBufferMs"  -> Json.fromLong(config.actionTimeoutBufferMs)
      )
    }

  /**
   * Builds the public JSON view of an instrument from its metadata, origin, risk level and
   * descriptor capabilities; the create, list and detail routes all reuse it, and the update and
   * detail routes merge a promptConfig key on top of its output.
   */
  private def instrumentToJson(i: Instrument): Json = {
    val m    = i.metadata
    val base = Json.obj(
      "name"             -> Json.fromString(m.name),
      "category"         -> Json.fromString(InstrumentCategory.asString(m.category)),
      "description"      -> Json.fromString(m.description),
      "origin"           -> i.origin.asJson,
      "riskLevel"        -> Encoder[RiskLevel].apply(i.riskLevel),
      "capabilities"     -> Encoder[Set[Capability]].apply(i.descriptor.capabilities),
      "accessMode"       -> Encoder[AccessMode].apply(m.accessMode),
      "sideEffects"      -> m.sideEffects.asJson,
      "defaultTimeoutMs" -> Json.fromLong(m.defaultTimeoutMs),
      "maxTimeoutMs"     -> Json.fromLong(m.maxTimeoutMs),
      "keywords"         -> m.keywords.asJson
    )
    // Drops locales whose strings encode to an empty JSON object; for example, a "de" entry
    // encoding to {} is removed while an "en" entry with a name is kept, and JSON that is not an
    // object is never filtered out.
    val nonEmptyLocs = m.localizations.toList
      .map { case (locale, strings) => locale -> strings.asJson }
      .filterNot { case (_, json) => json.asObject.exists(_.isEmpty) }
    // When no locale survives, the "localizations" key is left out entirely instead of being sent
    // as an empty object.
    nonEmptyLocs match
      case Nil  => base
      case locs => base.deepMerge(Json.obj("localizations" -> Json.fromFields(locs)))
  }

  /**
   * Builds the whole instruments route tree; the implicit actor system and execution context are
   * needed for the ask to the session manager and for mapping its Future.
   */
  def instrumentsRoutes(ctx: AppContext)(implicit system: ActorSystem[?], ec: ExecutionContext): Route = {
    // Bounds every ask to the session manager made by lookupUserRoles to 30 seconds.
    implicit lazy val timeout: Timeout = Timeout(30, TimeUnit.SECONDS)

    // Custom role configuration of the user; None when it cannot be resolved
    def lookupUserRoles(publicKey: String) =
      // Asks the session manager for the user's custom role config; any reply other than
      // GetUserRolesSuccess maps to None, and recover turns a failed or timed-out ask into None as
      // well, so the Future always succeeds and onSuccess below never fails because of it.
      ctx.sessionManager
        .ask[SessionManager.GetUserRolesResult](replyTo => GetUserRoles(publicKey, replyTo))
        .map {
          case GetUserRolesSuccess(_, roles, _) => roles
          case _                                => None
        }
        .recover { case e =>
          // Only the first eight characters of the public key and the error text go to the debug
          // log, while the warning carries no user detail at all.
          logger.debug(s"Failed to resolve custom role config for user [publicKeyPrefix=${publicKey.take(8)}, error=${e.getMessage}]")
          logger.warn("Failed to resolve custom role config for user")
          None
        }

    pathPrefix("api" / "v1") {
      pathPrefix("instruments") {
        // All instrument routes require a valid session; authRequest carries the caller identity
        // whose public key and roles are used by the list and detail routes.
        AuthDirectives.session(ctx.sessionManager) { authRequest =>
          // concat tries the alternatives in order, so the literal paths such as "timeouts" are
          // matched before the catch-all path(Segment) at the end, which would otherwise treat
          // "timeouts" as an instrument name.
          concat(
            path("prompt") {
              post {
                // Decodes the body as a PromptConfig and registers it synchronously; success
                // answers 201 with the instrument view, and a Left is reported through
                // HttpResponses.error with its default status.
                HttpResponses.jsonEntity[PromptConfig] { promptConfig =>
                  ctx.instrumentManager.registerPromptInstrument(promptConfig) match
                    case Right(instrument) =>
                      logger.info(s"Created prompt instrument: ${instrument.name}")
                      HttpResponses.completeJson(instrumentToJson(instrument), StatusCodes.Created)
                    case Left(e) =>
                      logger.warn(s"Failed to create prompt instrument: ${e.message}")
                      complete(HttpResponses.error(e.message))
                }
              }
            },
            path("api-endpoint") {
              post {
                // Availability of the HTTP client is checked before the body is read, so without a
                // client the request gets 503 whatever it contains.
                ctx.httpClient match
                  case None =>
                    complete(HttpResponses.error("HTTP client not available", StatusCodes.ServiceUnavailable))
                  case Some(client) =>
                    HttpResponses.jsonEntity[ApiEndpointConfig] { endpointConfig =>
                      ctx.instrumentManager.registerApiEndpoint(endpointConfig, client) match
                        case Right(instrument) =>
                          logger.info(s"Created API endpoint instrument: ${instrument.name}")
                          HttpResponses.completeJson(instrumentToJson(instrument), StatusCodes.Created)
                        case Left(e) =>
                          logger.warn(s"Failed to create API endpoint instrument: ${e.message}")
                          complete(HttpResponses.error(e.message))
                    }
              }
            },
            path("mcp-client") {
              post {
                ctx.mcpClientFactory match
                  case None =>
                    complete(HttpResponses.error("MCP client factory not available", StatusCodes.ServiceUnavailable))
                  case Some(factory) =>
                    HttpResponses.jsonEntity[McpClientConfig] { mcpConfig =>
                      // Registration of an MCP client is asynchronous and can yield several
                      // instruments, one per tool exposed by the endpoint, which is why the
                      // success body is a JSON array rather than a single object.
                      HttpResponses.handleFuture(logger, ctx.instrumentManager.registerMcpClient(mcpConfig, factory), "create MCP client instruments") {
                        case Right(instruments) =>
                          logger.info(s"Created ${instruments.size} MCP instruments for endpoint: ${mcpConfig.id}")
                          HttpResponses.completeJson(Json.arr(instruments.map(instrumentToJson)*), StatusCodes.Created)
                        case Left(e) =>
                          logger.warn(s"Failed to create MCP client instruments: ${e.message}")
                          complete(HttpResponses.error(e.message))
                      }
                    }
              }
            },
            path("rss-feed") {
              post {
                HttpResponses.jsonEntity[RssFeedConfig] { feedConfig =>
                  ctx.instrumentManager.registerRssFeedInstrument(feedConfig) match
                    case Right(instrument) =>
                      logger.info(s"Created RSS feed instrument: ${instrument.name}")
                      HttpResponses.completeJson(instrumentToJson(instrument), StatusCodes.Created)
                    case Left(e) =>
                      logger.warn(s"Failed to create RSS feed instrument: ${e.message}")
                      complete(HttpResponses.error(e.message))
                }
              }
            },
            path("dynamic" / Segment) { name =>
              delete {
                // unregister returns false both for unknown names and for instruments that are not
                // dynamic; the two cases share one 404 message.
                if ctx.instrumentManager.unregister(name) then
                  logger.info(s"Deleted dynamic instrument: $name")
                  complete(StatusCodes.NoContent)
                else
                  complete(HttpResponses.error(s"Instrument not found or not dynamic: $name", StatusCodes.NotFound))
              }
            },
            path("dynamic" / Segment / "prompt") { name =>
              put {
                // The existing prompt config is looked up first, so an unknown name gets 404
                // before the request body is decoded.
                ctx.instrumentManager.getPromptConfig(name) match
                  case None =>
                    complete(HttpResponses.error(s"Prompt instrument not found: $name", StatusCodes.NotFound))
                  case Some(existing) =>
                    HttpResponses.jsonEntity[PromptInstrumentUpdateRequest] { req =>
                      val promptTemplate = req.promptTemplate
                      // id, name and outputSchema are taken from the existing config while
                      // everything else comes from the request; inputSchema is rebuilt from the
                      // new template, so a template that changes its placeholders also changes the
                      // accepted input.
                      val updated        = PromptConfig(
                        id             = existing.id,
                        name           = existing.name,
                        description    = req.description,
                        promptTemplate = promptTemplate,
                        inputSchema    = PromptTemplates.promptSchema(promptTemplate),
                        outputSchema   = existing.outputSchema,
                        modelHint      = req.modelHint,
                        riskLevel      = req.riskLevel,
                        maxTokens      = req.maxTokens,
                        parseAsJson    = req.parseAsJson
                      )
                      ctx.instrumentManager.updatePromptInstrument(name, updated) match
                        case Right(instrument) =>
                          logger.info(s"Updated prompt instrument: $name")
                          // The response adds the full updated prompt config to the instrument
                          // view so the caller sees the stored template and schemas.
                          val responseJson = instrumentToJson(instrument).deepMerge(
                            Json.obj("promptConfig" -> updated.asJson)
                          )
                          HttpResponses.completeJson(responseJson)
                        case Left(e) =>
                          logger.warn(s"Failed to update prompt instrument $name: ${e.message}")
                          complete(HttpResponses.error(e.message))
                    }
              }
            },
            path("dynamic") {
              post {
                HttpResponses.jsonEntity[DynamicInstrumentRequest] { req =>
                  // Each source type wraps req.config with the fields the route controls and then
                  // decodes it with that type's own decoder; the order of deepMerge decides
                  // whether the route's fields or the caller's fields win.
                  req.sourceType match
                    case "api_endpoint" =>
                      ctx.httpClient match
                        case None =>
                          complete(HttpResponses.error("HTTP client not available", StatusCodes.ServiceUnavailable))
                        case Some(client) =>
                          // Here the route's object is the argument to deepMerge, so its keys
                          // override the caller's: a config carrying "riskLevel" or "secretRefs"
                          // still ends up with NetworkWrite and an empty secretRefs list, and id
                          // and name always equal req.name.
                          val mergedConfig = req.config.deepMerge(Json.obj(
                            "id"          -> Json.fromString(req.name),
                            "name"        -> Json.fromString(req.name),
                            "description" -> Json.fromString(req.description),
                            "secretRefs"  -> Json.arr(),
                            "riskLevel"   -> Json.fromString("NetworkWrite")
                          ))
                          Decoder[ApiEndpointConfig].decodeJson(mergedConfig) match
                            case Left(failure) =>
                              complete(HttpResponses.error(s"Invalid API endpoint config: ${failure.getMessage}"))
                            case Right(endpointConfig) =>
                              ctx.instrumentManager.registerApiEndpoint(endpointConfig, client) match
                                case Right(instrument) =>
                                  logger.info(s"Created API endpoint instrument via /dynamic: ${instrument.name}")
                                  HttpResponses.completeJson(instrumentToJson(instrument), StatusCodes.Created)
                                case Left(e) =>
                                  complete(HttpResponses.error(e.message))
                    case "rss_feed" =>
                      // The order is reversed from the API endpoint case: defaults come first and
                      // req.config is merged over them, so a caller may replace id, name,
                      // description or the NetworkRead risk level.
                      val feedConfig = Json.obj(
                        "id"          -> Json.fromString(req.name),
                        "name"        -> Json.fromString(req.name),
                        "description" -> Json.fromString(req.description),
                        "riskLevel"   -> Json.fromString("NetworkRead")
                      ).deepMerge(req.config)
                      Decoder[RssFeedConfig].decodeJson(feedConfig) match
                        case Left(failure) =>
                          complete(HttpResponses.error(s"Invalid RSS feed config: ${failure.getMessage}"))
                        case Right(rssConfig) =>
                          ctx.instrumentManager.registerRssFeedInstrument(rssConfig) match
                            case Right(instrument) =>
                              logger.info(s"Created RSS feed instrument via /dynamic: ${instrument.name}")
                              HttpResponses.completeJson(instrumentToJson(instrument), StatusCodes.Created)
                            case Left(e) =>
                              complete(HttpResponses.error(e.message))
                    case "mcp_client" =>
                      ctx.mcpClientFactory match
                        case None =>
                          complete(HttpResponses.error("MCP client factory not available", StatusCodes.ServiceUnavailable))
                        case Some(factory) =>
                          // Copies a string "endpointUrl" into "url", so a config sending
                          // {"endpointUrl": "x"} decodes with url = "x"; when endpointUrl is
                          // absent or not a string, the config is used unchanged.
                          val configWithUrl = req.config.hcursor.get[String]("endpointUrl") match
                            case Right(url) =>
                              req.config.deepMerge(Json.obj("url" -> Json.fromString(url)))
                            case Left(_)    => req.config
                          // id and name are merged last and always become req.name, overriding any
                          // id or name inside config.
                          val mergedConfig = configWithUrl.deepMerge(Json.obj(
                            "id"   -> Json.fromString(req.name),
                            "name" -> Json.fromString(req.name)
                          ))
                          Decoder[McpClientConfig].decodeJson(mergedConfig) match
                            case Left(failure) =>
                              complete(HttpResponses.error(s"Invalid MCP client config: ${failure.getMessage}"))
                            case Right(mcpConfig) =>
                              HttpResponses.handleFuture(logger, ctx.instrumentManager.registerMcpClient(mcpConfig, factory), "create MCP client instruments via /dynamic") {
                                case Right(instruments) =>
                                  logger.info(s"Created ${instruments.size} MCP instruments via /dynamic: ${req.name}")
                                  HttpResponses.completeJson(Json.arr(instruments.map(instrumentToJson)*), StatusCodes.Created)
                                case Left(e) =>
                                  complete(HttpResponses.error(e.message))
                              }
                    case "custom_prompt" =>
                      // A missing or non-string promptTemplate becomes an empty template, and the
                      // default input schema is derived from it.
                      val promptTemplate = req.config.hcursor.get[String]("promptTemplate")
                        .getOrElse("")
                      val inputSchema = PromptTemplates.promptSchema(promptTemplate)
                      val baseConfig = Json.obj(
                        "id"           -> Json.fromString(req.name),
                        "name"         -> Json.fromString(req.name),
                        "description"  -> Json.fromString(req.description),
                        "inputSchema"  -> inputSchema,
                        "outputSchema" -> Json.obj("type" -> Json.fromString("string"), "description" -> Json.fromString("Prompt response")),
                        "riskLevel"    -> Json.fromString("LocalWrite")
                      )
                      // The caller's config is merged over the defaults, so its keys win; for
                      // example, a riskLevel in config replaces "LocalWrite", and an inputSchema
                      // in config replaces the one derived from the template.
                      val fullConfig = baseConfig.deepMerge(req.config)
                      Decoder[PromptConfig].decodeJson(fullConfig) match
                        case Left(failure) =>
                          complete(HttpResponses.error(s"Invalid prompt instrument config: ${failure.getMessage}"))
                        case Right(promptConfig) =>
                          ctx.instrumentManager.registerPromptInstrument(promptConfig) match
                            case Right(instrument) =>
                              logger.info(s"Created prompt instrument via /dynamic: ${instrument.name}")
                              HttpResponses.completeJson(instrumentToJson(instrument), StatusCodes.Created)
                            case Left(e) =>
                              complete(HttpResponses.error(e.message))
                    case other =>
                      // Any other sourceType, matched exactly and case-sensitively, is rejected
                      // with 400 before any service is called.
                      complete(HttpResponses.error(s"Unknown dynamic instrument type: $other", StatusCodes.BadRequest))
                }
              }
            },
            path("timeouts") {
              // Reports the stored override config together with one row per registered instrument
              // comparing the instrument's hardcoded maximum with the maximum the timeout config
              // resolves for it.
              get {
                val config = ctx.instrumentManager.timeoutConfig
                val instrumentsJson = Json.arr(ctx.instrumentManager.allInstruments.map { instrument =>
                  val metadata = instrument.metadata
                  // Source key of dynamic and platform instruments, used when resolving the effective maximum
                  val originKey: Option[String] = instrument.origin match
                    case InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(_))  => Some("_prompt")
                    case InstrumentOrigin.Dynamic(DynamicSource.McpClient(_, _)) => Some("_mcp_client")
                    case InstrumentOrigin.Dynamic(DynamicSource.RssFeed(_))      => Some("_rss_feed")
                    case InstrumentOrigin.PlatformService(_)                     => Some("_platform_service")
                    case _                                                       => None
                  // The origin key lets resolveMax also consider overrides keyed by source type;
                  // origins not matched above, including any other dynamic source, pass None.
                  val effectiveMax = config.resolveMax(instrument.name, metadata, originKey)
                  // Only names from the last PUT count as user overrides; "_default" is excluded
                  // there and so never marks an instrument.
                  val hasOverride  = config.userOverrideNames.contains(instrument.name)
                  Json.obj(
                    "name"           -> Json.fromString(instrument.name),
                    "category"       -> Json.fromString(InstrumentCategory.asString(metadata.category)),
                    "hardcodedMaxMs" -> Json.fromLong(metadata.maxTimeoutMs),
                    "effectiveMaxMs" -> Json.fromLong(effectiveMax),
                    "hasOverride"    -> Json.fromBoolean(hasOverride)
                  )
                }*)
                // The encoder above always produces a JSON object, so the instruments array is
                // added as another key; the getOrElse fallback is not reached with that encoder.
                val json = config.asJson.asObject
                  .map(_.add("instruments", instrumentsJson))
                  .map(_.asJson)
                  .getOrElse(config.asJson)
                HttpResponses.completeJson(json)
              }
            },
            path("timeouts") {
              // A second path("timeouts") alternative is needed because the first one only accepts
              // GET; a PUT is rejected there and concat moves on to this one.
              put {
                HttpResponses.jsonEntity[TimeoutOverridesRequest] { req =>
                  try {
                    val currentConfig = ctx.instrumentManager.timeoutConfig
                    // The request replaces the whole override map rather than merging with it;
                    // userOverrideNames is the key set minus "_default", so {"_default": e, "a":
                    // e} gives userOverrideNames = {"a"}.
                    val updatedConfig = currentConfig.copy(
                      overrides = req.overrides,
                      userOverrideNames = req.overrides.keySet - "_default"
                    )
                    // Persist to file
                    val dataDir = Paths.get(ctx.config.dataDir)
                    val configMap = InstrumentTimeoutConfig.toConfigMap(req.overrides)
                    // The file is written before the in-memory config is swapped, so if writing
                    // throws, the running config keeps its old value and the caller receives 500.
                    TimeoutConfigStore.write(dataDir, configMap)
                    // Update in-memory config
                    ctx.instrumentManager.updateTimeoutConfig(updatedConfig)
                    logger.info(s"Updated instrument timeout config: ${req.overrides.size} overrides")
                    // The response uses the encoder above, so it carries the new overrides, the
                    // unchanged globalDefault and actionTimeoutBufferMs, and no instruments array.
                    HttpResponses.completeJson(updatedConfig)
                  } catch {
                    // Any exception from building, persisting or applying the config is logged
                    // with its stack trace, and the client only sees a generic message.
                    case e: Exception =>
                      logger.error(s"Failed to update timeout config: ${e.getMessage}", e)
                      complete(HttpResponses.error("Failed to update timeout config", StatusCodes.InternalServerError))
                  }
                }
              }
            },
            pathEndOrSingleSlash {
              // Lists instruments after filtering by the caller's roles and optional custom role
              // config, wrapped under an "items" key.
              get {
                onSuccess(lookupUserRoles(authRequest.identity.publicKey)) { customRoleConfig =>
                  val allInstruments = ctx.instrumentManager.allInstruments
                  val instruments = ctx.instrumentFilter.filterInstruments(allInstruments, authRequest.identity.roles, customRoleConfig)
                  val json = Json.arr(instruments.map(instrumentToJson)*)
                  HttpResponses.completeJson(Json.obj("items" -> json))
                }
              }
            },
            path(Segment) { name =>
              get {
                // The role lookup runs before the name lookup, so an unknown name also costs one
                // ask to the session manager.
                onSuccess(lookupUserRoles(authRequest.identity.publicKey)) { customRoleConfig =>
                  ctx.instrumentManager.get(name) match
                    case Some(instrument) =>
                      // The filter gets the name, risk level, roles, custom config, category and
                      // origin label, so a rule on any of these can hide the instrument.
                      val isAllowed = ctx.instrumentFilter.isInstrumentAllowed(
                        instrument.name,
                        instrument.riskLevel,
                        authRequest.identity.roles,
                        customRoleConfig,
                        Some(instrument.metadata.category.toString),
                        Some(RoleBasedInstrumentFilter.originLabel(instrument.origin))
                      )
                      // A hidden instrument is answered with the same 404 body as a missing one,
                      // so the caller cannot tell the two cases apart.
                      if isAllowed then
                        val responseJson = instrumentToJson(instrument)
                        // Only prompt instruments have a prompt config; for them, the detail view
                        // also includes it under "promptConfig", as the update route does.
                        val enriched = ctx.instrumentManager.getPromptConfig(name) match
                          case Some(promptConfig) =>
                            responseJson.deepMerge(Json.obj("promptConfig" -> promptConfig.asJson))
                          case None =>
                            responseJson
                        HttpResponses.completeJson(enriched)
                      else
                        complete(HttpResponses.error(s"Instrument not found: $name", StatusCodes.NotFound))
                    case None =>
                      complete(HttpResponses.error(s"Instrument not found: $name", StatusCodes.NotFound))
                }
              }
            }
          )
        }
      }
    }
  }

  // --- OpenAPI paths ---
  val openApiPaths: Map[String, PathItem] = {
    // Shared schema for the instrument view; localizations is a nullable map from locale to an
    // object with nullable name and description.
    val instrumentSchema = objectSchema(
      "name"             -> stringSchema(),
      "category"         -> stringSchema(),
      "description"      -> stringSchema(),
      "accessMode"       -> stringSchema(),
      "origin"           -> stringSchema(),
      "sideEffects"      -> booleanSchema(),
      "defaultTimeoutMs" -> integerSchema(),
      "maxTimeoutMs"     -> integerSchema(),
      "keywords"         -> arraySchema(stringSchema()),
      "localizations"    -> nullable(
        objectSchema().copy(additionalProperties = Some(objectSchema(
          "name"        -> nullable(stringSchema()),
          "description" -> nullable(stringSchema())
        )))
      )
    )
    // Keys are the full paths of the routes above; response maps start from the shared helpers,
    // then status codes that a route cannot return are removed with "-" and codes that it can
    // return, such as 503 when a client is missing, are added with "++".
    Map(
      "/api/v1/instruments" -> getItem(
        operation(
          "List all instruments",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          responses = standardResponses("Instrument list", arraySchema(instrumentSchema)) - "400" - "404",
          security = sec
        )
      ),
      "/api/v1/instruments/{name}" -> getItem(
        operation(
          "Get instrument detail",
          tags = List(instrumentsTag),
          parameters = List(pathParam("name", "Instrument name"), authHeaderParam),
          responses = standardResponses("Instrument detail", objectSchema()) ++ Map("404" -> notFoundResponse),
          security = sec
        )
      ),
      "/api/v1/instruments/prompt" -> postItem(
        operation(
          "Create prompt instrument",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          requestBody = Some(jsonRequestBody(objectSchema())),
          responses = createResponses - "404",
          security = sec
        )
      ),
      "/api/v1/instruments/api-endpoint" -> postItem(
        operation(
          "Create API endpoint instrument",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          requestBody = Some(jsonRequestBody(objectSchema())),
          responses = createResponses - "404" ++ Map("503" -> serviceUnavailableResponse),
          security = sec
        )
      ),
      "/api/v1/instruments/mcp-client" -> postItem(
        operation(
          "Create MCP client instruments",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          requestBody = Some(jsonRequestBody(objectSchema())),
          responses = createResponses - "404" ++ Map("503" -> serviceUnavailableResponse),
          security = sec
        )
      ),
      "/api/v1/instruments/rss-feed" -> postItem(
        operation(
          "Create RSS feed instrument",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          requestBody = Some(jsonRequestBody(objectSchema())),
          responses = createResponses - "404",
          security = sec
        )
      ),
      "/api/v1/instruments/dynamic/{name}" -> deleteItem(
        operation(
          "Delete dynamic instrument",
          tags = List(instrumentsTag),
          parameters = List(pathParam("name", "Dynamic instrument name"), authHeaderParam),
          responses = deleteResponses ++ Map("404" -> notFoundResponse),
          security = sec
        )
      ),
      "/api/v1/instruments/dynamic" -> postItem(
        operation(
          "Create dynamic instrument",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          requestBody = Some(jsonRequestBody(objectSchema())),
          responses = createResponses - "404" ++ Map("503" -> serviceUnavailableResponse),
          security = sec
        )
      ),
      "/api/v1/instruments/timeouts" -> getPutItem(
        operation(
          "Get timeout configuration",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          responses = standardResponses("Timeout configuration", objectSchema()) - "400" - "404",
          security = sec
        ),
        operation(
          "Update timeout configuration",
          tags = List(instrumentsTag),
          parameters = List(authHeaderParam),
          requestBody = Some(jsonRequestBody(objectSchema())),
          responses = standardResponses("Timeout configuration updated", objectSchema()),
          security = sec
        )
      )
    )
  }

}
