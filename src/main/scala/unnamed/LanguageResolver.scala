/*
 * Picks the language an activity answers in by asking the session manager for the user's settings.
 * It falls back to the configured default when there is no session manager, no usable setting, a
 * non-success reply, or a failed or timed-out ask.
 */
package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

/**
 * The language an activity answers in: the user's `language` setting when it names one of the
 * configured languages, else the configured default language.
 */
object LanguageResolver:

  val SettingKey = "language"

  def resolve(
    publicKey: String,
    sessionManager: Option[ActorRef[SessionManager.Command]],
    i18nService: I18nService
  )(using system: ActorSystem[?], timeout: Timeout, ec: ExecutionContext): Future[String] =
    val i18n = i18nService.i18nConfig
    val default = i18n.defaultLanguage
    sessionManager match
      case None => Future.successful(default)
      case Some(sm) =>
        sm.ask[SessionManager.GetUserSettingsResult](ref => SessionManager.GetUserSettings(publicKey, ref))
          .map {
            case SessionManager.GetUserSettingsSuccess(settings) =>
              // A value like " FR " is trimmed and matched case-insensitively, so the configured
              // spelling is returned; a blank or unlisted value gives the default.
              settings.get(SettingKey).map(_.trim).filter(_.nonEmpty)
                .flatMap(language => (default :: i18n.availableLanguages).find(_.equalsIgnoreCase(language)))
                .getOrElse(default)
            case _ => default
          }
          .recover { case _ => default }
