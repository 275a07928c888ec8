/*
 * An actor switches between an idle behavior, which starts a fetch on Sync, and a fetching
 * behavior, which waits for the fetch's outcome to come back as Fetched. The next Sync is timed
 * only after an outcome is recorded or a sync is skipped, so at most one request is in flight. The
 * interval therefore counts from the end of the previous attempt, and outcomes are applied one at
 * a time in the message handler.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorSystem, Behavior}
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.model.{HttpRequest, StatusCode, StatusCodes}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths, StandardCopyOption}
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Keeps the platform account info: when the platform is enabled with an API key, fetches
 * GET {url}/api/v1/account (bearer API key) at start and every sync interval, holds the answer in
 * the account info reference and writes it to the account file in the data directory. A rejected
 * key clears both; any other failure keeps what was last fetched. With the platform disabled no
 * request is made. The settings are read from their reference before each sync.
 */
object PlatformSync extends LazyLogging:
  import AccountInfoCodecs.given

  sealed trait Command

  /** Fetches the account info now, unless a fetch is under way. */
  case object Sync extends Command

  /**
   * Carries a fetch's outcome back into the actor; it is private, so only the actor's own
   * pipeToSelf produces it.
   */
  private final case class Fetched(outcome: Outcome) extends Command

  /**
   * Received replaces the stored info, KeyRejected clears it, and Failed leaves it untouched.
   */
  private sealed trait Outcome
  private final case class Received(info: AccountInfo) extends Outcome
  private final case class KeyRejected(status: StatusCode) extends Outcome
  private final case class Failed(reason: String) extends Outcome

  val AccountPath: String = "/api/v1/account"

  private val responseTimeout: FiniteDuration = 30.seconds

  def apply(
      platformConfigRef: AtomicReference[AppConfig.Platform],
      accountInfoRef: AtomicReference[Option[AccountInfo]],
      dataDir: Path,
  ): Behavior[Command] =
    Behaviors.setup { ctx =>
      Behaviors.withTimers { timers =>
        given system: ActorSystem[?] = ctx.system
        given ExecutionContext = ctx.executionContext
        val infoFile = Paths.get(AccountFiles.infoPath(dataDir))

        def scheduleNext(): Unit =
          // Read anew each time, so a changed interval applies from the next schedule; values
          // below 1 are raised to 1, e.g. 0 gives a one-minute wait. The timer keyed by Sync
          // replaces any still pending.
          val minutes = math.max(1, platformConfigRef.get().syncIntervalMinutes)
          timers.startSingleTimer(Sync, minutes.minutes)

        def idle: Behavior[Command] = Behaviors.receiveMessage {
          case Sync =>
            val platform = platformConfigRef.get()
            // The key counts only while the platform is enabled; a missing key or a disabled
            // platform skips the request but still schedules the next check, so enabling it later
            // is noticed.
            platform.apiKey.filter(_ => platform.enabled) match
              case Some(apiKey) =>
                ctx.pipeToSelf(fetch(platform.url, apiKey)) {
                  case Success(outcome) => Fetched(outcome)
                  case Failure(e)       => Fetched(Failed(e.getMessage))
                }
                fetching
              case None =>
                if platform.enabled then logger.warn("Platform is enabled without an api-key; account info is not fetched")
                else logger.debug("Platform disabled; account info is not fetched")
                scheduleNext()
                Behaviors.same
          case Fetched(_) =>
            Behaviors.same
        }

        def fetching: Behavior[Command] = Behaviors.receiveMessage {
          case Sync =>
            // No timer is set here; the running fetch schedules the next one when it completes.
            Behaviors.same
          case Fetched(outcome) =>
            record(outcome)
            scheduleNext()
            idle
        }

        def record(outcome: Outcome): Unit = outcome match
          case Received(info) =>
            accountInfoRef.set(Some(info))
            writeInfo(infoFile, info)
            logger.info("Platform account synced: plan={}", info.plan.slug)
          case KeyRejected(status) =>
            logger.warn("Platform rejected the API key ({}); account info cleared", status)
            accountInfoRef.set(None)
            Try(Files.deleteIfExists(infoFile)).failed.foreach(e =>
              logger.warn("Failed to remove account file {}: {}", infoFile, e.getMessage))
          case Failed(reason) =>
            logger.warn("Platform account sync failed: {}", reason)

        // The first fetch happens right at startup instead of after one interval.
        ctx.self ! Sync
        idle
      }
    }

  private def fetch(url: String, apiKey: String)(using system: ActorSystem[?], ec: ExecutionContext): Future[Outcome] =
    val request = HttpRequest(
      uri = url.stripSuffix("/") + AccountPath,
      headers = List(Authorization(OAuth2BearerToken(apiKey))),
    )
    Http().singleRequest(request).flatMap { response =>
      response.status match
        case StatusCodes.OK =>
          response.entity.toStrict(responseTimeout).map { strict =>
            decode[AccountInfo](strict.data.utf8String) match
              case Right(info) => Received(info)
              case Left(e)     => Failed(s"undecodable account info: ${e.getMessage}")
          }
        // Only 401 and 403 count as a rejected key; any other status, such as 500, is a plain
        // failure and keeps the last info.
        case status @ (StatusCodes.Unauthorized | StatusCodes.Forbidden) =>
          // The unread body is drained so the pooled connection is released.
          response.discardEntityBytes()
          Future.successful(KeyRejected(status))
        case status =>
          response.discardEntityBytes()
          Future.successful(Failed(s"platform answered $status"))
    }

  private def writeInfo(file: Path, info: AccountInfo): Unit =
    Try {
      Files.createDirectories(file.toAbsolutePath.getParent)
      // Written to a sibling .tmp file and moved over the target, so the account file is replaced
      // whole; any error is only logged and the in-memory info stays set.
      val temp = file.resolveSibling(file.getFileName.toString + ".tmp")
      Files.writeString(temp, info.asJson.spaces2, StandardCharsets.UTF_8)
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }.failed.foreach(e => logger.warn("Failed to write account file {}: {}", file, e.getMessage))
