/*
 * Builds a single Route under /api/v1/auth. Each endpoint sends one command to the SessionManager
 * actor with a 30-second ask timeout, and completeAsk turns each reply case into a JSON body or a
 * status code. Mode, auto-login, setup, login, challenge and authenticate need no token. Refresh
 * and logout read the raw bearer token without checking it. The sessions endpoints first pass
 * AuthDirectives.authenticateAdmin, then hand the same token to SessionManager so it knows who is
 * calling.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.circe.{Decoder, Encoder, Json}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.model.headers.{HttpChallenges, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.server.AuthenticationFailedRejection.CredentialsMissing
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.{AuthenticationFailedRejection, Directive1, Route}
import org.apache.pekko.util.Timeout

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

/**
 * Sign-in and sessions under /api/v1/auth: the mode, auto-login (single-user), setup, password
 * login (multi-user), challenge and key authentication (single-user), refresh, logout, and the
 * session list and revocation for admins. Refresh and logout take the session's bearer token.
 */
object AuthRoutes extends LazyLogging:
  import HttpResponses.*

  /**
   * The JSON body must carry both "username" and "password" as strings; a body missing either one
   * fails to decode.
   */
  private final case class PasswordLogin(username: String, password: String)
  private given Decoder[PasswordLogin] = Decoder.forProduct2("username", "password")(PasswordLogin.apply)

  /**
   * Needed by completeJson on the mode endpoint: it writes mode, needsSetup and minPasswordLength
   * as plain values and authTypes as a JSON array of strings.
   */
  private given Encoder[SessionManager.AuthModeResponse] = Encoder.instance(m =>
    Json.obj(
      "mode" -> Json.fromString(m.mode),
      "authTypes" -> Json.arr(m.authTypes.map(Json.fromString)*),
      "needsSetup" -> Json.fromBoolean(m.needsSetup),
      "minPasswordLength" -> Json.fromInt(m.minPasswordLength),
    ))

  /** The bearer token as sent, not yet checked (a refresh may present an expired one). */
  private val bearerToken: Directive1[String] =
    // This directive does not ask SessionManager, so a session that no longer validates can still
    // reach Refresh and Logout, and SessionManager makes the decision there.
    extractCredentials.flatMap {
      case Some(OAuth2BearerToken(token)) if token.nonEmpty => provide(token)
      // No credentials, non-bearer credentials or an empty token all give the same rejection, with
      // a challenge in realm "hefty", the realm AuthDirectives also uses.
      case _ => reject(AuthenticationFailedRejection(CredentialsMissing, HttpChallenges.oAuth2("hefty")))
    }

  def route(ctx: AppServices.AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // Every ask in this route uses this 30-second timeout, and it is also passed explicitly to
    // authenticateAdmin for the sessions endpoints.
    given timeout: Timeout = Timeout(30, TimeUnit.SECONDS)
    val sm = ctx.sessionManager

    pathPrefix("api" / "v1" / "auth") {
      concat(
        path("mode") {
          get {
            completeAsk(logger, sm.ask[SessionManager.AuthModeResult](SessionManager.GetAuthMode(_)), "get auth mode") {
              case mode: SessionManager.AuthModeResponse => completeJson(mode)
            }
          }
        },
        path("auto-login") {
          post {
            completeAsk(logger, sm.ask[SessionManager.AuthenticateResult](SessionManager.AutoLogin(_)), "auto-login") {
              case SessionManager.AuthenticateSuccess(result) => completeJson(result)
              // Both kinds of auto-login failure give 403. A plain failure has its message built
              // by response, and a policy failure is built by fromError from the error value.
              case SessionManager.AuthenticateFailure(error) => complete(response(error, StatusCodes.Forbidden))
              case SessionManager.AuthenticatePolicyFailure(error) => complete(fromError(error, StatusCodes.Forbidden))
            }
          }
        },
        path("setup") {
          post {
            entityAs[InitialSetupRequest] { request =>
              completeAsk(logger, sm.ask[SessionManager.InitialSetupResult](SessionManager.InitialSetup(request, _)),
                "complete setup") {
                // A completed setup answers 201 Created with the result; any setup failure is
                // reported as 400.
                case SessionManager.InitialSetupSuccess(result) => completeJson(result, StatusCodes.Created)
                case SessionManager.InitialSetupFailure(error) => complete(response(error, StatusCodes.BadRequest))
              }
            }
          }
        },
        path("login") {
          post {
            entityAs[PasswordLogin] { login =>
              completeAsk(logger,
                sm.ask[SessionManager.AuthenticatePasswordResult](
                  SessionManager.AuthenticatePassword(login.username, login.password, _)),
                "log in") {
                case SessionManager.AuthenticatePasswordSuccess(result) => completeJson(result)
                case SessionManager.AuthenticatePasswordFailure(error) =>
                  // A refused username or password gives 401.
                  complete(response(error, StatusCodes.Unauthorized))
              }
            }
          }
        },
        path("challenge") {
          post {
            // In multi-user mode the challenge is refused with 403 before SessionManager is asked
            // at all.
            if ctx.config.session.multiUserEnabled then
              complete(response("Public-key authentication not available in multi-user mode", StatusCodes.Forbidden))
            else
              completeAsk(logger, sm.ask[SessionManager.CreateChallengeResult](SessionManager.CreateChallenge(_)),
                "create challenge") {
                case SessionManager.ChallengeResponse(challenge) => completeJson(challenge)
                case SessionManager.ChallengeFailure(error) =>
                  // The request carries no client input, so a failed challenge is reported as a
                  // server error (500) rather than a client error.
                  complete(response(error, StatusCodes.InternalServerError))
              }
          }
        },
        path("authenticate") {
          post {
            entityAs[AuthenticateRequest] { request =>
              completeAsk(logger,
                sm.ask[SessionManager.AuthenticateResult](SessionManager.Authenticate(request, _)), "authenticate") {
                case SessionManager.AuthenticateSuccess(result) => completeJson(result)
                // Unlike auto-login, a plain authentication failure here gives 401; a policy
                // failure still gives 403.
                case SessionManager.AuthenticateFailure(error) => complete(response(error, StatusCodes.Unauthorized))
                case SessionManager.AuthenticatePolicyFailure(error) =>
                  complete(fromError(error, StatusCodes.Forbidden))
              }
            }
          }
        },
        path("refresh") {
          post {
            // The token as sent goes to Refresh, and any refresh failure gives 401.
            bearerToken { token =>
              completeAsk(logger, sm.ask[SessionManager.RefreshResult](SessionManager.Refresh(token, _)), "refresh") {
                case SessionManager.RefreshSuccess(refreshed) => completeJson(refreshed)
                case SessionManager.RefreshFailure(error) => complete(response(error, StatusCodes.Unauthorized))
              }
            }
          }
        },
        path("logout") {
          post {
            bearerToken { token =>
              completeAsk(logger, sm.ask[SessionManager.LogoutResult](SessionManager.Logout(token, _)), "log out") {
                // A successful logout answers 204 with no body.
                case SessionManager.LogoutSuccess => complete(StatusCodes.NoContent)
                case SessionManager.LogoutFailure(error) => complete(response(error, StatusCodes.Unauthorized))
              }
            }
          }
        },
        pathPrefix("sessions") {
          // authenticateAdmin validates the token through SessionManager and rejects anyone who is
          // not Admin or Owner. bearerToken then extracts the same token again so it can be sent
          // inside ListSessions and RevokeSession.
          AuthDirectives.authenticateAdmin(sm, system, ec, timeout) { _ =>
            bearerToken { token =>
              concat(
                pathEndOrSingleSlash {
                  get {
                    // Both query parameters are optional; a limit that is not an integer rejects
                    // the request. For example, ?status=active&limit=20 gives
                    // ListSessionsQuery(Some("active"), Some(20)), and no parameters give two
                    // Nones.
                    parameters("status".optional, "limit".as[Int].optional) { (status, limit) =>
                      completeAsk(logger,
                        sm.ask[SessionManager.ListSessionsResult](
                          SessionManager.ListSessions(token, ListSessionsQuery(status, limit), _)),
                        "list sessions") {
                        case SessionManager.ListSessionsSuccess(list) => completeJson(list)
                        case SessionManager.ListSessionsFailure(error) =>
                          complete(response(error, StatusCodes.Forbidden))
                      }
                    }
                  }
                },
                path(Segment) { sessionId =>
                  delete {
                    completeAsk(logger,
                      sm.ask[SessionManager.RevokeResult](
                        SessionManager.RevokeSession(token, RevokeCommand(sessionId), _)),
                      "revoke session") {
                      case SessionManager.RevokeSuccess => complete(StatusCodes.NoContent)
                      // Every revoke failure is reported as 404, whatever its cause.
                      case SessionManager.RevokeFailure(error) => complete(response(error, StatusCodes.NotFound))
                    }
                  }
                },
              )
            }
          }
        },
      )
    }
