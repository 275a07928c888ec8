/*
 * Sends one HTTP request through Pekko HTTP and turns the answer into a DynamicHttpResponse
 * holding the status, a flat header map and the body decoded as UTF-8. `request` builds the entity
 * from the optional body, sends it, then reads the whole entity into memory. `withTimeout` races
 * that work against a timer. The same timeout bounds both the entity read and the whole call. The
 * future fails only on transport errors, read errors or expiry.
 */
package unnamed

import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.headers.RawHeader

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** The HTTP methods an API endpoint instrument may use. */
enum HttpMethod:
  case GET, POST, PUT, PATCH, DELETE

object HttpMethod:
  /**
   * The name is trimmed and matched without regard to case, so " post " decodes to POST; any other
   * string fails with its text in the message.
   */
  given Decoder[HttpMethod] = Decoder.decodeString.emap(s =>
    HttpMethod.values.find(_.toString.equalsIgnoreCase(s.trim)).toRight(s"Unknown HTTP method: $s"))

/** The status, headers and text body of a response. */
final case class DynamicHttpResponse(status: Int, headers: Map[String, String], body: String):
  def isSuccess: Boolean = status >= 200 && status < 300

  /** A header's value, whatever the case of its name. */
  def header(name: String): Option[String] = headers.collectFirst { case (k, v) if k.equalsIgnoreCase(name) => v }

/**
 * The HTTP client of the dynamic instruments (API endpoints, MCP servers, RSS feeds).
 * A request gives up after its timeout; a non-2xx status is returned, not failed.
 */
class DynamicHttpClient(using system: ActorSystem[?]):

  private given ExecutionContext = system.executionContext

  def request(
    method: HttpMethod,
    url: String,
    headers: Map[String, String] = Map.empty,
    body: Option[String] = None,
    timeoutMs: Long = 30000L,
  ): Future[DynamicHttpResponse] =
    // A Content-Type that is missing or cannot be parsed falls back to JSON.
    val contentType = headers.collectFirst { case (k, v) if k.equalsIgnoreCase("Content-Type") => v }
      .flatMap(v => ContentType.parse(v).toOption)
      .getOrElse(ContentTypes.`application/json`)
    // Pekko HTTP takes Content-Type and Content-Length from the entity, so they are kept out of
    // the raw headers; the Content-Type goes into the entity instead.
    val rawHeaders = headers.toList.collect {
      case (k, v) if !k.equalsIgnoreCase("Content-Type") && !k.equalsIgnoreCase("Content-Length") => RawHeader(k, v)
    }
    // Without a body the request carries the empty entity, so no Content-Type is sent.
    val entity = body.fold(HttpEntity.Empty)(b => HttpEntity(contentType, b.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
    val httpRequest = HttpRequest(pekkoMethod(method), Uri(url), rawHeaders, entity)
    val timeout = timeoutMs.millis
    val response = Http(system.classicSystem).singleRequest(httpRequest).flatMap { response =>
      response.entity.toStrict(timeout).map { strict =>
        // Pekko HTTP holds a response's Content-Type on its entity rather than in its header list,
        // so it is added by hand; repeated header names keep only one value in the map.
        DynamicHttpResponse(
          response.status.intValue,
          response.headers.map(h => h.name -> h.value).toMap ++
            Map("Content-Type" -> response.entity.contentType.toString),
          strict.data.utf8String,
        )
      }
    }
    withTimeout(response, timeout, s"${method} $url")

  private def withTimeout[T](future: Future[T], timeout: FiniteDuration, what: String): Future[T] =
    val expired = org.apache.pekko.pattern.after(timeout)(
      Future.failed(new java.util.concurrent.TimeoutException(s"$what timed out after ${timeout.toMillis}ms")))(
      using system.classicSystem)
    // The losing future is not cancelled; after expiry the request may still finish in the
    // background.
    Future.firstCompletedOf(List(future, expired))

  private def pekkoMethod(method: HttpMethod): org.apache.pekko.http.scaladsl.model.HttpMethod = method match
    case HttpMethod.GET    => HttpMethods.GET
    case HttpMethod.POST   => HttpMethods.POST
    case HttpMethod.PUT    => HttpMethods.PUT
    case HttpMethod.PATCH  => HttpMethods.PATCH
    case HttpMethod.DELETE => HttpMethods.DELETE
