package unnamed

import com.typesafe.scalalogging.Logger
import hefty.core.common.HeftyError
import io.circe.parser.decode
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * JSON answers and JSON request bodies for the HTTP routes. Every error body has the shape
 * {"error": "..."}.
 */
object HttpResponses:

  private def jsonHttpResponse(json: Json, status: StatusCode): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, json.noSpaces))

  /** Completes with the value as JSON. */
  def completeJson[T](value: T, status: StatusCode = StatusCodes.OK)(using Encoder[T]): Route =
    complete(jsonHttpResponse(value.asJson, status))

  /** An error answer carrying the message. */
  def response(message: String, status: StatusCode): HttpResponse =
    jsonHttpResponse(Json.obj("error" -> Json.fromString(message)), status)

  def fromMessage(message: String, status: StatusCode): HttpResponse = response(message, status)

  def error(message: String, status: StatusCode = StatusCodes.BadRequest): HttpResponse = response(message, status)

  /** An error answer carrying the error's message. */
  def fromError(error: HeftyError, status: StatusCode): HttpResponse = response(error.message, status)

  def errorResponse(error: HeftyError, status: StatusCode): HttpResponse = fromError(error, status)

  /**
   * Reads the request body as JSON of type T. A body that is not JSON or does not decode is
   * answered with 400 at once, so the request goes no further.
   */
  def entityAs[T](inner: T => Route)(using Decoder[T]): Route =
    entity(as[String]) { body =>
      decode[T](body) match
        case Right(value) => inner(value)
        case Left(failure) => complete(error(s"Invalid request body: ${failure.getMessage}"))
    }

  def jsonEntity[T](inner: T => Route)(using Decoder[T]): Route = entityAs[T](inner)

  /**
   * Waits for the future and answers through the handler. A failed future, or a value the handler
   * does not take, is logged and answered with 500.
   */
  def handleFuture[T](logger: Logger, future: => Future[T], action: String)(handler: PartialFunction[T, Route]): Route =
    onComplete(future) {
      case Success(value) if handler.isDefinedAt(value) =>
        handler(value)
      case Success(value) =>
        logger.error(s"Unexpected reply to $action: $value")
        complete(response(s"Failed to $action", StatusCodes.InternalServerError))
      case Failure(e) =>
        logger.error(s"Failed to $action: ${e.getMessage}", e)
        complete(response(s"Failed to $action", StatusCodes.InternalServerError))
    }

  /** Like handleFuture, for the reply to an actor ask. */
  def completeAsk[T](logger: Logger, future: => Future[T], action: String)(handler: PartialFunction[T, Route]): Route =
    handleFuture(logger, future, action)(handler)
