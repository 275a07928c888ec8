/*
 * Serves one OpenAPI document as compact JSON at GET /api/v1/openapi.json, built from the path
 * descriptions of the chat, persona and instrument routes plus a single bearer security scheme.
 */
package unnamed

import io.circe.syntax.*
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import unnamed.OpenApi.*

import scala.collection.immutable.ListMap

/**
 * GET /api/v1/openapi.json: one OpenAPI document holding the paths that the chat, persona and
 * instrument routes describe.
 */
object OpenApiRoutes:

  lazy val document: Document = Document(
    openapi = OpenApi.SpecVersion,
    info = Info(hefty.core.BuildInfo.name, hefty.core.BuildInfo.version, Some("HTTP API of the agent service")),
    paths = ChatRoutes.openApiPaths ++ PersonaRoutes.getOpenApiPaths ++ InstrumentRoutes.openApiPaths,
    components = Components(ListMap(ApiDocs.bearerAuth -> SecurityScheme("http", "bearer", Some("Session token")))),
  )

  /**
   * Encoded once, when the first request arrives, and reused for every later response; since the
   * document is lazy as well, neither is built before that.
   */
  private lazy val documentJson: String = document.asJson.noSpaces

  val route: Route =
    path("api" / "v1" / "openapi.json") {
      get {
        complete(HttpEntity(ContentTypes.`application/json`, documentJson))
      }
    }
