package hefty.core.session

import hefty.core.common.HeftyError

import org.apache.pekko.actor.typed.ActorRef
import unnamed.*

object SessionManager:

  /**
   * Sealed, so every command the manager handles is declared here and a match over Command is
   * checked for exhaustiveness.
   */
  sealed trait Command

  /**
   * Each command's replyTo is typed to one of these result traits, so a reply can only be a result
   * of that same operation.
   */
  sealed trait CreateChallengeResult extends Response
  sealed trait AuthenticateResult extends Response
  sealed trait ValidateResult extends Response
  sealed trait LogoutResult extends Response
  sealed trait RefreshResult extends Response
  sealed trait ListSessionsResult extends Response

  case class CreateChallenge(replyTo: ActorRef[CreateChallengeResult]) extends Command
  case class ChallengeResponse(
      challenge: Challenge
  ) extends CreateChallengeResult

  case class ChallengeFailure(error: String) extends CreateChallengeResult

  case class Authenticate(request: AuthenticateRequest, replyTo: ActorRef[AuthenticateResult]) extends Command
  case class AuthenticateSuccess(response: AuthResult) extends AuthenticateResult

  case class AuthenticateFailure(error: String) extends AuthenticateResult
  /**
   * Policy rejections carry a HeftyError, while other authentication failures carry only a
   * message.
   */
  case class AuthenticatePolicyFailure(error: HeftyError) extends AuthenticateResult

  case class ValidateSession(token: String, replyTo: ActorRef[ValidateResult]) extends Command
  case class SessionValid(session: Session, identity: Identity) extends ValidateResult

  /**
   * An invalid token gets no reason back.
   */
  case object SessionInvalid extends ValidateResult

  case class Logout(token: String, replyTo: ActorRef[LogoutResult]) extends Command
  case object LogoutSuccess extends LogoutResult

  case class LogoutFailure(error: String) extends LogoutResult

  case class Refresh(token: String, replyTo: ActorRef[RefreshResult]) extends Command
  case class RefreshSuccess(response: RefreshResponse) extends RefreshResult

  case class RefreshFailure(error: String) extends RefreshResult

  case class ListSessions(
      token: String,
      request: ListSessionsQuery,
      replyTo: ActorRef[ListSessionsResult]
  ) extends Command

  case class ListSessionsSuccess(response: ListSessionsResponse) extends ListSessionsResult

  case class ListSessionsFailure(error: String) extends ListSessionsResult
