/*
 * Runs one Pekko typed actor that owns login and session handling, user and custom-role
 * administration, and per-user and agent profile data, all on top of a SessionStore whose calls
 * return Try. The apply factory wraps setup in a restart supervisor. Setup starts a five-minute
 * cleanup timer, fills an instruction cache, reads the agent name, optionally writes a profile
 * snapshot and builds a LoginLimiter, then hands all of these to running. Running matches each
 * Command and either answers inline or calls a private handler, which chains store calls so the
 * first failure decides the reply. The cache, agent-name reference and limiter are created once
 * per setup and shared by every later message, so a restart rebuilds them from the store.
 */
package hefty.core.session

import java.nio.file.Path
import java.time.{Duration, Instant}
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.duration.*
import scala.util.{Success, Failure}
import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.*
import cats.implicits._
import collection.immutable.Map
import hefty.core.common._
import org.apache.pekko.actor.typed.ActorRef
import unnamed.AuthResult
import unnamed.IdentityStatus
import unnamed.{CustomRole, CustomRoleConfig, CustomRoleUpdate}
import unnamed.{CustomRoleConfig, Role, UsageStats}
import unnamed.{ProfileUpdate, RevokeCommand}
import unnamed.{Role, UserListResponse, UserRecord}

/**
 * Holds the actor factory, the message loop, one private handler per command group, and the
 * protocol types. Handlers run inside message processing, so their store calls for one actor
 * instance happen one message at a time.
 */
object SessionManager extends LazyLogging {

  /**
   * Fixed identity key shared by auto-login and initial setup. Both create their identity under
   * this same key, so the first-run local admin and the initial-setup Owner are the same store
   * record.
   */
  val SingleUserPublicKey = "local-admin"

  // User priority must lie between 1 and 100.
  private def priorityInRange(p: Int): Boolean =
    // Worked values: 0 and -5 give false, 1 and 100 give true, and 101 gives false. An absent
    // priority never reaches this check; callers test it only through priority.exists.
    p > 0 && p <= 100

  /**
   * Built once and reused by the create and update handlers whenever a supplied priority fails
   * priorityInRange.
   */
  private val UserPriorityRangeError =
    HeftyError.InvalidParams.of("user priority must be an integer between 1 and 100")

  /**
   * Returns the earlier instant, and b when both are equal. The validate and refresh handlers use
   * it to clamp a new expiry to the session's absolute end.
   */
  private def minInstant(a: Instant, b: Instant): Instant =
    if (a.isBefore(b)) a else b

  // === Actor factory ===

  def apply(store: SessionStore, config: SessionConfig, snapshotPath: Option[Path] = None, profileName: Option[String] = None): Behavior[Command] =
    // An exception escaping a handler restarts the actor, which runs setup again. That restarts
    // the timer, reloads the cache and agent name, and builds a new LoginLimiter, so lockout
    // counters from before the restart are lost. If there are more than five restarts within one
    // minute, the supervisor stops the actor instead of restarting it.
    Behaviors.supervise(
      Behaviors.setup[Command] { _ =>
        // Timers started here belong to this behavior instance, and Pekko cancels them when the
        // actor stops or restarts. This is why the cleanup timer is started again inside setup on
        // every restart.
        Behaviors.withTimers[Command] { scheduler =>
          // The first CleanupTick arrives five minutes after start. Each later tick follows the
          // previous one by the same delay. Restarting the timer with the same key replaces the
          // old one rather than adding a second timer.
          scheduler.startTimerWithFixedDelay(
            CleanupTimerKey,
            CleanupTick,
            5.minutes
          )
          // Load user instructions, agent name, and profile snapshot from storage on startup
          val cache = new ConcurrentHashMap[String, String]()
          // A load failure is only logged. The actor still starts with an empty cache, so
          // GetCachedInstructions returns None for every key until SetInstructions writes a value.
          store.loadAllInstructions() match {
            case Success(loaded) =>
              loaded.foreach { case (k, v) => cache.put(k, v) }
              logger.debug("SessionManager started - loaded {} user instruction sets into cache", loaded.size)
            // Setup continues after a failure here, so startup never depends on the instructions
            // table being readable.
            case Failure(e) =>
              logger.warn("Failed to load user instructions cache: {}", e.getMessage)
          }

          // Holds the agent name that GetAgentName serves without touching the store. It is set
          // here and again only by a successful SetAgentProfileValue for the key "name".
          val agentNameRef = new java.util.concurrent.atomic.AtomicReference[Option[String]](None)
          store.getAgentProfileValue("name") match {
            case Success(value) =>
              // A stored empty string is filtered to None, so GetAgentName reports a blank name
              // the same way as a missing one. On a load failure the reference keeps its initial
              // None.
              agentNameRef.set(value.filter(_.nonEmpty))
              logger.debug("SessionManager started - agent name: {}", agentNameRef.get.getOrElse("(not set)"))
            case Failure(e) =>
              logger.warn("Failed to load agent name: {}", e.getMessage)
          }

          // The snapshot is written only when a path was given and the stored profile is
          // non-empty. An empty profile or a load failure writes nothing and logs nothing.
          snapshotPath.foreach { path =>
            store.loadAgentProfile() match {
              case Success(profile) if profile.nonEmpty =>
                InstructionsSnapshotWriter.write(path, profile, profileName)
              case _ =>
            }
          }

          // Built once per setup from the configured failure limit and lockout length in seconds.
          // It is passed by reference into running, so every password login in this actor instance
          // shares its state.
          val limiter = new LoginLimiter(config.maxFailedLoginAttempts, Duration.ofSeconds(config.loginLockoutSeconds))

          // Every value built above is closed over by the returned behavior. Because each branch
          // returns Behaviors.same, these same instances serve every later message until the actor
          // restarts.
          running(store, config, scheduler, cache, agentNameRef, limiter, snapshotPath, profileName)
        }
      }
    ).onFailure(
      SupervisorStrategy.restart
        .withLimit(5, Duration.ofMinutes(1))
        .withLoggingEnabled(true)
    )

  // === Running state ===

  private def running(
    store: SessionStore,
    config: SessionConfig,
    scheduler: org.apache.pekko.actor.typed.scaladsl.TimerScheduler[Command],
    cache: ConcurrentHashMap[String, String],
    agentNameRef: java.util.concurrent.atomic.AtomicReference[Option[String]],
    limiter: LoginLimiter,
    snapshotPath: Option[Path] = None,
    profileName: Option[String] = None
  ): Behavior[Command] = Behaviors.receiveMessage[Command] { command =>
    // The match is over the sealed Command trait, so the compiler checks that every declared
    // command has a branch here. Every branch returns Behaviors.same. State changes therefore
    // happen only through the store, the cache, agentNameRef and the limiter, never by switching
    // behavior.
    command match {

      // The two cleanups run independently, so a failed challenge cleanup does not skip the
      // session cleanup. Failures and zero counts are both ignored silently, and only a positive
      // count is logged.
      case CleanupTick =>
        store.cleanupChallenges() match {
          case Success(n) if n > 0 => logger.debug("Cleaned up {} expired challenges", n)
          case _ =>
        }
        store.cleanupSessions() match {
          case Success(n) if n > 0 => logger.debug("Cleaned up {} expired sessions", n)
          case _ =>
        }
        Behaviors.same

      // The challenge is saved before the reply is sent, so an Authenticate that arrives later can
      // find it. If the save fails, the caller gets ChallengeFailure and never sees the id.
      case CreateChallenge(replyTo) =>

        val id = Ids.newChallengeId()
        // Example: with challengeExpirySeconds 120, a challenge created at 10:00:00 is accepted by
        // Authenticate only while the current time is strictly before 10:02:00.
        val expiresAt = Instant.now().plusSeconds(config.challengeExpirySeconds)
        store.saveChallenge(id, expiresAt) match {
          case Success(_) =>
            replyTo ! ChallengeResponse(ChallengeFactory.create(id, expiresAt))
          case Failure(e) =>
            logger.error("Failed to save challenge: {}", e.getMessage, e)
            replyTo ! ChallengeFailure(e.getMessage)
        }
        Behaviors.same

      case Authenticate(request, replyTo) =>
        handleAuthenticate(store, config, request, replyTo)
        Behaviors.same

      case ValidateSession(token, replyTo) =>
        handleValidateSession(store, config, token, replyTo)
        Behaviors.same

      case Logout(token, replyTo) =>
        handleLogout(store, token, replyTo)
        Behaviors.same

      case Refresh(token, replyTo) =>
        handleRefresh(store, config, token, replyTo)
        Behaviors.same

      case ListSessions(token, query, replyTo) =>
        handleListSessions(store, token, query, replyTo)
        Behaviors.same

      case RevokeSession(token, cmd, replyTo) =>
        handleRevokeSession(store, token, cmd, replyTo)
        Behaviors.same

      // mode reflects only isSingleUserMode. methods lists "password" only in multi-user mode.
      // needsSetup is true only in multi-user mode when the identity count succeeds and equals 0.
      // A failed count yields false, as does single-user mode, so a store error never reports that
      // setup is needed.
      case GetAuthMode(replyTo) =>
        val mode = if (config.isSingleUserMode) "single" else "multi"
        val methods = if (config.isMultiUserMode) List("password") else List.empty[String]
        val needsSetup = if (config.isMultiUserMode) {
          store.countIdentities().toOption.exists(_ == 0)
        } else false
        replyTo ! AuthModeResponse(mode, methods, needsSetup, config.minPasswordLength)
        Behaviors.same

      case AutoLogin(replyTo) =>
        logger.info("AutoLogin command received")
        handleAutoLogin(store, config, replyTo)
        Behaviors.same

      case UpdateProfile(key, displayName, replyTo) =>
        handleUpdateProfile(store, key, displayName, replyTo, snapshotPath)
        Behaviors.same

      // Reads the store directly rather than the cache, so it reflects the stored value even if
      // the cache was not loaded at startup.
      case GetInstructions(key, replyTo) =>
        store.loadInstructions(key) match {
          case Success(v) => replyTo ! GetInstructionsSuccess(v)
          case Failure(e) => replyTo ! GetInstructionsFailure(e.getMessage)
        }
        Behaviors.same

      case SetInstructions(key, text, replyTo) =>
        // Example: "  be brief  " is saved as "be brief" and logged with length 8. Text of only
        // spaces trims to empty and deletes the stored entry instead.
        val trimmed = text.trim
        // The cache is changed only inside map, after the store call succeeds. A failed delete or
        // save therefore leaves the cache as it was, and the cache and the store stay in step.
        val result = if (trimmed.isEmpty) {
          store.deleteInstructions(key).map(_ => cache.remove(key))
        } else {
          store.saveInstructions(key, trimmed).map(_ => cache.put(key, trimmed))
        }
        result match {
          case Success(_) =>
            logger.info("User instructions updated for {} (length={})", key, trimmed.length)
            replyTo ! SetInstructionsSuccess
          case Failure(e) =>
            logger.debug(s"Failed to update user instructions [publicKey=$key, error=${e.getMessage}]")
            logger.warn("Failed to update user instructions")
            replyTo ! SetInstructionsFailure(e.getMessage)
        }
        Behaviors.same

      case GetCachedInstructions(key, replyTo) =>
        // Option wraps the null that ConcurrentHashMap.get returns for an absent key. A key that
        // was never set, or was cleared, comes back as a success holding None rather than as a
        // failure.
        val cached = Option(cache.get(key))
        replyTo ! GetInstructionsSuccess(cached)
        Behaviors.same

      case GetDisplayName(key, replyTo) =>
        // A store failure and a missing identity both collapse to None, so this command always
        // replies with success.
        val displayName = store.findIdentity(key).toOption.flatten.flatMap(_.displayName)
        replyTo ! GetDisplayNameSuccess(displayName)
        Behaviors.same

      case AddUserUsageStats(key, stats, countsAsActivity) =>
        // Fire-and-forget: the caller gets no reply.
        store.recordUsage(key, stats, countsAsActivity) match {
          case Success(_) =>
            logger.debug("User usage stats updated for {} (countsAsActivityCompletion={})", key, countsAsActivity)
          case Failure(e) =>
            logger.debug(s"Failed to update user usage stats [publicKey=$key, error=${e.getMessage}]")
            logger.warn("Failed to update user usage stats")
        }
        Behaviors.same

      case GetUserUsageStats(key, replyTo) =>
        // The store returns the usage stats together with an activity count as one tuple. The
        // tuple is split into the two fields of the success reply.
        store.usageFor(key) match {
          case Success((stats, count)) => replyTo ! GetUserUsageStatsSuccess(stats, count)
          case Failure(e) => replyTo ! GetUserUsageStatsFailure(e.getMessage)
        }
        Behaviors.same

      case GetAgentProfile(replyTo) =>
        store.loadAgentProfile() match {
          case Success(profile) => replyTo ! GetAgentProfileSuccess(profile)
          case Failure(e) => replyTo ! GetAgentProfileFailure(e.getMessage)
        }
        Behaviors.same

      case SetAgentProfileValue(key, value, replyTo) =>
        // The value is trimmed, and a value that trims to empty deletes the key rather than
        // storing an empty string. The key itself is passed through as given.
        val trimmed = value.trim
        val result = if (trimmed.isEmpty) {
          store.deleteAgentProfileValue(key)
        } else {
          store.setAgentProfileValue(key, trimmed)
        }
        result match {
          case Success(_) =>
            // The in-memory name changes only after the store write succeeds, which keeps
            // GetAgentName consistent with the stored profile. Clearing "name" sets the reference
            // to None.
            if (key == "name") agentNameRef.set(if (trimmed.isEmpty) None else Some(trimmed))
            // Only the "avatar" key writes the separate avatar file. A cleared avatar passes the
            // empty trimmed value to writeAvatar.
            if (key == "avatar") snapshotPath.foreach(p => InstructionsSnapshotWriter.writeAvatar(p, trimmed))
            // The whole profile is reloaded from the store and rewritten, rather than patched, so
            // the snapshot matches stored state. If the reload fails, the snapshot is skipped but
            // the caller still gets SetAgentProfileSuccess.
            snapshotPath.foreach { p =>
              store.loadAgentProfile() match {
                case Success(profile) => InstructionsSnapshotWriter.write(p, profile, profileName)
                case Failure(_) =>
              }
            }
            // Avatar values are logged as a placeholder. Other values are cut to 50 characters, so
            // a 200-character description logs only its first 50.
            logger.info("Agent profile updated: {} = {}", key, if (trimmed.isEmpty) "(cleared)" else if (key == "avatar") "(image data)" else trimmed.take(50))
            replyTo ! SetAgentProfileSuccess
          case Failure(e) =>
            logger.debug(s"Failed to update agent profile [key=$key, error=${e.getMessage}]")
            logger.warn("Failed to update agent profile")
            replyTo ! SetAgentProfileFailure(e.getMessage)
        }
        Behaviors.same

      case GetAgentName(replyTo) =>
        // Answered from memory with no store access. The reply is a success even when no name is
        // set.
        replyTo ! GetAgentNameSuccess(agentNameRef.get())
        Behaviors.same

      case GetUserRoles(key, replyTo) =>
        // A store failure and a missing identity both become None. The caller then gets empty
        // roles, priority 1 and no custom role, still as a success.
        val identity = store.findIdentity(key).toOption.flatten
        val roles = identity.map(_.roles).getOrElse(Set.empty)
        val priority = identity.map(_.priority).getOrElse(1)
        // Only an identity with a customRoleId triggers a lookup. A role id that no longer
        // resolves yields None, and so does a lookup failure, which is logged at warn with details
        // at debug.
        val customRole = identity.flatMap { id =>
          id.customRoleId.flatMap { roleId =>
            store.findCustomRole(roleId) match {
              case Success(Some(role)) => Some(role.config)
              case Success(None) => None
              case Failure(e) =>
                logger.debug(s"Failed to look up custom role for user [roleId=$roleId, publicKey=$key, error=${e.getMessage}]")
                logger.warn("Failed to look up custom role for user")
                None
            }
          }
        }
        replyTo ! GetUserRolesSuccess(roles, customRole, priority)
        Behaviors.same

      case GetUserSettings(key, replyTo) =>
        store.loadUserSettings(key) match {
          case Success(settings) => replyTo ! GetUserSettingsSuccess(settings)
          case Failure(e) => replyTo ! GetUserSettingsFailure(e.getMessage)
        }
        Behaviors.same

      case SetUserSetting(key, name, value, replyTo) =>
        // Follows the same rule as instructions: the value is trimmed, and a value that trims to
        // empty deletes the setting instead of storing an empty value.
        val trimmed = value.trim
        val result = if (trimmed.isEmpty) {
          store.deleteUserSetting(key, name)
        } else {
          store.setUserSetting(key, name, trimmed)
        }
        result match {
          case Success(_) =>
            // The profile snapshot is rewritten only after the store change succeeds, so a failed
            // write leaves the snapshot as it was.
            rewriteProfileSnapshot(store, key, snapshotPath)
            logger.info("User setting updated for {}: {} = {}", key, name, if (trimmed.isEmpty) "(cleared)" else trimmed.take(50))
            replyTo ! SetUserSettingSuccess
          case Failure(e) =>
            logger.debug(s"Failed to update user setting [key=$name, publicKey=$key, error=${e.getMessage}]")
            logger.warn("Failed to update user setting")
            replyTo ! SetUserSettingFailure(e.getMessage)
        }
        Behaviors.same

      case DeleteUserSetting(key, name, replyTo) =>
        store.deleteUserSetting(key, name) match {
          case Success(_) =>
            // Deleting a setting that does not exist still succeeds whenever the store call
            // succeeds. The snapshot is rewritten in that case too.
            rewriteProfileSnapshot(store, key, snapshotPath)
            logger.info("User setting deleted for {}: {}", key, name)
            replyTo ! DeleteUserSettingSuccess
          case Failure(e) =>
            logger.debug(s"Failed to delete user setting [key=$name, publicKey=$key, error=${e.getMessage}]")
            logger.warn("Failed to delete user setting")
            replyTo ! DeleteUserSettingFailure(e.getMessage)
        }
        Behaviors.same

      case ResolveByAccount(provider, account, replyTo) =>
        // Three outcomes: a found key, NotFound for no match, and Failure for a store error. This
        // lets callers tell an unknown account apart from a lookup error.
        store.resolveAccount(provider, account) match {
          case Success(Some(key)) => replyTo ! ResolveByAccountSuccess(key)
          case Success(None) => replyTo ! ResolveByAccountNotFound
          case Failure(e) => replyTo ! ResolveByAccountFailure(e.getMessage)
        }
        Behaviors.same

      case CheckAccountHandle(accountType, handle, excludePublicKey, replyTo) =>
        // excludePublicKey is passed straight to the store. The reply becomes Taken, Available or
        // CheckFailure depending on the Try result.
        store.isAccountHandleTaken(accountType, handle, excludePublicKey) match {
          case Success(true) => replyTo ! AccountHandleTaken
          case Success(false) => replyTo ! AccountHandleAvailable
          case Failure(e) => replyTo ! AccountHandleCheckFailure(e.getMessage)
        }
        Behaviors.same

      case AuthenticatePassword(username, password, replyTo) =>
        handleAuthenticatePassword(store, config, limiter, username, password, replyTo)
        Behaviors.same

      case CreateUser(key, username, displayName, password, roles, replyTo, priority) =>
        handleCreateUser(store, config, key, username, displayName, password, roles, replyTo, priority)
        Behaviors.same

      case ListUsers(key, replyTo, limit, offset) =>
        handleListUsers(store, key, replyTo, limit, offset)
        Behaviors.same

      case GetUser(key, target, replyTo) =>
        handleGetUser(store, key, target, replyTo)
        Behaviors.same

      case UpdateUser(key, target, displayName, roles, customRoleId, replyTo, priority) =>
        handleUpdateUser(store, key, target, displayName, roles, customRoleId, replyTo, priority)
        Behaviors.same

      case UpdateUserPassword(key, target, password, replyTo) =>
        handleUpdateUserPassword(store, config, key, target, password, replyTo)
        Behaviors.same

      case UpdateUserStatus(key, target, status, replyTo) =>
        handleUpdateUserStatus(store, key, target, status, replyTo)
        Behaviors.same

      case DeleteUser(key, target, replyTo) =>
        handleDeleteUser(store, key, target, replyTo)
        Behaviors.same

      case ChangeOwnPassword(key, current, next, replyTo) =>
        handleChangeOwnPassword(store, config, key, current, next, replyTo)
        Behaviors.same

      case InitialSetup(request, replyTo) =>
        handleInitialSetup(store, config, request, replyTo)
        Behaviors.same

      case CreateCustomRole(key, name, description, roleConfig, replyTo) =>
        handleCreateCustomRole(store, key, name, description, roleConfig, replyTo)
        Behaviors.same

      case ListCustomRoles(key, replyTo) =>
        handleListCustomRoles(store, key, replyTo)
        Behaviors.same

      case GetCustomRole(key, roleId, replyTo) =>
        handleGetCustomRole(store, key, roleId, replyTo)
        Behaviors.same

      case UpdateCustomRole(key, roleId, name, description, update, replyTo) =>
        handleUpdateCustomRole(store, key, roleId, name, description, update, replyTo)
        Behaviors.same

      case DeleteCustomRole(key, roleId, replyTo) =>
        handleDeleteCustomRole(store, key, roleId, replyTo)
        Behaviors.same
    }
  }

  // === Authenticate ===

  private def handleAuthenticate(
    store: SessionStore,
    config: SessionConfig,
    request: AuthenticateRequest,
    replyTo: org.apache.pekko.actor.typed.ActorRef[AuthenticateResult]
  ): Unit = {

    // This check runs before any store access. In multi-user mode the challenge named in the
    // request is therefore neither checked nor consumed.
    if (config.isMultiUserMode) {
      logger.warn("Public-key authentication rejected: multi-user mode is enabled")
      replyTo ! AuthenticatePolicyFailure(HeftyError.PolicyError.of("Public-key authentication not available in multi-user mode"))
      return
    }

    // Each step returns a Try, and the first Failure skips every later step. Its message becomes
    // the AuthenticateFailure text. The challenge must exist, must not be expired, and its
    // signature must verify before it is deleted, so only a verified login consumes a challenge.
    val result = for {
      challengeOpt <- store.findChallenge(request.challenge)
      // Converts a missing challenge into a Failure carrying a message, so the rest of the chain
      // can stay in Try.
      challenge <- challengeOpt.toRight(new Exception("Challenge not found or expired")).toTry
      // Expiry is strict: at exactly expiresAt the challenge counts as expired.
      _ <- if (challenge.expiresAt.isAfter(Instant.now())) Success(())
      else Failure(new Exception("Challenge expired"))
      _ <- if (ChallengeSignature.verifies(request.publicKey, request.challenge, request.signature)) Success(())
      else Failure(new Exception("Invalid signature"))
      _ <- store.deleteChallenge(request.challenge)
      identityOpt <- store.findIdentity(request.publicKey)
      // The identity count is taken before a new identity is saved. A store with no identities
      // therefore yields 0 here for the very first key that authenticates.
      identityCount <- store.countIdentities()
      identity <- identityOpt match {
        case Some(existing) =>
          // For an existing identity, a display name in the request replaces the stored one, and
          // an absent name keeps it. This copy is persisted only later in the chain, after the
          // session is saved.
          Success(existing.copy(displayName = request.displayName.orElse(existing.displayName)))
        case None =>
          // The first identity, or the configured admin key, becomes Owner+Admin.
          val isConfiguredAdmin = config.adminPublicKey.exists(_.equalsIgnoreCase(request.publicKey))
          // Examples: an empty store gives Owner+Admin to any key. With 3 identities, a key equal
          // to adminPublicKey gets Owner+Admin. Any other new key gets User.
          val roles: Set[Role] =
            if (identityCount == 0) Set(Roles.Owner, Roles.Admin)
            else if (isConfiguredAdmin) Set(Roles.Owner, Roles.Admin)
            else Set(Roles.User)
          val newIdentity = UserFactory.create(
            publicKey = request.publicKey,
            username = None,
            passwordHash = None,
            displayName = request.displayName,
            roles = roles,
            status = IdentityStatusValues.Active,
            createdAt = Instant.now()
          )
          // A new identity is saved here, before the session cap is checked. If a later step
          // fails, the identity stays stored and is treated as existing on the next attempt.
          store.saveIdentity(newIdentity).map(_ => newIdentity)
      }
      // A session is refused once existingCount reaches maxSessionsPerUser. Example: with a cap of
      // 5, a fifth session is allowed from 4 existing ones, and a sixth is refused. This path does
      // not evict sessions.
      existingCount <- store.countSessionsFor(request.publicKey)
      _ <- if (existingCount < config.maxSessionsPerUser) Success(())
        else Failure(new Exception("Maximum sessions per user exceeded"))
      // Only the raw token goes back to the caller, and the store keeps only its hash. Validate,
      // refresh and logout hash the presented token again to find the session.
      token = Ids.generateToken()
      tokenHash = Ids.hashToken(token)
      now = Instant.now()
      // createdAt is set once here and never changed by refresh or validation. It anchors the
      // absolute window that both of those handlers enforce.
      session = SessionFactory.create(
        id = Ids.newId(),
        publicKey = request.publicKey,
        status = SessionStatusValues.Active,
        tokenHash = tokenHash,
        createdAt = now,
        expiresAt = now.plusSeconds(config.accessTokenSeconds),
        lastActivityAt = now
      )
      _ <- store.saveSession(session)
      // A newly created identity was already saved above.
      _ <- if (identityOpt.isEmpty) Success(()) else store.saveIdentity(identity)
      // Looked up from the identity's custom role, if it has one, and passed into the claims. An
      // identity without a custom role carries an empty set.
      disabled = resolveDisabledFeatures(store, identity)
    } yield TokenIssuer.issue(token, config.accessTokenSeconds, ClaimsBuilder.build(identity, disabled))

    result match {
      case Success(authResult) =>
        logger.info("User {} authenticated successfully", request.publicKey)
        replyTo ! AuthenticateSuccess(authResult)
      case Failure(e) =>
        logger.debug("Authentication failed for {}: {}", request.publicKey, e.getMessage)
        replyTo ! AuthenticateFailure(e.getMessage)
    }
  }

  // === ValidateSession ===

  private def handleValidateSession(
    store: SessionStore,
    config: SessionConfig,
    token: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[ValidateResult]
  ): Unit = {
    // The presented token is hashed before lookup, matching the hash stored at login.
    val hash = Ids.hashToken(token)
    val now = Instant.now()

    // Checks run in this order: the session exists, is Active and is not expired, then its
    // identity exists and is Active, then the absolute window is still open. Passing all of them
    // also extends the session, so every successful validation writes to the store.
    val result = for {
      sessionOpt <- store.findSession(hash)
      session <- sessionOpt.toRight(new Exception("Session not found")).toTry
      _ <- if (session.status == SessionStatusValues.Active) Success(())
        else Failure(new Exception("Session not active"))
      _ <- if (session.expiresAt.isAfter(now)) Success(())
        else Failure(new Exception("Session expired"))
      identityOpt <- store.findIdentity(session.publicKey)
      identity <- identityOpt.toRight(new Exception("Identity not found")).toTry
      _ <- if (identity.status == IdentityStatusValues.Active) Success(())
        else {
          logger.debug("Rejecting session of non-active identity {} (status={})",
            identity.publicKey, identity.status)
          Failure(new Exception("Identity is suspended or revoked"))
        }
      // Absolute refresh cap: a session can never be extended past this anchor,
      // independent of how many times the bearer token is refreshed.
      absoluteEnd = session.createdAt.plusSeconds(config.refreshTokenSeconds)
      // Sliding expiry. Example: createdAt 0, refreshTokenSeconds 3600 and accessTokenSeconds 900.
      // Validating at t=1000 sets expiry 1900. At t=3000 the new expiry is min(3900, 3600) = 3600.
      // At t=3600 now is no longer before the end, so validation fails.
      extended <- if (now.isBefore(absoluteEnd)) {
          val newExpiry = minInstant(now.plusSeconds(config.accessTokenSeconds), absoluteEnd)
          // The reply carries a copy of the loaded session in which only expiresAt is replaced.
          // The store write receives now and the new expiry.
          store.extendSession(session.id, now, newExpiry).map(_ => session.copy(expiresAt = newExpiry))
        } else {
          logger.debug("Session {} past absolute refresh window (createdAt={}, cap={}s)",
            session.id, session.createdAt, config.refreshTokenSeconds)
          Failure(new Exception("Session past absolute refresh window"))
        }
    } yield (extended, identity)

    result match {
      case Success((session, identity)) =>
        replyTo ! SessionValid(session, identity)
      case Failure(e) =>
        logger.debug("Session validation rejected: {}", e.getMessage)
        // The reason for rejection goes only to the debug log. The caller cannot tell an expired
        // session from an unknown token.
        replyTo ! SessionInvalid
    }
  }

  // === Logout ===

  private def handleLogout(
    store: SessionStore,
    token: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[LogoutResult]
  ): Unit = {
    // Revokes the session whatever its current status or expiry. Only a missing session or a store
    // error produces LogoutFailure.
    val result = for {
      sessionOpt <- store.findSession(Ids.hashToken(token))
      _ <- sessionOpt match {
        case Some(session) =>
          store.setSessionStatus(session.id, SessionStatusValues.Revoked)
        case None => Failure(new Exception("Session not found"))
      }
    } yield ()

    result match {
      case Success(_) =>
        logger.info("Session logged out and revoked")
        replyTo ! LogoutSuccess
      case Failure(e) =>
        replyTo ! LogoutFailure(e.getMessage)
    }
  }

  // === Refresh ===

  private def handleRefresh(
    store: SessionStore,
    config: SessionConfig,
    token: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[RefreshResult]
  ): Unit = {
    val hash = Ids.hashToken(token)
    // The grace window reuses idleTimeoutMinutes as a duration. Refresh can therefore succeed on a
    // session whose access expiry has already passed, while validation would reject that session.
    val graceWindow = Duration.ofMinutes(config.idleTimeoutMinutes)
    val now = Instant.now()

    val result = for {
      // Look up by the old token's hash; an unknown token yields no session.
      sessionOpt <- store.findSession(hash)
      session <- sessionOpt.toRight(new Exception("Session not found")).toTry
      // Only Active sessions refresh. A logged-out or revoked session stays dead even if it is
      // inside the grace window.
      _ <- if (session.status == SessionStatusValues.Active) Success(())
        else Failure(new Exception("Session not active"))
      identityOpt <- store.findIdentity(session.publicKey)
      identity <- identityOpt.toRight(new Exception("Identity not found")).toTry
      _ <- if (identity.status == IdentityStatusValues.Active) Success(())
        else {
          logger.debug("Refresh rejected for non-active identity {} (status={})",
            identity.publicKey, identity.status)
          Failure(new Exception("Identity is suspended or revoked"))
        }
      // Absolute upper bound: no refresh can extend the session past
      // createdAt + refreshTokenSeconds.
      absoluteEnd = session.createdAt.plusSeconds(config.refreshTokenSeconds)
      // At or after createdAt + refreshTokenSeconds, refresh is refused outright, however recent
      // the last activity was.
      _ <- if (now.isBefore(absoluteEnd)) Success(())
        else {
          logger.debug("Refresh rejected: session {} past absolute refresh window", session.id)
          Failure(new Exception("Session past absolute refresh window"))
        }
      // A session may still be refreshed up to idleTimeoutMinutes after it expired.
      _ <- if (session.expiresAt.isAfter(now.minus(graceWindow))) Success(())
        else {
          // Example: idleTimeoutMinutes 15 and a session that expired at 10:00. A refresh at 10:14
          // passes; one at 10:16 reaches this branch.
          logger.debug("Refresh rejected: session {} beyond grace window of {} minutes",
            session.id, config.idleTimeoutMinutes)
          Failure(new Exception("Session beyond refresh grace window"))
        }
      // A new token is generated and its hash replaces the old one in the saved session, so from
      // then on the session is found by the new token's hash.
      newToken = Ids.generateToken()
      newHash = Ids.hashToken(newToken)
      // Clamped like validation: the new expiry is now plus accessTokenSeconds, but never later
      // than the absolute end.
      newExpiry = minInstant(now.plusSeconds(config.accessTokenSeconds), absoluteEnd)
      // The copy keeps the session's id, status and createdAt. Rotation therefore never resets the
      // absolute window that this check enforces.
      rotated = session.copy(tokenHash = newHash, expiresAt = newExpiry, lastActivityAt = now)
      _ <- store.saveSession(rotated)
      // Example: with 900-second access tokens and an absolute end 120 seconds away, the new
      // expiry is clamped, and expiresIn is 120 rather than 900.
      expiresIn = Duration.between(now, newExpiry).getSeconds
    } yield RefreshResultFactory.create(newToken, expiresIn)

    result match {
      case Success(refreshResult) =>
        logger.debug("Session token refreshed (expiresIn={}s)", refreshResult.expiresIn)
        replyTo ! RefreshSuccess(refreshResult)
      case Failure(e) =>
        logger.debug("Session refresh rejected: {}", e.getMessage)
        replyTo ! RefreshFailure(e.getMessage)
    }
  }

  // === ListSessions ===

  private def handleListSessions(
    store: SessionStore,
    token: String,
    query: ListSessionsQuery,
    replyTo: org.apache.pekko.actor.typed.ActorRef[ListSessionsResult]
  ): Unit = {
    // The caller's token must map to a session whose identity holds Admin or Owner. The caller's
    // own session status and expiry are not examined here, only its identity's roles.
    val result = for {
      sessionOpt <- store.findSession(Ids.hashToken(token))
      session <- sessionOpt.toRight(new Exception("Session not found")).toTry
      identityOpt <- store.findIdentity(session.publicKey)
      identity <- identityOpt.toRight(new Exception("Identity not found")).toTry
      _ <- if (identity.roles.contains(Roles.Admin) || identity.roles.contains(Roles.Owner)) Success(())
        else Failure(new Exception("Insufficient permissions"))
      // An unknown status name means no status filter.
      statusFilter = query.status.flatMap(s => SessionStatusValues.values.find(_.toString.equalsIgnoreCase(s)))
      // Rows default to 50 when the query gives no limit. The total is counted with the same
      // status filter, so it can exceed the number of rows returned.
      sessions <- store.listSessions(statusFilter, query.limit.getOrElse(50))
      total <- store.countSessions(statusFilter)
    } yield ListSessionsResultFactory.create(
      sessions.map { s =>
        // Each listed session costs one more identity read. A failed or missing lookup leaves that
        // row's display name as None instead of failing the whole list.
        val displayName = store.findIdentity(s.publicKey).toOption.flatten.flatMap(_.displayName)
        SessionListItemFactory.create(s.id, s.publicKey, displayName, s.status, s.createdAt, s.lastActivityAt)
      },
      total
    )

    result match {
      case Success(listResult) =>
        replyTo ! ListSessionsSuccess(listResult)
      case Failure(e) =>
        replyTo ! ListSessionsFailure(e.getMessage)
    }
  }

  // === RevokeSession ===

  private def handleRevokeSession(
    store: SessionStore,
    token: String,
    cmd: RevokeCommand,
    replyTo: org.apache.pekko.actor.typed.ActorRef[RevokeResult]
  ): Unit = {
    // The caller is resolved through its own token and must be Admin or Owner. The target session
    // is then revoked by cmd.sessionId whatever its current status.
    val result = for {
      sessionOpt <- store.findSession(Ids.hashToken(token))
      session <- sessionOpt.toRight(new Exception("Session not found")).toTry
      identityOpt <- store.findIdentity(session.publicKey)
      identity <- identityOpt.toRight(new Exception("Identity not found")).toTry
      _ <- if (identity.roles.contains(Roles.Admin) || identity.roles.contains(Roles.Owner)) Success(())
        else Failure(new Exception("Insufficient permissions"))
      _ <- store.setSessionStatus(cmd.sessionId, SessionStatusValues.Revoked)
    } yield ()

    result match {
      case Success(_) =>
        logger.info("Session {} revoked", cmd.sessionId)
        replyTo ! RevokeSuccess
      case Failure(e) =>
        replyTo ! RevokeFailure(e.getMessage)
    }
  }

  // === AutoLogin (single-user mode) ===

  private def handleAutoLogin(
    store: SessionStore,
    config: SessionConfig,
    replyTo: org.apache.pekko.actor.typed.ActorRef[AuthenticateResult]
  ): Unit = {
    // In multi-user mode auto-login is refused with a plain failure message, unlike Authenticate,
    // which replies with a policy error.
    if (config.isMultiUserMode) {
      logger.warn("Auto-login rejected: multi-user mode is enabled")
      replyTo ! AuthenticateFailure("Auto-login not available in multi-user mode")
      return
    }

    val result = for {
      identityOpt <- store.findIdentity(SingleUserPublicKey)
      // On first run, the fixed local key gets an Owner+Admin identity named "Admin". Later calls
      // reuse the stored identity unchanged.
      identity <- identityOpt match {
        case Some(i) => Success(i)
        case None =>
          logger.info("Single-user mode: creating first-run local admin identity {}", SingleUserPublicKey)
          val newIdentity = UserFactory.create(
            publicKey = SingleUserPublicKey,
            username = None,
            passwordHash = None,
            displayName = Some("Admin"),
            roles = Set(Roles.Owner, Roles.Admin),
            status = IdentityStatusValues.Active,
            createdAt = Instant.now()
          )
          store.saveIdentity(newIdentity).map(_ => newIdentity)
      }
      // Evict the oldest active session to make room if the identity is
      // already at the session cap.
      existingCount <- store.countSessionsFor(SingleUserPublicKey)
      // Example: cap 3 with 3 existing sessions calls evictOldestSession with 2 before the new
      // session is saved. With 2 existing sessions no eviction happens. Unlike the other login
      // paths, this one never refuses for hitting the cap.
      _ <- if (existingCount >= config.maxSessionsPerUser) store.evictOldestSession(SingleUserPublicKey, config.maxSessionsPerUser - 1).map(_ =>
          logger.info("Auto-login evicted the oldest active session for {} to stay within session cap {}",
            SingleUserPublicKey, config.maxSessionsPerUser)
        )
        else Success(())
      // Token creation follows the same pattern as public-key login: the raw token goes to the
      // caller and only its hash is stored.
      token = Ids.generateToken()
      tokenHash = Ids.hashToken(token)
      now = Instant.now()
      session = SessionFactory.create(
        id = Ids.newId(),
        publicKey = SingleUserPublicKey,
        status = SessionStatusValues.Active,
        tokenHash = tokenHash,
        createdAt = now,
        expiresAt = now.plusSeconds(config.accessTokenSeconds),
        lastActivityAt = now
      )
      _ <- store.saveSession(session)
      disabled = resolveDisabledFeatures(store, identity)
    } yield TokenIssuer.issue(token, config.accessTokenSeconds, ClaimsBuilder.build(identity, disabled))

    result match {
      case Success(authResult) =>
        logger.info("Single-user mode: auto-login successful")
        replyTo ! AuthenticateSuccess(authResult)
      case Failure(e) =>
        logger.error("Single-user mode: auto-login failed: {}", e.getMessage, e)
        replyTo ! AuthenticateFailure(e.getMessage)
    }
  }

  // === User Profile ===

  private def handleUpdateProfile(
    store: SessionStore,
    key: String,
    displayName: Option[String],
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateProfileResult],
    snapshotPath: Option[Path] = None
  ): Unit = {

    // The target is found by key only. An empty display name string is filtered to None, so
    // sending "" clears the stored name.
    val result = for {
      identityOpt <- store.findIdentity(key)
      identity <- identityOpt.toRight(new Exception("Identity not found")).toTry
      // Only displayName changes in the copy; roles, status and priority are kept as stored.
      updated = identity.copy(displayName = displayName.filter(_.nonEmpty))
      _ <- store.saveIdentity(updated)
    } yield (ClaimsBuilder.build(updated), updated.publicKey)

    result match {
      case Success((profile, publicKey)) =>
        // The snapshot is written only after the identity save succeeds. It is built from the
        // stored user settings plus the new display name. A settings load failure skips the
        // snapshot, and the reply is still success.
        snapshotPath.foreach { path =>
          store.loadUserSettings(publicKey) match {
            // The display name is filtered again here in the same way, so the snapshot and the
            // saved identity agree on whether a name is set.
            case Success(map) => ProfileSnapshotWriter.write(path, publicKey, displayName.filter(_.nonEmpty), map)
            case Failure(_) =>
          }
        }
        logger.info("Profile updated for {}", profile.publicKey)
        replyTo ! UpdateProfileSuccess(profile)
      case Failure(e) =>
        logger.warn("Profile update failed: {}", e.getMessage)
        replyTo ! UpdateProfileFailure(e.getMessage)
    }
  }

  /**
   * Rewrite the profile snapshot of the key holder from the stored user
   * settings and display name. Does nothing if the settings cannot be loaded.
   */
  private def rewriteProfileSnapshot(
    store: SessionStore,
    key: String,
    snapshotPath: Option[Path]
  ): Unit =
    snapshotPath.foreach { path =>
      store.loadUserSettings(key) match {
        case Success(map) =>
          // A missing identity or a failed identity lookup still writes the snapshot, with no
          // display name. Only a settings load failure suppresses the write.
          store.findIdentity(key) match {
            case Success(Some(identity)) => ProfileSnapshotWriter.write(path, key, identity.displayName, map)
            case _ => ProfileSnapshotWriter.write(path, key, None, map)
          }
        case Failure(_) =>
      }
    }

  // === Password Authentication ===

  private def handleAuthenticatePassword(
    store: SessionStore,
    config: SessionConfig,
    limiter: LoginLimiter,
    username: String,
    password: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[AuthenticatePasswordResult]
  ): Unit = {

    // Lockout is keyed on the normalized username and checked before the
    // password is verified.
    val normalized = username.trim.toLowerCase

    // The lockout check comes before any store access. A locked username is refused even when the
    // password is correct. Example: "  Alice " and "alice" share one lockout entry.
    if (limiter.isLocked(normalized, Instant.now())) {
      logger.warn("Password login locked out for {} after {} consecutive failures",
        username, config.maxFailedLoginAttempts)
      replyTo ! AuthenticatePasswordFailure(
        "Account temporarily locked due to repeated failed login attempts. Try again later.")
      return
    }

    val result = for {
      // The store lookup receives the username exactly as given, while the limiter uses the
      // trimmed, lower-cased form.
      identityOpt <- store.findIdentityByUsername(username)
      identity <- identityOpt match {
        case Some(i) => Success(i)
        case None =>
          // An unknown username also counts as a failed attempt and returns the same message as a
          // wrong password, so a reply does not show which of the two was wrong.
          limiter.recordFailure(normalized, Instant.now())
          Failure(new Exception("Invalid username or password"))
      }
      // A suspended or revoked account is refused before its password is checked, and no failure
      // is recorded against it.
      _ <- identity.status match {
        case IdentityStatusValues.Active => Success(())
        case _ => Failure(new Exception("Account is suspended or revoked"))
      }
      hashOpt <- store.loadPasswordHash(identity.publicKey)
      // An identity with no stored password hash, such as one created through key-based login,
      // cannot log in by password. This case is not counted as a failed attempt.
      storedHash <- hashOpt.toRight(new Exception("Password not set for this account")).toTry
      // Only a wrong password on an existing, Active account records a failure at this step.
      _ <- if (PasswordCodec.verify(password, storedHash)) Success(())
        else {
          limiter.recordFailure(normalized, Instant.now())
          Failure(new Exception("Invalid username or password"))
        }
      existingCount <- store.countSessionsFor(identity.publicKey)
      // A session is refused when the cap is reached, with no eviction. The failure window is not
      // cleared in that case, because clearing happens only on overall success.
      _ <- if (existingCount < config.maxSessionsPerUser) Success(())
        else Failure(new Exception("Maximum sessions per user exceeded"))
      token = Ids.generateToken()
      tokenHash = Ids.hashToken(token)
      now = Instant.now()
      session = SessionFactory.create(
        id = Ids.newId(),
        publicKey = identity.publicKey,
        status = SessionStatusValues.Active,
        tokenHash = tokenHash,
        createdAt = now,
        expiresAt = now.plusSeconds(config.accessTokenSeconds),
        lastActivityAt = now
      )
      _ <- store.saveSession(session)
      disabled = resolveDisabledFeatures(store, identity)
    } yield TokenIssuer.issue(token, config.accessTokenSeconds, ClaimsBuilder.build(identity, disabled))

    result match {
      case Success(authResult) =>
        // A successful authentication clears this username's failure window.
        limiter.states.remove(normalized)
        logger.info("User {} authenticated successfully via password", username)
        replyTo ! AuthenticatePasswordSuccess(authResult)
      case Failure(e) =>
        logger.debug(s"Password authentication failed [error=${e.getMessage}]")
        replyTo ! AuthenticatePasswordFailure(e.getMessage)
    }
  }

  // === Create User (Admin) ===

  private def handleCreateUser(
    store: SessionStore,
    config: SessionConfig,
    callerKey: String,
    targetUsername: String,
    displayName: Option[String],
    password: String,
    roles: Set[Role],
    replyTo: org.apache.pekko.actor.typed.ActorRef[CreateUserResult],
    priority: Option[Int]
  ): Unit = {

    // A return inside a match case leaves the whole handler. A missing caller gets a plain
    // failure, while a store error is mapped to a HeftyError and gets StoreFailure.
    val caller = store.findIdentity(callerKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! CreateUserFailure("Caller identity not found"); return
      case Failure(e) =>
        logger.error(s"Failed to load caller identity $callerKey: ${e.getMessage}", e)
        replyTo ! CreateUserStoreFailure(StoreErrors.map(e))
        return
    }

    // Allows ASCII letters, digits, underscore and hyphen only. Example: "bob_1" and "a-b" pass,
    // while "bob.smith" and "bob smith" are rejected.
    val usernamePattern = "^[a-zA-Z0-9_-]+$".r

    // Checked before the username and password, so a request that asks for Owner is refused first,
    // whatever its other fields are.
    if (roles.contains(Roles.Owner)) {
      replyTo ! CreateUserFailure("Cannot assign Owner role"); return
    }

    // The username is trimmed before matching and before the uniqueness check, and the trimmed
    // form is what gets stored.
    if (targetUsername.trim.isEmpty || !usernamePattern.matches(targetUsername.trim)) {
      replyTo ! CreateUserFailure("Invalid username format"); return
    }

    // The password is measured untrimmed and in Java chars. Example: with a minimum of 8,
    // "1234567" fails and "12345678" passes.
    if (password.length < config.minPasswordLength) {
      replyTo ! CreateUserFailure(s"Password must be at least ${config.minPasswordLength} characters")
      return
    }

    // An omitted priority falls back to 1; a given one must be in range.
    if (priority.exists(p => !priorityInRange(p))) {
      replyTo ! CreateUserDenied(UserPriorityRangeError)
      return
    }

    // Owners may set any in-range priority. Other callers may not exceed their own. Example: a
    // caller with priority 50 asking for 60 is denied, while asking for 50 or omitting the
    // priority is allowed.
    if (!caller.roles.contains(Roles.Owner) && priority.exists(_ > caller.priority)) {
      replyTo ! CreateUserDenied(HeftyError.Forbidden.of(s"Priority cannot exceed your own priority (${caller.priority})"))
      return
    }

    // A store failure here aborts creation rather than proceeding without the uniqueness check.
    store.isUsernameTaken(targetUsername.trim, "") match {
      case Success(true) =>
        replyTo ! CreateUserFailure("Username already taken")
        return
      case Failure(e) =>
        logger.debug(s"Failed to check username [error=${e.getMessage}]")
        logger.error("Failed to check username", e)
        replyTo ! CreateUserStoreFailure(StoreErrors.map(e))
        return
      case _ => ()
    }

    // The new user's key is a freshly generated id rather than a client public key. This id is the
    // target key that later admin commands use.
    val newId = Ids.newId()
    // The hash is computed only after every validation has passed.
    val hash = PasswordCodec.hash(password)
    val identity = UserFactory.create(
      publicKey = newId,
      username = Some(targetUsername.trim),
      passwordHash = Some(hash),
      displayName = displayName,
      roles = roles,
      status = IdentityStatusValues.Active,
      createdAt = Instant.now(),
      priority = priority.getOrElse(1)
    )

    // The reply carries a view built from the created identity, including the resolved default
    // priority of 1 when none was given.
    store.saveIdentity(identity) match {
      case Success(_) =>
        logger.info("User created: {} ({}, priority={})", targetUsername, caller.publicKey, identity.priority)
        replyTo ! CreateUserSuccess(UserViewFactory.create(identity))
      case Failure(e) =>
        logger.debug(s"Failed to create user [error=${e.getMessage}]")
        logger.error("Failed to create user", e)
        replyTo ! CreateUserStoreFailure(StoreErrors.map(e))
    }
  }

  // === List Users (Admin) ===

  private def handleListUsers(
    store: SessionStore,
    callerKey: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[ListUsersResult],
    limit: Option[Int],
    offset: Int
  ): Unit = {
    val result = for {
      // Defaults to 50 rows starting at the given offset. The total counts all identities, so a
      // page can hold fewer rows than the total.
      users <- store.listIdentities(limit.getOrElse(50), offset)
      total <- store.countIdentities()
    } yield UserPageFactory.create(users.map(UserViewFactory.create), total)

    result match {
      case Success(page) =>
        replyTo ! ListUsersSuccess(page)
      case Failure(e) =>
        logger.error("Failed to list users: {}", e.getMessage, e)
        replyTo ! ListUsersStoreFailure(StoreErrors.map(e))
    }
  }

  // === Get User (Admin) — read-only detail, no mutation ===

  private def handleGetUser(
    store: SessionStore,
    callerKey: String,
    targetKey: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[GetUserResult]
  ): Unit =
    // Missing and failed lookups give distinct replies: NotFound for an absent identity, and
    // StoreFailure carrying a mapped HeftyError for a store error.
    store.findIdentity(targetKey) match {
      case Success(Some(user)) =>
        replyTo ! GetUserSuccess(UserViewFactory.create(user))
      case Success(None) =>
        replyTo ! GetUserNotFound
      case Failure(e) =>
        logger.debug(s"Failed to load user [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to load user", e)
        replyTo ! GetUserStoreFailure(StoreErrors.map(e))
    }

  // === Update User (Admin) ===

  private def handleUpdateUser(
    store: SessionStore,
    callerKey: String,
    targetKey: String,
    displayName: Option[Option[String]],
    roles: Option[Set[Role]],
    customRoleId: Option[Option[String]],
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateUserResult],
    priority: Option[Int]
  ): Unit = {

    val caller = store.findIdentity(callerKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! UpdateUserFailure("Caller identity not found"); return
      case Failure(e) =>
        logger.error(s"Failed to load caller identity $callerKey: ${e.getMessage}", e)
        replyTo ! UpdateUserStoreFailure(StoreErrors.map(e))
        return
    }

    val current = store.findIdentity(targetKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! UpdateUserNotFound; return
      case Failure(e) =>
        logger.debug(s"Failed to load user [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to load user", e)
        replyTo ! UpdateUserStoreFailure(StoreErrors.map(e))
        return
    }

    // Only an Owner may change an Owner account. This check runs before the priority and role
    // checks, so a non-Owner caller gets this denial first.
    if (current.roles.contains(Roles.Owner) && !caller.roles.contains(Roles.Owner)) {
      replyTo ! UpdateUserDenied(HeftyError.Forbidden.of("Cannot modify an Owner account"))
      return
    }

    // Priority is only meaningful if it is in range; not-provided keeps the
    // stored value unchanged.
    if (priority.exists(p => !priorityInRange(p))) {
      replyTo ! UpdateUserDenied(UserPriorityRangeError)
      return
    }

    // A non-Owner may not raise anyone above their own priority; Owner may set
    // any in-range priority.
    if (!caller.roles.contains(Roles.Owner) && priority.exists(_ > caller.priority)) {
      replyTo ! UpdateUserDenied(HeftyError.Forbidden.of(s"Priority cannot exceed your own priority (${caller.priority})"))
      return
    }

    // None keeps the current roles. Any Some(r) on an Owner target must drop Owner, because r may
    // not contain Owner, so such an update always goes through the demotion check below.
    val newRoles: Set[Role] = roles match {
      case Some(r) =>
        if (r.contains(Roles.Owner)) {
          replyTo ! UpdateUserFailure("Cannot assign Owner role"); return
        }
        if (current.roles.contains(Roles.Owner) && !r.contains(Roles.Owner)) {
          // A count of 0 is treated as no other Owner remaining and denies the demotion. A store
          // error aborts the update instead of allowing it.
          store.countOwners(targetKey) match {
            case Success(0) =>
              replyTo ! UpdateUserDenied(HeftyError.Conflict.of("Cannot demote the last Owner"))
              return
            case Failure(e) =>
              logger.debug(s"Failed to count remaining Owners [publicKey=$targetKey, error=${e.getMessage}]")
              logger.error("Failed to count remaining Owners", e)
              replyTo ! UpdateUserStoreFailure(StoreErrors.map(e))
              return
            case _ => ()
          }
        }
        r
      case None => current.roles
    }

    applyUserUpdate(store, current, displayName, newRoles, customRoleId, priority, replyTo)
  }

  private def applyUserUpdate(
    store: SessionStore,
    current: Identity,
    displayName: Option[Option[String]],
    newRoles: Set[Role],
    customRoleId: Option[Option[String]],
    priority: Option[Int],
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateUserResult]
  ): Unit = {
    // Two-level options: None keeps the stored value, Some(None) clears it, and Some(Some(x)) sets
    // x. Priority is single-level, so an absent priority keeps the stored one.
    val newDisplayName = displayName.getOrElse(current.displayName)
    val newPriority = priority.getOrElse(current.priority)
    val newIdentity = current.copy(
      displayName = newDisplayName,
      roles = newRoles,
      priority = newPriority
    )

    // Custom roles apply only to plain User identities.
    val resolvedCustomRoleId: Either[String, Option[String]] = customRoleId match {
      case Some(Some(roleId)) =>
        if (newRoles != Set(Roles.User))
          Left("Cannot assign custom role to non-User identities")
        else
          Right(Some(roleId))
      case Some(None) => Right(None)
      case None =>
        // Examples: roles {User} with no custom-role change keep the current custom role. Roles
        // {Admin} with no change clear it silently. Roles {Admin} with Some(Some(id)) are refused
        // above.
        if (newRoles != Set(Roles.User)) Right(None) else Right(current.customRoleId)
    }

    resolvedCustomRoleId match {
      case Left(msg) =>
        replyTo ! UpdateUserFailure(msg)

      case Right(Some(roleId)) =>
        // The role id must exist before it is stored. A lookup error replies StoreFailure and
        // saves nothing.
        store.findCustomRole(roleId) match {
          case Success(None) =>
            replyTo ! UpdateUserFailure("Custom role not found")
          case Success(Some(_)) =>
            val finalIdentity = newIdentity.copy(customRoleId = Some(roleId))
            saveUpdatedUser(store, finalIdentity, replyTo)
          case Failure(e) =>
            logger.debug(s"Failed to look up custom role [roleId=$roleId, error=${e.getMessage}]")
            logger.error("Failed to look up custom role", e)
            replyTo ! UpdateUserStoreFailure(StoreErrors.map(e))
        }

      case Right(None) =>
        val finalIdentity = newIdentity.copy(customRoleId = None)
        saveUpdatedUser(store, finalIdentity, replyTo)
    }
  }

  private def saveUpdatedUser(
    store: SessionStore,
    identity: Identity,
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateUserResult]
  ): Unit = {
    // One save writes the display name, roles, priority and custom role together, so a failure
    // leaves all of them unchanged.
    store.saveIdentity(identity) match {
      case Success(_) =>
        logger.info("User updated: {} (priority={})", identity.publicKey, identity.priority)
        replyTo ! UpdateUserSuccess(UserViewFactory.create(identity))
      case Failure(e) =>
        logger.debug(s"Failed to update user [publicKey=${identity.publicKey}, error=${e.getMessage}]")
        logger.error("Failed to update user", e)
        replyTo ! UpdateUserStoreFailure(StoreErrors.map(e))
    }
  }

  // === Update User Password (Admin) ===

  private def handleUpdateUserPassword(
    store: SessionStore,
    config: SessionConfig,
    callerKey: String,
    targetKey: String,
    password: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateUserPasswordResult]
  ): Unit = {

    val caller = store.findIdentity(callerKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! UpdateUserPasswordFailure("Caller identity not found"); return
      case Failure(e) =>
        logger.error(s"Failed to load caller identity $callerKey: ${e.getMessage}", e)
        replyTo ! UpdateUserPasswordStoreFailure(StoreErrors.map(e))
        return
    }

    val current = store.findIdentity(targetKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! UpdateUserPasswordNotFound; return
      case Failure(e) =>
        logger.debug(s"Failed to load user [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to load user", e)
        replyTo ! UpdateUserPasswordStoreFailure(StoreErrors.map(e))
        return
    }

    // The Owner protection is checked before the password length, so a non-Owner caller gets the
    // denial even for a too-short password.
    if (current.roles.contains(Roles.Owner) && !caller.roles.contains(Roles.Owner)) {
      logger.warn("Rejected password reset of Owner {} by non-Owner caller {}", targetKey, callerKey)
      replyTo ! UpdateUserPasswordDenied(HeftyError.Forbidden.of("Cannot reset the password of an Owner account"))
      return
    }

    // Unlike ChangeOwnPassword, an admin reset does not require the current password.
    if (password.length < config.minPasswordLength) {
      replyTo ! UpdateUserPasswordFailure(s"Password must be at least ${config.minPasswordLength} characters")
      return
    }

    val hash = PasswordCodec.hash(password)
    store.setPasswordHash(targetKey, hash) match {
      case Success(_) =>
        logger.info("Password updated for user: {}", targetKey)
        replyTo ! UpdateUserPasswordSuccess
      case Failure(e) =>
        logger.debug(s"Failed to update password [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to update password", e)
        replyTo ! UpdateUserPasswordStoreFailure(StoreErrors.map(e))
    }
  }

  // === Update User Status (Admin) ===

  private def handleUpdateUserStatus(
    store: SessionStore,
    callerKey: String,
    targetKey: String,
    status: IdentityStatus,
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateUserStatusResult]
  ): Unit = {

    val caller = store.findIdentity(callerKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! UpdateUserStatusFailure("Caller identity not found"); return
      case Failure(e) =>
        logger.error(s"Failed to load caller identity $callerKey: ${e.getMessage}", e)
        replyTo ! UpdateUserStatusStoreFailure(StoreErrors.map(e))
        return
    }

    val current = store.findIdentity(targetKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! UpdateUserStatusNotFound; return
      case Failure(e) =>
        logger.debug(s"Failed to load user [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to load user", e)
        replyTo ! UpdateUserStatusStoreFailure(StoreErrors.map(e))
        return
    }

    // Callers may not suspend or revoke themselves. Setting their own status to Active, or to any
    // other status value, is not blocked here.
    if (caller.publicKey == targetKey &&
        (status == IdentityStatusValues.Suspended || status == IdentityStatusValues.Revoked)) {
      replyTo ! UpdateUserStatusDenied(HeftyError.Forbidden.of("Cannot suspend or revoke your own account"))
      return
    }

    // Only an Owner may change an Owner's status. A non-Owner receives a plain failure rather than
    // a Denied reply here.
    if (current.roles.contains(Roles.Owner)) {
      if (!caller.roles.contains(Roles.Owner)) {
        replyTo ! UpdateUserStatusFailure("Cannot modify status of Owner")
        return
      }
    }

    // Only the status field changes in the copy.
    val newIdentity = current.copy(status = status)

    store.saveIdentity(newIdentity) match {
      case Success(_) =>
        // Revocation also clears the custom role and deletes the user's data. Failures in those
        // cleanup steps are only logged, and the caller still gets success because the status
        // itself was saved.
        if (status == IdentityStatusValues.Revoked) {
          store.clearCustomRole(targetKey) match {
            case Failure(e) =>
              logger.warn("Failed to clear custom role for revoked user {}: {}", targetKey, e.getMessage)
            case Success(_) => ()
          }
          store.deleteUserData(targetKey) match {
            case Success(_) =>
              logger.info("User data cleaned up for revoked user: {}", targetKey)
            case Failure(e) =>
              logger.debug(s"Failed to clean up user data [publicKey=$targetKey, error=${e.getMessage}]")
              logger.warn("Failed to clean up user data for revoked user")
          }
        }
        logger.info("Status updated for {} to {}", targetKey, status)
        replyTo ! UpdateUserStatusSuccess
      case Failure(e) =>
        logger.debug(s"Failed to update status [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to update status", e)
        replyTo ! UpdateUserStatusStoreFailure(StoreErrors.map(e))
    }
  }

  // === Delete User (Admin) ===

  private def handleDeleteUser(
    store: SessionStore,
    callerKey: String,
    targetKey: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[DeleteUserResult]
  ): Unit = {

    val caller = store.findIdentity(callerKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! DeleteUserFailure("Caller identity not found"); return
      case Failure(e) =>
        logger.error(s"Failed to load caller identity $callerKey: ${e.getMessage}", e)
        replyTo ! DeleteUserStoreFailure(StoreErrors.map(e))
        return
    }

    // The self-deletion check needs only the caller, so it runs before the target lookup. Deleting
    // yourself is denied even when the target key does not exist.
    if (caller.publicKey == targetKey) {
      replyTo ! DeleteUserDenied(HeftyError.Forbidden.of("Cannot delete your own account"))
      return
    }

    val current = store.findIdentity(targetKey) match {
      case Success(Some(id)) => id
      case Success(None) =>
        replyTo ! DeleteUserNotFound; return
      case Failure(e) =>
        logger.debug(s"Failed to load user [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to load user", e)
        replyTo ! DeleteUserStoreFailure(StoreErrors.map(e))
        return
    }

    // No caller can delete an Owner, not even another Owner.
    if (current.roles.contains(Roles.Owner)) {
      replyTo ! DeleteUserFailure("Cannot delete Owner account")
      return
    }

    // User data is deleted before the identity. If the identity delete then fails, the data is
    // already gone and the caller gets StoreFailure.
    store.deleteUserData(targetKey) match {
      case Success(_) =>
        store.deleteIdentity(targetKey) match {
          case Success(_) =>
            logger.info("User deleted: {}", targetKey)
            replyTo ! DeleteUserSuccess
          case Failure(e) =>
            logger.debug(s"Failed to delete identity [publicKey=$targetKey, error=${e.getMessage}]")
            logger.error("Failed to delete identity", e)
            replyTo ! DeleteUserStoreFailure(StoreErrors.map(e))
        }
      case Failure(e) =>
        logger.debug(s"Failed to delete user data [publicKey=$targetKey, error=${e.getMessage}]")
        logger.error("Failed to delete user data", e)
        replyTo ! DeleteUserStoreFailure(StoreErrors.map(e))
    }
  }

  // === Initial Setup ===

  private def handleInitialSetup(
    store: SessionStore,
    config: SessionConfig,
    request: InitialSetupRequest,
    replyTo: org.apache.pekko.actor.typed.ActorRef[InitialSetupResult]
  ): Unit = {

    val usernamePattern = "^[a-zA-Z0-9_-]+$".r
    val username = request.username.trim

    // Setup is allowed only while the store holds no identities. A count failure gives a generic
    // message rather than the store's own error text.
    store.countIdentities() match {
      case Failure(e) =>
        logger.warn("Initial setup failed — could not count identities: {}", e.getMessage)
        replyTo ! InitialSetupFailure("Internal error during setup")
        return
      case Success(count) if count > 0 =>
        replyTo ! InitialSetupFailure("Setup already completed — identities exist")
        return
      case Success(_) =>
    }

    // Example: "ab" is rejected for length. "abc" then goes on to the pattern check, and "a.b"
    // fails there.
    if (username.isEmpty || username.length < 3) {
      replyTo ! InitialSetupFailure("Username must be at least 3 characters")
      return
    }

    if (!usernamePattern.matches(username)) {
      replyTo ! InitialSetupFailure("Username must contain only letters, digits, hyphens, and underscores")
      return
    }

    if (request.password.length < config.minPasswordLength) {
      replyTo ! InitialSetupFailure(s"Password must be at least ${config.minPasswordLength} characters")
      return
    }

    // The identity uses the fixed single-user key and gets Owner+Admin. The trimmed username is
    // stored.
    val hash = PasswordCodec.hash(request.password)
    val identity = UserFactory.create(
      publicKey = SingleUserPublicKey,
      username = Some(username),
      passwordHash = Some(hash),
      displayName = request.displayName,
      roles = Set(Roles.Owner, Roles.Admin),
      status = IdentityStatusValues.Active,
      createdAt = Instant.now()
    )

    // The identity is saved before the session. If the session save fails, the identity remains,
    // and a second setup is refused because the count is no longer zero.
    val result = for {
      _ <- store.saveIdentity(identity)
      token = Ids.generateToken()
      tokenHash = Ids.hashToken(token)
      now = Instant.now()
      session = SessionFactory.create(
        id = Ids.newId(),
        publicKey = identity.publicKey,
        status = SessionStatusValues.Active,
        tokenHash = tokenHash,
        createdAt = now,
        expiresAt = now.plusSeconds(config.accessTokenSeconds),
        lastActivityAt = now
      )
      _ <- store.saveSession(session)
      disabled = resolveDisabledFeatures(store, identity)
    } yield TokenIssuer.issue(token, config.accessTokenSeconds, ClaimsBuilder.build(identity, disabled))

    result match {
      case Success(authResult) =>
        logger.info("Initial setup completed: user {} created as Owner+Admin", username)
        replyTo ! InitialSetupSuccess(authResult)
      case Failure(e) =>
        logger.warn("Initial setup failed: {}", e.getMessage)
        replyTo ! InitialSetupFailure(e.getMessage)
    }
  }

  // === Change Own Password ===

  private def handleChangeOwnPassword(
    store: SessionStore,
    config: SessionConfig,
    identityKey: String,
    currentPassword: String,
    newPassword: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[ChangeOwnPasswordResult]
  ): Unit = {

    val result = for {
      // A missing identity and a store error are both turned into Failure, so the reply carries
      // either the fixed message or the store's own message.
      identity <- store.findIdentity(identityKey) match {
        case Success(Some(i)) => Success(i)
        case Success(None) => Failure(new Exception("Identity not found"))
        case Failure(e) => Failure(e)
      }
      storedHash <- store.loadPasswordHash(identity.publicKey) match {
        case Success(Some(h)) => Success(h)
        case Success(None) => Failure(new Exception("No password set for this account"))
        case Failure(e) => Failure(e)
      }
      // The current password is checked before the new one's length. Example: a wrong current
      // password plus a new password that is too short reports "Current password is incorrect".
      _ <- if (PasswordCodec.verify(currentPassword, storedHash)) Success(())
        else Failure(new Exception("Current password is incorrect"))
      // The new password is measured untrimmed, with the same minimum that the admin paths use.
      _ <- if (newPassword.length < config.minPasswordLength)
          Failure(new Exception(s"Password must be at least ${config.minPasswordLength} characters"))
        else Success(())
      // The hash is computed only after both checks pass. Then the stored hash is replaced in one
      // call.
      newHash = PasswordCodec.hash(newPassword)
      _ <- store.setPasswordHash(identity.publicKey, newHash)
    } yield ()

    result match {
      case Success(_) =>
        logger.info("Password changed for user: {}", identityKey)
        replyTo ! ChangeOwnPasswordSuccess
      case Failure(e) =>
        replyTo ! ChangeOwnPasswordFailure(e.getMessage)
    }
  }

  // === Custom Role Handlers ===

  private def validateCustomRoleConfig(config: CustomRoleConfig): Either[String, CustomRoleConfig] =
    // Validation is an Either chain, so the first Left message is the one reported.
    for {
      _ <- CustomRoleValidator.validateDisabledFeatures(config.disabledFeatures)
      riskLevel <- CustomRoleValidator.validateRiskLevel(config.maxRiskLevel)
      accessMode <- CustomRoleValidator.validateAccessMode(config.accessMode)
      // Both the risk level and the access mode in the result are replaced with the values their
      // validators returned. All other config fields pass through unchanged.
      _ <- CustomRoleValidator.validateAll(config)
    } yield config.copy(maxRiskLevel = riskLevel, accessMode = accessMode)

  private def handleCreateCustomRole(
    store: SessionStore,
    key: String,
    name: String,
    description: String,
    roleConfig: CustomRoleConfig,
    replyTo: org.apache.pekko.actor.typed.ActorRef[CreateCustomRoleResult]
  ): Unit = {
    (for {
      // The name and the config are both validated before any store access. The description is
      // stored as given.
      validName <- CustomRoleValidator.validateName(name)
      validConfig <- validateCustomRoleConfig(roleConfig)
    } yield (validName, validConfig)) match {
      case Left(msg) =>
        replyTo ! CreateCustomRoleFailure(msg)
      case Right((validName, validConfig)) =>
        // The duplicate check uses the name the validator returned rather than the raw input.
        store.findCustomRoleByName(validName) match {
          case Success(Some(_)) =>
            logger.info(s"Rejected custom role creation with duplicate name '$validName'")
            replyTo ! CreateCustomRoleConflict(s"A custom role named '$validName' already exists")
          case Success(None) =>
            // Each new role gets a freshly generated id, and the id is never taken from the
            // request.
            val role = CustomRoleFactory.create(Ids.newId(), validName, description, validConfig)
            store.saveCustomRole(role) match {
              case Success(_) =>
                logger.info(s"Custom role created: $validName")
                replyTo ! CreateCustomRoleSuccess(role)
              case Failure(e) =>
                logger.error(s"Failed to create custom role $validName: ${e.getMessage}", e)
                replyTo ! CreateCustomRoleStoreFailure(StoreErrors.map(e))
            }
          case Failure(e) =>
            logger.error(s"Failed to check custom role name '$validName': ${e.getMessage}", e)
            replyTo ! CreateCustomRoleStoreFailure(StoreErrors.map(e))
        }
    }
  }

  private def handleListCustomRoles(
    store: SessionStore,
    key: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[ListCustomRolesResult]
  ): Unit =
    store.listCustomRoles() match {
      case Success(roles) =>
        replyTo ! ListCustomRolesSuccess(roles)
      case Failure(e) =>
        logger.error(s"Failed to list custom roles: ${e.getMessage}", e)
        replyTo ! ListCustomRolesStoreFailure(StoreErrors.map(e))
    }

  private def handleGetCustomRole(
    store: SessionStore,
    key: String,
    roleId: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[GetCustomRoleResult]
  ): Unit =
    store.findCustomRole(roleId) match {
      case Success(Some(role)) =>
        replyTo ! GetCustomRoleSuccess(role)
      case Success(None) =>
        replyTo ! GetCustomRoleNotFound
      case Failure(e) =>
        logger.error(s"Failed to load custom role $roleId: ${e.getMessage}", e)
        replyTo ! GetCustomRoleStoreFailure(StoreErrors.map(e))
    }

  private def handleUpdateCustomRole(
    store: SessionStore,
    key: String,
    roleId: String,
    name: Option[String],
    description: Option[String],
    update: CustomRoleUpdate,
    replyTo: org.apache.pekko.actor.typed.ActorRef[UpdateCustomRoleResult]
  ): Unit =
    // An absent name keeps the existing name without validating it. A given name is validated even
    // when it equals the current one.
    store.findCustomRole(roleId) match {
      case Success(None) =>
        replyTo ! UpdateCustomRoleNotFound
      case Success(Some(existing)) =>
        val mergedNameEither: Either[String, String] = name match {
          case Some(n) =>
            CustomRoleValidator.validateName(n)
          case None => Right(existing.name)
        }

        mergedNameEither match {
          case Left(msg) =>
            replyTo ! UpdateCustomRoleFailure(msg)
          case Right(newName) =>
            val mergedConfigEither: Either[String, Option[CustomRoleConfig]] =
              // When the merger yields None, the existing config is kept and is not validated
              // again. A merged config is fully validated before use.
              CustomRoleConfigMerger.merge(update, existing.config) match {
                case Some(newConfig) =>
                  validateCustomRoleConfig(newConfig).map(Some(_))
                case None =>
                  Right(None)
              }

            mergedConfigEither match {
              case Left(msg) =>
                replyTo ! UpdateCustomRoleFailure(msg)
              case Right(newConfig) =>
                // Keeping the current name (in any case) needs no duplicate check.
                val nameCheck = if (newName.equalsIgnoreCase(existing.name)) Success(None)
                  else store.findCustomRoleByName(newName)
                // Duplicate check during an update. Example: renaming "Support" to "support" skips
                // the lookup. Renaming it to "Sales" while another role holds that name gives
                // Conflict.
                nameCheck match {
                  // A match that is the role itself falls through to the next case and is saved.
                  case Success(Some(dup)) if dup.id != roleId =>
                    logger.info(s"Rejected custom role rename to duplicate name '$newName'")
                    replyTo ! UpdateCustomRoleConflict(s"A custom role named '$newName' already exists")
                  case Success(_) =>
                    // Each field keeps its stored value unless the request supplied a new one.
                    val updated = existing.copy(
                      name = newName,
                      description = description.getOrElse(existing.description),
                      config = newConfig.getOrElse(existing.config))
                    store.saveCustomRole(updated) match {
                      case Success(_) =>
                        logger.info(s"Custom role updated: ${updated.id}")
                        replyTo ! UpdateCustomRoleSuccess(updated)
                      case Failure(e) =>
                        logger.debug(s"Failed to update custom role [roleId=${updated.id}, error=${e.getMessage}]")
                        logger.error("Failed to update custom role", e)
                        replyTo ! UpdateCustomRoleStoreFailure(StoreErrors.map(e))
                    }
                  case Failure(e) =>
                    logger.debug(s"Failed to check custom role name [name=$newName, error=${e.getMessage}]")
                    logger.error("Failed to check custom role name", e)
                    replyTo ! UpdateCustomRoleStoreFailure(StoreErrors.map(e))
                }
            }
        }
      case Failure(e) =>
        logger.debug(s"Failed to load custom role [roleId=$roleId, error=${e.getMessage}]")
        logger.error("Failed to load custom role", e)
        replyTo ! UpdateCustomRoleStoreFailure(StoreErrors.map(e))
    }

  private def handleDeleteCustomRole(
    store: SessionStore,
    key: String,
    roleId: String,
    replyTo: org.apache.pekko.actor.typed.ActorRef[DeleteCustomRoleResult]
  ): Unit =
    store.findCustomRole(roleId) match {
      case Success(None) =>
        replyTo ! DeleteCustomRoleNotFound
      case Success(Some(_)) =>
        // A role still assigned to users cannot be deleted. Example: 2 assigned users gives "2
        // user(s) are currently assigned to it".
        store.countUsersWithCustomRole(roleId) match {
          // A count failure aborts the delete rather than proceeding.
          case Success(n) if n > 0 =>
            replyTo ! DeleteCustomRoleFailure(
              s"Cannot delete custom role: $n user(s) are currently assigned to it")
          case Success(_) =>
            store.deleteCustomRole(roleId) match {
              case Success(_) =>
                logger.info(s"Custom role deleted: $roleId")
                replyTo ! DeleteCustomRoleSuccess
              case Failure(e) =>
                logger.debug(s"Failed to delete custom role [roleId=$roleId, error=${e.getMessage}]")
                logger.error("Failed to delete custom role", e)
                replyTo ! DeleteCustomRoleStoreFailure(StoreErrors.map(e))
            }
          case Failure(e) =>
            logger.debug(s"Failed to count users with custom role [roleId=$roleId, error=${e.getMessage}]")
            logger.error("Failed to count users with custom role", e)
            replyTo ! DeleteCustomRoleStoreFailure(StoreErrors.map(e))
        }
      case Failure(e) =>
        logger.debug(s"Failed to load custom role [roleId=$roleId, error=${e.getMessage}]")
        logger.error("Failed to load custom role", e)
        replyTo ! DeleteCustomRoleStoreFailure(StoreErrors.map(e))
    }

  // --- helpers ---

  private def resolveDisabledFeatures(store: SessionStore, identity: Identity): Set[String] =
    // Feeds the disabled-feature set into the token claims at every login path shown.
    identity.customRoleId match {
      case None => Set.empty
      case Some(roleId) =>
        store.findCustomRole(roleId) match {
          // A missing custom role and a lookup failure both give an empty set, so such an identity
          // logs in with no features disabled.
          case Success(Some(role)) => role.config.disabledFeatures
          case _ => Set.empty
        }
    }

  // === Protocol ===

  /** Common supertype of every reply the manager sends. */
  trait Response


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

  /**
   * The challenge is saved before ChallengeResponse is sent. A failed save replies
   * ChallengeFailure with the store's message.
   */
  case class CreateChallenge(replyTo: ActorRef[CreateChallengeResult]) extends Command
  case class ChallengeResponse(
      challenge: Challenge
  ) extends CreateChallengeResult

  case class ChallengeFailure(error: String) extends CreateChallengeResult

  case class Authenticate(request: AuthenticateRequest, replyTo: ActorRef[AuthenticateResult]) extends Command
  /**
   * Sent by public-key login and by auto-login, since both reply on AuthenticateResult.
   */
  case class AuthenticateSuccess(response: AuthResult) extends AuthenticateResult

  case class AuthenticateFailure(error: String) extends AuthenticateResult
  /**
   * Policy rejections carry a HeftyError, while other authentication failures carry only a
   * message.
   */
  case class AuthenticatePolicyFailure(error: HeftyError) extends AuthenticateResult

  case class ValidateSession(token: String, replyTo: ActorRef[ValidateResult]) extends Command
  /**
   * Carries the session with its extended expiry, together with the identity loaded during
   * validation.
   */
  case class SessionValid(session: Session, identity: Identity) extends ValidateResult

  /**
   * An invalid token gets no reason back.
   */
  case object SessionInvalid extends ValidateResult

  case class Logout(token: String, replyTo: ActorRef[LogoutResult]) extends Command
  case object LogoutSuccess extends LogoutResult

  case class LogoutFailure(error: String) extends LogoutResult

  case class Refresh(token: String, replyTo: ActorRef[RefreshResult]) extends Command
  /**
   * Carries the rotated token and its remaining lifetime in seconds, which the absolute window can
   * shorten.
   */
  case class RefreshSuccess(response: RefreshResponse) extends RefreshResult

  case class RefreshFailure(error: String) extends RefreshResult

  case class ListSessions(
      token: String,
      request: ListSessionsQuery,
      replyTo: ActorRef[ListSessionsResult]
  ) extends Command

  /**
   * Holds the requested page of sessions and the total count under the same status filter.
   */
  case class ListSessionsSuccess(response: ListSessionsResponse) extends ListSessionsResult

  case class ListSessionsFailure(error: String) extends ListSessionsResult



  /**
   * All result traits extend Response, giving every reply one common supertype.
   */
  sealed trait AuthModeResult extends Response
  sealed trait GetDisplayNameResult extends Response
  sealed trait GetInstructionsResult extends Response
  sealed trait RevokeResult extends Response
  sealed trait SetInstructionsResult extends Response
  sealed trait UpdateProfileResult extends Response

  case class RevokeSession(
      token: String,
      request: RevokeCommand,
      replyTo: ActorRef[RevokeResult]
  ) extends Command

  /**
   * Success has no payload, so one shared object serves; failures carry error text.
   */
  case object RevokeSuccess extends RevokeResult
  case class RevokeFailure(error: String) extends RevokeResult

  case class GetAuthMode(replyTo: ActorRef[AuthModeResult]) extends Command
  /**
   * needsSetup can be true only in multi-user mode. minPasswordLength is sent so a client can
   * check the length before submitting.
   */
  case class AuthModeResponse(
      mode: String,
      authTypes: List[String],
      needsSetup: Boolean,
      minPasswordLength: Int
  ) extends AuthModeResult

  /**
   * Shares AuthenticateResult with Authenticate. In multi-user mode it is refused with
   * AuthenticateFailure rather than the policy variant.
   */
  case class AutoLogin(replyTo: ActorRef[AuthenticateResult]) extends Command

  case class UpdateProfile(
      publicKey: String,
      displayName: Option[String],
      replyTo: ActorRef[UpdateProfileResult]
  ) extends Command
  /**
   * Carries the profile built from the saved identity, without any disabled features.
   */
  case class UpdateProfileSuccess(identity: ProfileUpdate) extends UpdateProfileResult
  case class UpdateProfileFailure(error: String) extends UpdateProfileResult

  case class GetInstructions(
      publicKey: String,
      replyTo: ActorRef[GetInstructionsResult]
  ) extends Command
  /**
   * None means no instructions are stored, and it also means the cache has no entry for the key.
   */
  case class GetInstructionsSuccess(instructions: Option[String]) extends GetInstructionsResult
  case class GetInstructionsFailure(error: String) extends GetInstructionsResult

  case class SetInstructions(
      publicKey: String,
      instructions: String,
      replyTo: ActorRef[SetInstructionsResult]
  ) extends Command
  /**
   * Also sent when blank text has deleted the stored instructions.
   */
  case object SetInstructionsSuccess extends SetInstructionsResult
  case class SetInstructionsFailure(error: String) extends SetInstructionsResult

  /**
   * Replies on the same GetInstructionsResult as GetInstructions, so one match on Success and
   * Failure handles both.
   */
  case class GetCachedInstructions(
      publicKey: String,
      replyTo: ActorRef[GetInstructionsResult]
  ) extends Command

  /**
   * Always answered with GetDisplayNameSuccess; the handler never sends a failure for this
   * command.
   */
  case class GetDisplayName(
      publicKey: String,
      replyTo: ActorRef[GetDisplayNameResult]
  ) extends Command




  /**
   * Each reply family is sealed as well, so a replyTo actor matches only the outcomes of its own
   * request.
   */
  sealed trait GetUserUsageStatsResult extends Response
  sealed trait SetAgentProfileResult extends Response
  sealed trait GetAgentProfileResult extends Response
  sealed trait GetAgentNameResult extends Response
  sealed trait GetUserRolesResult extends Response
  sealed trait ResolveByAccountResult extends Response

  /**
   * An absent display name also arrives as a success holding None.
   */
  case class GetDisplayNameSuccess(displayName: Option[String]) extends GetDisplayNameResult

  /**
   * Adds [[UsageStats]] for a given user and, optionally,
   * counts it as a completed user activity.
   */
  case class AddUserUsageStats(publicKey: String, activityStats: UsageStats, countsAsActivityCompletion: Boolean = false)
    extends Command

  /**
   * Returns user stats via [[GetUserUsageStatsResult]]
   */
  case class GetUserUsageStats(publicKey: String, replyTo: ActorRef[GetUserUsageStatsResult]) extends Command
  /**
   * activityCount is the second element of the tuple returned by the store's usage lookup.
   */
  case class GetUserUsageStatsSuccess(stats: UsageStats, activityCount: Int) extends GetUserUsageStatsResult
  case class GetUserUsageStatsFailure(error: String) extends GetUserUsageStatsResult

  // Agent Profile

  /**
   * Returns [[GetAgentProfileSuccess]] containing profile data:
   * a string key-value map representing the agent's profile data.
   *
   * @param replyTo will receive a [[GetAgentProfileResult]] with the profile data
   */
  case class GetAgentProfile(replyTo: ActorRef[GetAgentProfileResult]) extends Command
  /**
   * The same key-value map that is written to the profile snapshot when a snapshot path is set.
   */
  case class GetAgentProfileSuccess(profile: Map[String, String]) extends GetAgentProfileResult
  case class GetAgentProfileFailure(error: String) extends GetAgentProfileResult

  /**
   * Sets one key of the agent's profile to the given value.
   */
  case class SetAgentProfileValue(key: String, value: String, replyTo: ActorRef[SetAgentProfileResult]) extends Command
  /**
   * Carries no data, so the updated profile has to be fetched again with GetAgentProfile.
   */
  case object SetAgentProfileSuccess extends SetAgentProfileResult
  case class SetAgentProfileFailure(error: String) extends SetAgentProfileResult
  /**
   * Answered from the in-memory name with no store access.
   */
  case class GetAgentName(replyTo: ActorRef[GetAgentNameResult]) extends Command

  /**
   * An absent name is still a success reply, distinct from a failure.
   */
  case class GetAgentNameSuccess(name: Option[String]) extends GetAgentNameResult

  case class GetUserRoles(publicKey: String, replyTo: ActorRef[GetUserRolesResult]) extends Command
  /**
   * customRoleConfig and priority default to None and 1, so a reply built from roles alone reports
   * priority 1.
   */
  case class GetUserRolesSuccess(roles: Set[Role], customRoleConfig: Option[CustomRoleConfig] = None, priority: Int = 1)
    extends GetUserRolesResult
  
  /**
   * accountType is passed to the store as the provider, and accountHandle as the account to look
   * up.
   */
  case class ResolveByAccount(accountType: String, accountHandle: String, replyTo: ActorRef[ResolveByAccountResult]) extends Command




  sealed trait DeleteUserSettingResult extends Response

  sealed trait GetUserSettingsResult extends Response

  sealed trait SetUserSettingResult extends Response


  /**
   * Carries the identity key that the account resolves to.
   */
  case class ResolveByAccountSuccess(publicKey: String) extends ResolveByAccountResult

  /**
   * Kept apart from the failure case so callers can tell an account with no match from an error
   * during lookup.
   */
  case object ResolveByAccountNotFound extends ResolveByAccountResult

  case class ResolveByAccountFailure(error: String) extends ResolveByAccountResult

  /**
   * Each request's replyTo is typed by its own result trait, so the handler can only answer with
   * that request's success or failure messages.
   */
  case class GetUserSettings(publicKey: String, replyTo: ActorRef[GetUserSettingsResult]) extends Command

  /**
   * The full settings map for one identity. The same map is written to the profile snapshot after
   * each change.
   */
  case class GetUserSettingsSuccess(settings: Map[String, String]) extends GetUserSettingsResult

  case class GetUserSettingsFailure(error: String) extends GetUserSettingsResult

  /**
   * A value that trims to empty deletes the setting, so this command can remove a setting as well
   * as set one.
   */
  case class SetUserSetting(publicKey: String, key: String, value: String, replyTo: ActorRef[SetUserSettingResult])
    extends Command

  case object SetUserSettingSuccess extends SetUserSettingResult

  case class SetUserSettingFailure(error: String) extends SetUserSettingResult

  case class DeleteUserSetting(publicKey: String, key: String, replyTo: ActorRef[DeleteUserSettingResult])
    extends Command

  case object DeleteUserSettingSuccess extends DeleteUserSettingResult

  case class DeleteUserSettingFailure(error: String) extends DeleteUserSettingResult

  sealed trait CheckAccountHandleResult extends Response

  /**
   * excludePublicKey is forwarded to the store unchanged.
   */
  case class CheckAccountHandle(accountType: String, handle: String, excludePublicKey: String, replyTo: ActorRef[CheckAccountHandleResult])
    extends Command

  case object AccountHandleAvailable extends CheckAccountHandleResult

  case object AccountHandleTaken extends CheckAccountHandleResult

  case class AccountHandleCheckFailure(error: String) extends CheckAccountHandleResult

  sealed trait AuthenticatePasswordResult extends Response

  /**
   * Rate-limited per normalized username through the actor's LoginLimiter.
   */
  case class AuthenticatePassword(username: String, password: String, replyTo: ActorRef[AuthenticatePasswordResult])
    extends Command

  case class AuthenticatePasswordSuccess(response: AuthResult) extends AuthenticatePasswordResult

  case class AuthenticatePasswordFailure(error: String) extends AuthenticatePasswordResult




  // Commands — User Management group

  case class CreateUser(
      callerPublicKey: String,
      username: String,
      displayName: Option[String],
      password: String,
      roles: Set[Role],
      replyTo: ActorRef[CreateUserResult],
      priority: Option[Int] = None
  ) extends Command

  /**
   * A limit of None becomes 50 rows in the handler, and the offset defaults to the first row.
   */
  case class ListUsers(
      callerPublicKey: String,
      replyTo: ActorRef[ListUsersResult],
      limit: Option[Int] = None,
      offset: Int = 0
  ) extends Command

  case class GetUser(
      callerPublicKey: String,
      publicKey: String,
      replyTo: ActorRef[GetUserResult]
  ) extends Command

  // Outer None leaves a field unchanged; Some(None) clears an optional field
  case class UpdateUser(
      callerPublicKey: String,
      publicKey: String,
      displayName: Option[Option[String]],
      roles: Option[Set[Role]],
      customRoleId: Option[Option[String]],
      replyTo: ActorRef[UpdateUserResult],
      priority: Option[Int] = None
  ) extends Command

  // Responses

  sealed trait CreateUserResult        extends Response

  sealed trait GetUserResult           extends Response

  sealed trait ListUsersResult         extends Response

  /**
   * Each command's replyTo is typed to its own sealed result trait, so a handler cannot reply with
   * another command's result, and matches on replies are checked for exhaustiveness.
   */
  sealed trait UpdateUserResult        extends Response

  // Create User responses

  case class CreateUserSuccess(user: UserRecord)              extends CreateUserResult

  /**
   * Carries a plain message, unlike the Denied and StoreFailure variants, which carry a
   * HeftyError.
   */
  case class CreateUserFailure(error: String)                 extends CreateUserResult

  /**
   * Sent for an out-of-range priority and for a non-Owner asking for a priority above their own.
   */
  case class CreateUserDenied(error: HeftyError)    extends CreateUserResult

  /**
   * Sent when loading the caller, checking the username or saving the identity fails in the store.
   */
  case class CreateUserStoreFailure(error: HeftyError) extends CreateUserResult

  // Get User responses

  case class GetUserSuccess(user: UserRecord)                 extends GetUserResult

  /**
   * A case object because it has no payload, so match on it directly.
   */
  case object GetUserNotFound                                 extends GetUserResult

  case class GetUserStoreFailure(error: HeftyError)    extends GetUserResult

  // List Users responses

  case class ListUsersSuccess(response: UserListResponse)             extends ListUsersResult

  /**
   * Any failure in listing or counting identities ends here, with the error mapped by StoreErrors.
   */
  case class ListUsersStoreFailure(error: HeftyError) extends ListUsersResult

  // Update User responses

  case class UpdateUserSuccess(user: UserRecord)              extends UpdateUserResult

  case class UpdateUserFailure(error: String)                 extends UpdateUserResult

  /**
   * Sent when the target key has no identity. A missing caller gives UpdateUserFailure instead.
   */
  case object UpdateUserNotFound                              extends UpdateUserResult

  case class UpdateUserStoreFailure(error: HeftyError) extends UpdateUserResult



  case class UpdateUserDenied(error: HeftyError) extends UpdateUserResult

  /**
   * The replyTo type limits the answer to the UpdateUserPasswordResult cases below; the status and
   * delete commands follow the same pattern.
   */
  case class UpdateUserPassword(callerPublicKey: String, publicKey: String, newPassword: String, replyTo: ActorRef[UpdateUserPasswordResult]) extends Command
  sealed trait UpdateUserPasswordResult extends Response
  case object UpdateUserPasswordSuccess extends UpdateUserPasswordResult
  /**
   * Failure carries a plain String, whereas Denied and StoreFailure carry a HeftyError.
   */
  case class UpdateUserPasswordFailure(error: String) extends UpdateUserPasswordResult
  case class UpdateUserPasswordDenied(error: HeftyError) extends UpdateUserPasswordResult
  /**
   * A case object with no payload, so one shared instance serves every such reply.
   */
  case object UpdateUserPasswordNotFound extends UpdateUserPasswordResult
  case class UpdateUserPasswordStoreFailure(error: HeftyError) extends UpdateUserPasswordResult

  /**
   * Setting Revoked also clears the custom role and deletes the user's data.
   */
  case class UpdateUserStatus(callerPublicKey: String, publicKey: String, status: IdentityStatus, replyTo: ActorRef[UpdateUserStatusResult]) extends Command
  sealed trait UpdateUserStatusResult extends Response
  case object UpdateUserStatusSuccess extends UpdateUserStatusResult
  /**
   * Covers a missing caller and a non-Owner changing an Owner's status. Self-suspension gets
   * Denied instead.
   */
  case class UpdateUserStatusFailure(error: String) extends UpdateUserStatusResult
  case class UpdateUserStatusDenied(error: HeftyError) extends UpdateUserStatusResult
  case object UpdateUserStatusNotFound extends UpdateUserStatusResult
  case class UpdateUserStatusStoreFailure(error: HeftyError) extends UpdateUserStatusResult

  /**
   * An Owner target can never be deleted, and neither can the caller's own account.
   */
  case class DeleteUser(callerPublicKey: String, publicKey: String, replyTo: ActorRef[DeleteUserResult]) extends Command
  sealed trait DeleteUserResult extends Response
  case object DeleteUserSuccess extends DeleteUserResult
  /**
   * Sent for a missing caller and for an Owner target.
   */
  case class DeleteUserFailure(error: String) extends DeleteUserResult
  case class DeleteUserDenied(error: HeftyError) extends DeleteUserResult
  case object DeleteUserNotFound extends DeleteUserResult
  case class DeleteUserStoreFailure(error: HeftyError) extends DeleteUserResult



  // Custom roles

  case class CreateCustomRole(
    callerPublicKey: String,
    name: String,
    description: String,
    config: CustomRoleConfig,
    replyTo: ActorRef[CreateCustomRoleResult]
  ) extends Command

  sealed trait CreateCustomRoleResult extends Response

  /**
   * Carries the stored role with its generated id.
   */
  case class CreateCustomRoleSuccess(customRole: CustomRole) extends CreateCustomRoleResult

  case class CreateCustomRoleFailure(error: String) extends CreateCustomRoleResult

  /**
   * Kept apart from CreateCustomRoleFailure so a caller can tell the two apart by type, not by
   * message text.
   */
  case class CreateCustomRoleConflict(error: String) extends CreateCustomRoleResult

  /**
   * Carries a HeftyError rather than a String.
   */
  case class CreateCustomRoleStoreFailure(error: HeftyError) extends CreateCustomRoleResult

  case class ListCustomRoles(
    callerPublicKey: String,
    replyTo: ActorRef[ListCustomRolesResult]
  ) extends Command

  sealed trait ListCustomRolesResult extends Response

  /**
   * The list is returned as the store gives it, with no filtering here.
   */
  case class ListCustomRolesSuccess(roles: List[CustomRole]) extends ListCustomRolesResult

  case class ListCustomRolesStoreFailure(error: HeftyError) extends ListCustomRolesResult

  case class GetCustomRole(
    callerPublicKey: String,
    id: String,
    replyTo: ActorRef[GetCustomRoleResult]
  ) extends Command

  sealed trait GetCustomRoleResult extends Response

  case class GetCustomRoleSuccess(customRole: CustomRole) extends GetCustomRoleResult

  /**
   * Sent when no role has the requested id.
   */
  case object GetCustomRoleNotFound extends GetCustomRoleResult

  case class GetCustomRoleStoreFailure(error: HeftyError) extends GetCustomRoleResult

  case class UpdateCustomRole(
    callerPublicKey: String,
    id: String,
    name: Option[String],
    description: Option[String],
    config: CustomRoleUpdate,
    replyTo: ActorRef[UpdateCustomRoleResult]
  ) extends Command

  sealed trait UpdateCustomRoleResult extends Response

  case class UpdateCustomRoleSuccess(customRole: CustomRole) extends UpdateCustomRoleResult

  /**
   * Carries a validation message for the name or the merged config.
   */
  case class UpdateCustomRoleFailure(error: String) extends UpdateCustomRoleResult

  case object UpdateCustomRoleNotFound extends UpdateCustomRoleResult

  /**
   * Sent when the new name belongs to a different role.
   */
  case class UpdateCustomRoleConflict(error: String) extends UpdateCustomRoleResult

  case class UpdateCustomRoleStoreFailure(error: HeftyError) extends UpdateCustomRoleResult

  case class DeleteCustomRole(
    callerPublicKey: String,
    id: String,
    replyTo: ActorRef[DeleteCustomRoleResult]
  ) extends Command

  sealed trait DeleteCustomRoleResult extends Response
  case object DeleteCustomRoleSuccess extends DeleteCustomRoleResult
  /**
   * Sent while any user is still assigned to the role.
   */
  case class DeleteCustomRoleFailure(error: String) extends DeleteCustomRoleResult
  case object DeleteCustomRoleNotFound extends DeleteCustomRoleResult
  case class DeleteCustomRoleStoreFailure(error: HeftyError) extends DeleteCustomRoleResult

  // Initial setup (multi-user mode): the first Owner

  case class InitialSetup(request: InitialSetupRequest, replyTo: ActorRef[InitialSetupResult]) extends Command
  sealed trait InitialSetupResult extends Response
  /**
   * Carries a login result, so a successful setup also opens a session for the new Owner.
   */
  case class InitialSetupSuccess(response: AuthResult) extends InitialSetupResult
  case class InitialSetupFailure(error: String) extends InitialSetupResult

  /**
   * Requires the current password. Unlike an admin reset, it takes no caller key separate from the
   * target.
   */
  case class ChangeOwnPassword(
    publicKey: String,
    currentPassword: String,
    newPassword: String,
    replyTo: ActorRef[ChangeOwnPasswordResult]
  ) extends Command
  sealed trait ChangeOwnPasswordResult extends Response
  case object ChangeOwnPasswordSuccess extends ChangeOwnPasswordResult
  case class ChangeOwnPasswordFailure(error: String) extends ChangeOwnPasswordResult

  // Periodic removal of expired challenges and sessions
  private case object CleanupTimerKey
  /**
   * Private, so only the actor's own timer can send it. It extends Command so that it is part of
   * the exhaustive match in running.
   */
  private case object CleanupTick extends Command

}
