package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

import java.time.Instant

/** A built-in role of an identity. Its name (in any case) is how personas and stores refer to it. */
enum Role:
  case Owner, Admin, User

object Role:
  def fromName(name: String): Option[Role] = Role.values.find(_.toString.equalsIgnoreCase(name.trim))

/** The built-in roles by name. */
object Roles:
  val Owner: Role = Role.Owner
  val Admin: Role = Role.Admin
  val User: Role = Role.User

/** Whether an identity may sign in. */
enum IdentityStatus:
  case Active, Suspended, Revoked

object IdentityStatus:
  def fromName(name: String): Option[IdentityStatus] = IdentityStatus.values.find(_.toString.equalsIgnoreCase(name.trim))

object IdentityStatusValues:
  val Active: IdentityStatus = IdentityStatus.Active
  val Suspended: IdentityStatus = IdentityStatus.Suspended
  val Revoked: IdentityStatus = IdentityStatus.Revoked

/** Whether a session's token is still honoured. */
enum SessionStatus:
  case Active, Revoked

object SessionStatus:
  given Encoder[SessionStatus] = Encoder.encodeString.contramap(_.toString)

object SessionStatusValues:
  val Active: SessionStatus = SessionStatus.Active
  val Revoked: SessionStatus = SessionStatus.Revoked
  val values: List[SessionStatus] = SessionStatus.values.toList

/**
 * A user known to the server: keyed by its public key (a generated id for password users).
 * The password hash is held so a save keeps it; it never leaves the server (see [[UserRecord]]).
 */
final case class Identity(
  publicKey: String,
  username: Option[String],
  passwordHash: Option[String],
  displayName: Option[String],
  roles: Set[Role],
  status: IdentityStatus,
  createdAt: Instant,
  priority: Int = 1,
  customRoleId: Option[String] = None,
)

object UserFactory:
  def create(
    publicKey: String,
    username: Option[String],
    passwordHash: Option[String],
    displayName: Option[String],
    roles: Set[Role],
    status: IdentityStatus,
    createdAt: Instant,
    priority: Int = 1,
  ): Identity = Identity(publicKey, username, passwordHash, displayName, roles, status, createdAt, priority, None)

/** A signed-in session; only the SHA-256 hash of its bearer token is kept. */
final case class Session(
  id: String,
  publicKey: String,
  status: SessionStatus,
  tokenHash: String,
  createdAt: Instant,
  expiresAt: Instant,
  lastActivityAt: Instant,
)

object SessionFactory:
  def create(
    id: String,
    publicKey: String,
    status: SessionStatus,
    tokenHash: String,
    createdAt: Instant,
    expiresAt: Instant,
    lastActivityAt: Instant,
  ): Session = Session(id, publicKey, status, tokenHash, createdAt, expiresAt, lastActivityAt)

/** A one-time challenge for public-key sign-in. */
final case class Challenge(challenge: String, expiresAt: Instant)

object Challenge:
  given Encoder[Challenge] = Encoder.instance(c =>
    Json.obj("challenge" -> c.challenge.asJson, "expiresAt" -> c.expiresAt.toString.asJson))

object ChallengeFactory:
  def create(id: String, expiresAt: Instant): Challenge = Challenge(id, expiresAt)

/** Public-key sign-in: the challenge answered, with the key and its signature. */
final case class AuthenticateRequest(
  publicKey: String,
  challenge: String,
  signature: String,
  displayName: Option[String] = None,
)

object AuthenticateRequest:
  given Decoder[AuthenticateRequest] = Decoder.forProduct4("publicKey", "challenge", "signature", "displayName")(
    AuthenticateRequest.apply)

/** The first Owner's account, created once in multi-user mode. */
final case class InitialSetupRequest(username: String, password: String, displayName: Option[String] = None)

object InitialSetupRequest:
  given Decoder[InitialSetupRequest] =
    Decoder.forProduct3("username", "password", "displayName")(InitialSetupRequest.apply)

/** What a client is told about the signed-in identity (in a token's answer or after a profile change). */
final case class ProfileUpdate(
  publicKey: String,
  username: Option[String],
  displayName: Option[String],
  roles: Set[Role],
  priority: Int,
  disabledFeatures: Set[String],
)

object ProfileUpdate:
  given Encoder[ProfileUpdate] = Encoder.instance(p =>
    Json.obj(
      "publicKey" -> p.publicKey.asJson,
      "username" -> p.username.asJson,
      "displayName" -> p.displayName.asJson,
      "roles" -> p.roles.toList.map(_.toString).sorted.asJson,
      "priority" -> p.priority.asJson,
      "disabledFeatures" -> p.disabledFeatures.toList.sorted.asJson,
    ))

/** A bearer token just issued, its lifetime in seconds and the identity it stands for. */
final case class AuthResult(token: String, expiresIn: Long, user: ProfileUpdate):
  def tokenType: String = "Bearer"

object AuthResult:
  given Encoder[AuthResult] = Encoder.instance(r =>
    Json.obj(
      "token" -> r.token.asJson,
      "tokenType" -> r.tokenType.asJson,
      "expiresIn" -> r.expiresIn.asJson,
      "user" -> r.user.asJson,
    ))

/** The rotated token of a refresh. */
final case class RefreshResponse(token: String, expiresIn: Long)

object RefreshResponse:
  given Encoder[RefreshResponse] = Encoder.instance(r =>
    Json.obj("token" -> r.token.asJson, "tokenType" -> "Bearer".asJson, "expiresIn" -> r.expiresIn.asJson))

object RefreshResultFactory:
  def create(token: String, expiresIn: Long): RefreshResponse = RefreshResponse(token, expiresIn)

/** Filter of a session listing: a status name (Active, Revoked) and a page size. */
final case class ListSessionsQuery(status: Option[String] = None, limit: Option[Int] = None)

final case class SessionListItem(
  id: String,
  publicKey: String,
  displayName: Option[String],
  status: SessionStatus,
  createdAt: Instant,
  lastActivityAt: Instant,
)

object SessionListItem:
  given Encoder[SessionListItem] = Encoder.instance(s =>
    Json.obj(
      "id" -> s.id.asJson,
      "publicKey" -> s.publicKey.asJson,
      "displayName" -> s.displayName.asJson,
      "status" -> s.status.asJson,
      "createdAt" -> s.createdAt.toString.asJson,
      "lastActivityAt" -> s.lastActivityAt.toString.asJson,
    ))

object SessionListItemFactory:
  def create(
    id: String,
    publicKey: String,
    displayName: Option[String],
    status: SessionStatus,
    createdAt: Instant,
    lastActivityAt: Instant,
  ): SessionListItem = SessionListItem(id, publicKey, displayName, status, createdAt, lastActivityAt)

final case class ListSessionsResponse(sessions: List[SessionListItem], total: Int)

object ListSessionsResponse:
  given Encoder[ListSessionsResponse] = Encoder.instance(r =>
    Json.obj("sessions" -> r.sessions.asJson, "total" -> r.total.asJson))

object ListSessionsResultFactory:
  def create(sessions: List[SessionListItem], total: Int): ListSessionsResponse = ListSessionsResponse(sessions, total)

/** Revokes the session with this id. */
final case class RevokeCommand(sessionId: String)

/** A user as an admin sees it (no password hash). */
final case class UserRecord(
  publicKey: String,
  username: Option[String],
  displayName: Option[String],
  roles: Set[Role],
  status: IdentityStatus,
  createdAt: Instant,
  priority: Int,
  customRoleId: Option[String],
)

object UserViewFactory:
  def create(identity: Identity): UserRecord =
    UserRecord(identity.publicKey, identity.username, identity.displayName, identity.roles, identity.status,
      identity.createdAt, identity.priority, identity.customRoleId)

/** One page of users and the number of all users. */
final case class UserListResponse(users: List[UserRecord], total: Int)

object UserPageFactory:
  def create(users: List[UserRecord], total: Int): UserListResponse = UserListResponse(users, total)
