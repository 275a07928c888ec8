// Stand-in for the platform's account service (a billing service). It answers an unpaid plan
// with no purchased plugins; a wrong API key is refused.
package stubs

import io.circe.Json
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.util.concurrent.atomic.AtomicInteger

object PlatformStub:

  /** The key the stand-in accepts (setting `stubs.platform.api-key`). */
  def apiKey: String = sys.props.getOrElse("stubs.platform.api-key", "stub-platform-key")

  private val unpaid = Json.obj("plan" -> Json.obj("slug" -> Json.fromString("free")),
    "purchasedPlugins" -> Json.arr(), "credits" -> Json.obj())

  /** How many account calls arrived, so a run can see that none was made. */
  val requests = new AtomicInteger(0)

  def route: Route =
    path("api" / "v1" / "account") {
      get {
        requests.incrementAndGet()
        optionalHeaderValueByType(Authorization) {
          case Some(Authorization(OAuth2BearerToken(key))) if key == apiKey =>
            complete(HttpEntity(ContentTypes.`application/json`, unpaid.noSpaces))
          case _ => complete(StatusCodes.Unauthorized, "wrong API key")
        }
      }
    }
