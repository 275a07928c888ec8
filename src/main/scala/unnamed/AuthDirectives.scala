package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.server.{AuthorizationFailedRejection, Directive1}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.directives.Credentials
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

/** A request whose bearer token belongs to a valid session: the session and its identity. */
final case class AuthenticatedRequest(session: Session, identity: Identity)

/**
 * Bearer-token directives over SessionManager. A missing or invalid token rejects the request
 * (401 with a Bearer challenge); a failed lookup fails it (500).
 */
object AuthDirectives:

  private val Realm = "hefty"

  /** The session and identity of a session token, or None when SessionManager refuses it. */
  private[unnamed] def validate(sessionManager: ActorRef[SessionManager.Command], token: String)(using
    system: ActorSystem[?],
    timeout: Timeout,
  ): Future[Option[AuthenticatedRequest]] =
    given ExecutionContext = system.executionContext
    sessionManager
      .ask[SessionManager.ValidateResult](replyTo => SessionManager.ValidateSession(token, replyTo))
      .map {
        case SessionManager.SessionValid(session, identity) => Some(AuthenticatedRequest(session, identity))
        case SessionManager.SessionInvalid => None
      }

  private def bearer(sessionManager: ActorRef[SessionManager.Command], realm: String)(using
    ActorSystem[?],
    Timeout,
  ): Directive1[AuthenticatedRequest] =
    authenticateOAuth2Async[AuthenticatedRequest](realm, {
      case Credentials.Provided(token) => validate(sessionManager, token)
      case _ => Future.successful(None)
    })

  private def isAdmin(identity: Identity): Boolean =
    identity.roles.contains(Roles.Admin) || identity.roles.contains(Roles.Owner)

  /** Any signed-in identity. */
  def authenticate(
    sessionManager: ActorRef[SessionManager.Command],
    system: ActorSystem[?],
    timeout: Timeout,
  ): Directive1[AuthenticatedRequest] =
    bearer(sessionManager, Realm)(using system, timeout)

  /** A signed-in Admin or Owner; anyone else is rejected as not authorized. */
  def authenticateAdmin(
    sessionManager: ActorRef[SessionManager.Command],
    system: ActorSystem[?],
    context: ExecutionContext,
    timeout: Timeout,
  ): Directive1[AuthenticatedRequest] =
    authenticate(sessionManager, system, timeout).flatMap { request =>
      if isAdmin(request.identity) then provide(request) else reject(AuthorizationFailedRejection)
    }

  /** Any signed-in identity, with the actor system and timeout of the caller's scope. */
  def session(sessionManager: ActorRef[SessionManager.Command])(using
    system: ActorSystem[?],
    ec: ExecutionContext,
    timeout: Timeout,
  ): Directive1[AuthenticatedRequest] =
    bearer(sessionManager, Realm)
