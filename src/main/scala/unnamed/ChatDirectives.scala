package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.http.scaladsl.server.Directive1
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.directives.Credentials
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

/** A request made with an activity token (issued by [[AgentTokenRegistry]] to a running action). */
final case class ActivityTokenHolder(token: AgentToken)

/** The caller of a chat request: an activity token, or a signed-in session. */
object ChatDirectives:

  /**
   * Left for an activity token issued by AgentTokenRegistry, Right for a session token that
   * SessionManager accepts; anything else is rejected with 401 (a Bearer challenge for `realm`).
   */
  def session(sessionManager: ActorRef[SessionManager.Command], realm: String)(using
    system: ActorSystem[?],
    ec: ExecutionContext,
    timeout: Timeout,
  ): Directive1[Either[ActivityTokenHolder, AuthenticatedRequest]] =
    authenticateOAuth2Async[Either[ActivityTokenHolder, AuthenticatedRequest]](realm, {
      case Credentials.Provided(token) =>
        AgentTokenRegistry.lookup(token) match
          case Some(activityToken) => Future.successful(Some(Left(ActivityTokenHolder(activityToken))))
          case None => AuthDirectives.validate(sessionManager, token).map(_.map(Right(_)))
      case _ => Future.successful(None)
    })
