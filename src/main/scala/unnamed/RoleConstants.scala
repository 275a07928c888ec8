package unnamed

/**
 * The roles that bypass per-persona access checks.
 */
object RoleConstants:
  val Admin: Role = Roles.Admin
  val Owner: Role = Roles.Owner
