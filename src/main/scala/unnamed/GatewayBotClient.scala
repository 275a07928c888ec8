package unnamed

import io.circe.Json
import io.circe.parser.{parse => parseJson}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.model.headers.RawHeader

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
 * The Discord REST calls of the bot: the gateway URL, the bot user and posting a channel message.
 *
 * @param apiBaseUrl the API root, such as `https://discord.com/api/v10`
 * @param token      the bot token, sent as `Authorization: Bot <token>`
 */
class GatewayBotClient(apiBaseUrl: String, token: String)(implicit system: ActorSystem[_], ec: ExecutionContext) {

  private val baseUrl = apiBaseUrl.stripSuffix("/")
  private val EntityTimeout = 10.seconds

  /** `GET /gateway/bot`: the JSON holds the gateway `url`. */
  def getGatewayBot(): Future[Json] =
    send(HttpRequest(HttpMethods.GET, s"$baseUrl/gateway/bot"))

  /** `GET /users/@me`: the bot's username and id, or None when the reply lacks them. */
  def getUsersMe(): Future[Option[(String, String)]] =
    send(HttpRequest(HttpMethods.GET, s"$baseUrl/users/@me")).map { json =>
      val cursor = json.hcursor
      for {
        username <- cursor.get[String]("username").toOption
        id <- cursor.get[String]("id").toOption
      } yield (username, id)
    }

  /** `POST /channels/{id}/messages`: posts `content` and answers the created message. */
  def createMessage(channelId: String, content: String): Future[Json] =
    send(HttpRequest(
      HttpMethods.POST,
      s"$baseUrl/channels/$channelId/messages",
      entity = HttpEntity(ContentTypes.`application/json`, Json.obj("content" -> Json.fromString(content)).noSpaces)
    ))

  private def send(request: HttpRequest): Future[Json] =
    Http(system.classicSystem)
      .singleRequest(request.withHeaders(RawHeader("Authorization", s"Bot $token")))
      .flatMap { response =>
        response.entity.toStrict(EntityTimeout).map { strict =>
          val body = strict.data.utf8String
          if (!response.status.isSuccess)
            throw new RuntimeException(s"Discord API ${request.method.value} ${request.uri.path} failed: HTTP ${response.status.intValue}")
          if (body.trim.isEmpty) Json.obj()
          else parseJson(body).fold(e => throw new RuntimeException(s"Discord API returned invalid JSON: ${e.getMessage}"), identity)
        }
      }
}
