/*
 * Collects SessionManager's settings. `from` copies each field of AppConfig.Session. The two
 * login-lockout fields keep their defaults of 5 failed attempts and 900 seconds, because `from`
 * never sets them. Single-user and multi-user mode both derive from the one multiUserEnabled flag,
 * so exactly one of them is true.
 */
package unnamed

/**
 * Settings of SessionManager: the session settings of [[AppConfig]], plus the password-login
 * lockout, which the configuration does not carry and which keeps fixed defaults.
 */
final case class SessionConfig(
  accessTokenSeconds: Long,
  refreshTokenSeconds: Long,
  challengeExpirySeconds: Long,
  maxSessionsPerUser: Int,
  idleTimeoutMinutes: Int,
  adminPublicKey: Option[String],
  multiUserEnabled: Boolean,
  minPasswordLength: Int,
  maxFailedLoginAttempts: Int = SessionConfig.DefaultMaxFailedLoginAttempts,
  loginLockoutSeconds: Long = SessionConfig.DefaultLoginLockoutSeconds,
):
  def isMultiUserMode: Boolean = multiUserEnabled
  def isSingleUserMode: Boolean = !multiUserEnabled

object SessionConfig:
  val DefaultMaxFailedLoginAttempts = 5
  val DefaultLoginLockoutSeconds = 900L

  def from(session: AppConfig.Session): SessionConfig =
    SessionConfig(
      accessTokenSeconds = session.accessTokenSeconds,
      refreshTokenSeconds = session.refreshTokenSeconds,
      challengeExpirySeconds = session.challengeExpirySeconds,
      maxSessionsPerUser = session.maxSessionsPerUser,
      idleTimeoutMinutes = session.idleTimeoutMinutes,
      adminPublicKey = session.adminPublicKey,
      multiUserEnabled = session.multiUserEnabled,
      minPasswordLength = session.minPasswordLength,
    )
