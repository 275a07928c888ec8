/*
 * Exposes the persona REST endpoints under api/v1/personas together with their OpenAPI
 * description. Write operations (create, update, delete) are mounted behind admin authentication,
 * and reads (list, get) behind ordinary session authentication. Each handler calls the persona
 * store synchronously, matches on the returned Try and turns success, absence or failure into a
 * JSON response. Failures are logged with their cause, while clients receive a fixed error body.
 * The OpenAPI map only documents the routes and plays no part in matching requests.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import unnamed.AppServices.AppContext as ServiceContext

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

/**
 * REST API routes for persona CRUD operations.
 */
object PersonaRoutes extends LazyLogging:

  import ApiDocs.*
  import CreatePersonaRequest.given
  import Persona.given
  import UpdatePersonaRequestDecoders.given

  /**
   * Map keyed by path template. Collection and item paths each list their operations. Removing
   * "400" and "404" from the response maps (e.g. `jsonResponses(...) - "400" - "404"`) drops those
   * status codes from the docs of operations that never produce them.
   */
  private val openApiPaths: Map[String, OpenApi.PathItem] = Map(
    "/api/v1/personas" -> collectionPath(
      operation(
        "List accessible personas",
        List(personasTag),
        responses = jsonResponses(
          "Persona list",
          objectSchema("personas" -> arraySchema(objectSchema())),
        ) - "400" - "404",
        security = sec,
        description = "Returns personas accessible to the caller. Admin/Owner sees all.",
      ),
      operation(
        "Create persona",
        List(personasTag),
        requestBody = Some(jsonBody(objectSchema(
          "name" -> stringSchema(),
          "description" -> optional(stringSchema()),
          "systemPromptPreamble" -> stringSchema(),
          "allowedUserKeys" -> optional(arraySchema(stringSchema())),
          "allowedRoles" -> optional(arraySchema(stringSchema())),
          "providerPreference" -> optional(objectSchema(
            "provider" -> stringSchema(),
            "textModel" -> stringSchema(),
          )),
        ))),
        responses = createResponses - "404",
        security = sec,
      ),
    ),
    "/api/v1/personas/{id}" -> OpenApi.PathItem(
      get = Some(operation(
        "Get persona",
        List(personasTag),
        parameters = List(pathParam("id", "Persona ID")),
        responses = jsonResponses("Persona detail", objectSchema()) ++ Map(
          "403" -> forbiddenResponse,
          "404" -> notFoundResponse,
        ),
        security = sec,
      )),
      put = Some(operation(
        "Update persona",
        List(personasTag),
        parameters = List(pathParam("id", "Persona ID")),
        requestBody = Some(jsonBody(objectSchema(
          "name" -> optional(stringSchema()),
          "description" -> optional(stringSchema()),
          "systemPromptPreamble" -> optional(stringSchema()),
          "allowedUserKeys" -> optional(arraySchema(stringSchema())),
          "allowedRoles" -> optional(arraySchema(stringSchema())),
          "providerPreference" -> optional(objectSchema(
            "provider" -> stringSchema(),
            "textModel" -> stringSchema(),
          )),
        ))),
        responses = jsonResponses("Persona updated", objectSchema()) ++ Map(
          "404" -> notFoundResponse,
        ),
        security = sec,
      )),
      delete = Some(operation(
        "Delete persona",
        List(personasTag),
        parameters = List(pathParam("id", "Persona ID")),
        responses = deleteResponses ++ Map(
          "404" -> notFoundResponse,
        ),
        security = sec,
      )),
    ),
  )

  /**
   * Returns the same documentation map each time so another component can merge it into a larger
   * API description.
   */
  def getOpenApiPaths: Map[String, OpenApi.PathItem] = openApiPaths

  /**
   * Builds the route tree. The given ServiceContext supplies the session manager and the persona
   * store to every handler below.
   */
  def routes()(using ctx: ServiceContext, system: ActorSystem[?], context: ExecutionContext): Route =
    // Thirty-second limit passed to both authentication directives.
    lazy val timeout: Timeout = Timeout(30, java.util.concurrent.TimeUnit.SECONDS)

    pathPrefix("api" / "v1" / "personas") {
      // Alternatives are tried in order, and a rejection in the first moves on to the second. The
      // admin block matches only POST, PUT and DELETE, so a GET is rejected there by the method
      // directives and is then handled by the authenticated block.
      concat(
        AuthDirectives.authenticateAdmin(ctx.sessionManager, system, context, timeout) { _ =>
          // Both path(Segment) branches match the same paths. The put and delete directives inside
          // decide which branch handles the request.
          concat(
            pathEndOrSingleSlash {
              createRoute
            },
            path(Segment) { id =>
              updatePersonaRoute(id)
            },
            path(Segment) { id =>
              deletePersonaRoute(id)
            },
          )
        },
        AuthDirectives.authenticate(ctx.sessionManager, system, timeout) { session =>
          val publicKey = session.identity.publicKey
          // Role names are lowercased here, so a persona's allowedRoles entries match only if they
          // are stored in lowercase, e.g. role Editor becomes "editor".
          val userRoleStrings = session.identity.roles.map(_.toString.toLowerCase)
          // Admin or Owner sees every persona in listings and passes every access check in
          // getPersona.
          val isAdmin = session.identity.roles.exists(r => r == RoleConstants.Admin || r == RoleConstants.Owner)
          concat(
            pathEndOrSingleSlash {
              listPersonasRoute(isAdmin, publicKey, userRoleStrings)
            },
            path(Segment) { id =>
              get {
                getPersona(id)(isAdmin, publicKey, userRoleStrings)
              }
            },
          )
        },
      )
    }

  /**
   * Restricts collection-path creation to POST.
   */
  private def createRoute(using ctx: ServiceContext): Route =
    post {
      createPersonaRoute
    }

  /**
   * Decodes the body into a CreatePersonaRequest. The persona gets a fresh random UUID, and
   * createdAt and updatedAt are set to the same instant.
   */
  private def createPersonaRoute(using ctx: ServiceContext): Route =
    HttpResponses.entityAs[CreatePersonaRequest] { req =>
      val now = java.time.Instant.now()
      val persona = PersonaJson.create(
        id = java.util.UUID.randomUUID().toString,
        name = req.name,
        description = req.description,
        systemPromptPreamble = req.systemPromptPreamble,
        allowedUserKeys = req.allowedUserKeys,
        allowedRoles = req.allowedRoles,
        providerPreference = req.providerPreference,
        createdAt = now,
        updatedAt = now,
      )
      // The save is synchronous and returns a Try. Only success answers 201 with the stored
      // persona as JSON.
      ctx.personaStore.save(persona) match
        case Success(_) =>
          logger.info(s"Created persona ${persona.id}")
          persona.providerPreference.foreach { pref =>
            logger.debug(s"Persona ${persona.id} prefers provider ${pref.provider} with text model ${pref.textModel}")
          }
          HttpResponses.completeJson(persona, StatusCodes.Created)
        case Failure(e) =>
          // StoreErrors.map turns the throwable into a message and an optional cause for logging.
          // The client still sees only the fixed 500 body.
          val error = StoreErrors.map(e)
          // orNull passes null when there is no cause, so the logger writes the message without a
          // stack trace.
          logger.error("Failed to create persona: {}", error.message, error.cause.orNull)
          complete(createFailedResponse)
    }

  import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
  import org.apache.pekko.http.scaladsl.model.StatusCodes.InternalServerError
  private def createFailedResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromError(
    HeftyError.Internal("Failed to create persona"),
    InternalServerError,
  ))

  private def updateFailedResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromError(
    HeftyError.Internal("Failed to update persona"),
    InternalServerError,
  ))

  private def personaNotFoundResponse(id: String): ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromError(
    HeftyError.NotFound("Persona", id),
    StatusCodes.NotFound,
  ))

  private def updateErrorResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromError(
    HeftyError.Internal("Failed to update persona"),
    InternalServerError,
  ))

  /**
   * Partial update: the stored persona is loaded first, and each field missing from the request
   * keeps its stored value. For example, PUT {"name":"X"} changes only the name, keeps id and
   * createdAt, and refreshes updatedAt.
   */
  private def updatePersonaRoute(id: String)(using ctx: ServiceContext): Route =
    put {
      HttpResponses.entityAs[UpdatePersonaRequest] { req =>
        // A lookup result of Success(None) answers 404, and a lookup failure answers 500 before
        // any save is tried.
        ctx.personaStore.find(id) match
          case Success(Some(persona)) =>
            val updated = PersonaJson.create(
              id = persona.id,
              name = req.name.getOrElse(persona.name),
              description = req.description.orElse(persona.description),
              systemPromptPreamble = req.systemPromptPreamble.getOrElse(persona.systemPromptPreamble),
              allowedUserKeys = req.allowedUserKeys.getOrElse(persona.allowedUserKeys),
              allowedRoles = req.allowedRoles.getOrElse(persona.allowedRoles),
              providerPreference = req.providerPreference.getOrElse(persona.providerPreference),
              createdAt = persona.createdAt,
              updatedAt = java.time.Instant.now(),
            )
            // The merged persona is written back in full, replacing the stored one, and returned
            // with 200 on success.
            ctx.personaStore.save(updated) match
              case Success(_) =>
                logger.info(s"Updated persona $id")
                HttpResponses.completeJson(updated)
              case Failure(e) =>
                val error = StoreErrors.map(e)
                logger.error("Failed to update persona: {}", error.message, error.cause.orNull)
                complete(updateFailedResponse)
          case Success(None) =>
            complete(personaNotFoundResponse(id))
          case Failure(e) =>
            val error = StoreErrors.map(e)
            logger.error("Failed to update persona: {}", error.message, error.cause.orNull)
            complete(updateErrorResponse)
      }
    }

  private def deleteFailedResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    "Failed to delete persona",
    StatusCodes.InternalServerError,
  ))

  private def personaNotFoundMessage(id: String): ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    s"Persona $id not found",
    StatusCodes.NotFound,
  ))

  private def deleteErrorResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    "Failed to delete persona",
    StatusCodes.InternalServerError,
  ))

  private def noContentResponse: ToResponseMarshallable = ToResponseMarshallable(StatusCodes.NoContent)

  /**
   * Checks that the persona exists before deleting so a missing id answers 404 instead of 204. A
   * failed lookup and a failed delete both answer 500 with a message body.
   */
  private def deletePersonaRoute(id: String)(using ctx: ServiceContext): Route =
    delete {
      ctx.personaStore.find(id) match
        case Success(Some(_)) =>
          ctx.personaStore.delete(id) match
            case Success(_) =>
              logger.info(s"Deleted persona $id")
              complete(noContentResponse)
            case Failure(e) =>
              // Logs the id and message at debug level, then logs the full throwable at error
              // level.
              logger.debug(s"Failed to delete persona [personaId=$id, error=${e.getMessage}]")
              logger.error("Failed to delete persona", e)
              complete(deleteFailedResponse)
        case Success(None) =>
          complete(personaNotFoundMessage(id))
        case Failure(e) =>
          logger.debug(s"Failed to check persona for deletion [personaId=$id, error=${e.getMessage}]")
          logger.error("Failed to check persona for deletion", e)
          complete(deleteErrorResponse)
    }

  private def listFailedResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    "Failed to list personas",
    StatusCodes.InternalServerError,
  ))

  /**
   * With all set, every persona is returned. Otherwise the store filters by the caller's key and
   * lowercased roles. The list is wrapped under a "personas" key to match the documented schema.
   */
  private def listPersonas(all: Boolean, userKey: String, roles: Set[String])(using ctx: ServiceContext): Route =
    val result = if all then ctx.personaStore.findAll() else ctx.personaStore.findVisibleTo(userKey, roles)
    result match
      case Success(list) =>
        HttpResponses.completeJson(Map("personas" -> list))
      case Failure(e) =>
        logger.error("Failed to list personas: {}", e.getMessage, e)
        complete(listFailedResponse)

  /**
   * Restricts the collection path to GET for listing.
   */
  private def listPersonasRoute(all: Boolean, userKey: String, roles: Set[String])(using ctx: ServiceContext): Route =
    get { listPersonas(all, userKey, roles) }

  private def personaNotFoundError(id: String): ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    s"Persona $id not found",
    StatusCodes.NotFound,
  ))

  private def accessDeniedResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    "Access denied",
    StatusCodes.Forbidden,
  ))

  private def getFailedResponse: ToResponseMarshallable = ToResponseMarshallable(HttpResponses.fromMessage(
    "Failed to get persona",
    StatusCodes.InternalServerError,
  ))

  /**
   * Loads one persona and applies the access rule here rather than in the store. Missing answers
   * 404, denied answers 403, and a store failure answers 500.
   */
  private def getPersona(using ctx: ServiceContext)(id: String)(all: Boolean, userKey: String, roles: Set[String]): Route =
    ctx.personaStore.find(id) match
      case Success(None) =>
        complete(personaNotFoundError(id))
      case Success(Some(persona)) =>
        // A persona without any key or role restriction is visible to everyone
        val hasAccess = all || persona.allowedUserKeys.contains(userKey) ||
          persona.allowedRoles.exists(roles.contains) ||
          (persona.allowedUserKeys.isEmpty && persona.allowedRoles.isEmpty)
        // Access is decided only after the persona was found, so a caller without access to an
        // existing id gets 403 rather than 404.
        if !hasAccess then
          complete(accessDeniedResponse)
        else
          HttpResponses.completeJson(persona)
      case Failure(e) =>
        logger.debug(s"Failed to get persona [personaId=$id, error=${e.getMessage}]")
        logger.error("Failed to get persona", e)
        complete(getFailedResponse)
