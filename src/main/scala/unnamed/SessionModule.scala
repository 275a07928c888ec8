package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

import java.time.Duration

/**
 * Sign-in and users: the SQLite SessionStore over the shared pool and the SessionManager actor,
 * which also removes expired challenges and sessions every five minutes. Snapshots of the agent's
 * profile and of user profiles go to `profile/` in the data dir.
 */
trait SessionModule:
  this: BootstrapContext =>

  lazy val sessionConfig: SessionConfig = SessionConfig.from(cfg.session)

  /** Expired sessions are kept as long as they may still be refreshed. */
  lazy val sessionStore: SessionStore =
    new SessionStore(pool, Duration.ofMinutes(sessionConfig.idleTimeoutMinutes.toLong))

  lazy val sessionManager: ActorRef[SessionManager.Command] =
    system.systemActorOf(
      SessionManager(sessionStore, sessionConfig, Some(dataDir.resolve("profile")), None),
      "session-manager",
    )
