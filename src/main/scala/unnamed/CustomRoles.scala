package unnamed

import hefty.core.instrument.{AccessMode, RiskLevel}
import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

/**
 * What a custom role narrows for a plain User: the instruments it may use (empty: no narrowing by
 * name), the features turned off for it (e.g. "learning"), the highest instrument risk level it may
 * run (a [[RiskLevel]] name) and the widest [[AccessMode]] of the instruments it may run (a name).
 */
final case class CustomRoleConfig(
  allowedInstruments: Set[String] = Set.empty,
  disabledFeatures: Set[String] = Set.empty,
  maxRiskLevel: Option[String] = None,
  accessMode: Option[String] = None,
)

object CustomRoleConfig:
  given Encoder[CustomRoleConfig] = Encoder.instance(c =>
    Json.obj(
      "allowedInstruments" -> c.allowedInstruments.toList.sorted.asJson,
      "disabledFeatures" -> c.disabledFeatures.toList.sorted.asJson,
      "maxRiskLevel" -> c.maxRiskLevel.asJson,
      "accessMode" -> c.accessMode.asJson,
    ))

  given Decoder[CustomRoleConfig] = Decoder.instance(c =>
    for
      allowed <- c.getOrElse[Set[String]]("allowedInstruments")(Set.empty)
      disabled <- c.getOrElse[Set[String]]("disabledFeatures")(Set.empty)
      risk <- c.get[Option[String]]("maxRiskLevel")
      mode <- c.get[Option[String]]("accessMode")
    yield CustomRoleConfig(allowed, disabled, risk, mode))

/** A named set of narrowings an admin assigns to plain Users. */
final case class CustomRole(id: String, name: String, description: String, config: CustomRoleConfig)

object CustomRoleFactory:
  def create(id: String, name: String, description: String, config: CustomRoleConfig): CustomRole =
    CustomRole(id, name.trim, description.trim, config)

/**
 * A partial change of a custom role's config: an absent field keeps the stored value; for the two
 * optional fields Some(None) clears the value.
 */
final case class CustomRoleUpdate(
  allowedInstruments: Option[Set[String]] = None,
  disabledFeatures: Option[Set[String]] = None,
  maxRiskLevel: Option[Option[String]] = None,
  accessMode: Option[Option[String]] = None,
)

object CustomRoleConfigMerger:
  /** The config with the update applied, or None when the update changes nothing. */
  def merge(update: CustomRoleUpdate, existing: CustomRoleConfig): Option[CustomRoleConfig] =
    val touched = update.allowedInstruments.isDefined || update.disabledFeatures.isDefined ||
      update.maxRiskLevel.isDefined || update.accessMode.isDefined
    if !touched then None
    else
      Some(existing.copy(
        allowedInstruments = update.allowedInstruments.getOrElse(existing.allowedInstruments),
        disabledFeatures = update.disabledFeatures.getOrElse(existing.disabledFeatures),
        maxRiskLevel = update.maxRiskLevel.getOrElse(existing.maxRiskLevel),
        accessMode = update.accessMode.getOrElse(existing.accessMode),
      ))

/** Checks of a custom role's name and config; each gives the message of the first fault found. */
object CustomRoleValidator:
  private val NamePattern = "^[A-Za-z0-9][A-Za-z0-9 _.-]*$".r
  private val FeaturePattern = "^[a-z][a-z0-9_.-]*$".r
  private val MaxNameLength = 64
  private val MaxEntryLength = 128

  def validateName(name: String): Either[String, String] =
    val trimmed = name.trim
    if trimmed.isEmpty then Left("Custom role name must not be empty")
    else if trimmed.length > MaxNameLength then Left(s"Custom role name must be at most $MaxNameLength characters")
    else if !NamePattern.matches(trimmed) then
      Left("Custom role name may contain only letters, digits, spaces, dots, hyphens and underscores")
    else if Role.fromName(trimmed).isDefined then Left(s"'$trimmed' is the name of a built-in role")
    else Right(trimmed)

  def validateDisabledFeatures(features: Set[String]): Either[String, Unit] =
    features.find(f => !FeaturePattern.matches(f)) match
      case Some(bad) => Left(s"Invalid feature name: '$bad' (lower-case letters, digits, '.', '_' and '-')")
      case None => Right(())

  /** The risk level in its canonical spelling, if it names a [[RiskLevel]]. */
  def validateRiskLevel(level: Option[String]): Either[String, Option[String]] =
    level.map(_.trim).filter(_.nonEmpty) match
      case None => Right(None)
      case Some(name) =>
        Decoder[RiskLevel].decodeJson(Json.fromString(name)) match
          case Right(parsed) => Right(Encoder[RiskLevel].apply(parsed).asString.orElse(Some(name)))
          case Left(_) => Left(s"Invalid maxRiskLevel: '$name'")

  /** The access mode in its canonical spelling, if it names an [[AccessMode]]. */
  def validateAccessMode(mode: Option[String]): Either[String, Option[String]] =
    mode.map(_.trim).filter(_.nonEmpty) match
      case None => Right(None)
      case Some(name) =>
        Decoder[AccessMode].decodeJson(Json.fromString(name)) match
          case Right(parsed) => Right(Encoder[AccessMode].apply(parsed).asString.orElse(Some(name)))
          case Left(_) => Left(s"Invalid accessMode: '$name'")

  def validateAll(config: CustomRoleConfig): Either[String, Unit] =
    if config.allowedInstruments.exists(_.trim.isEmpty) then Left("Instrument names must not be empty")
    else config.allowedInstruments.find(_.length > MaxEntryLength) match
      case Some(long) => Left(s"Instrument name too long: '${long.take(32)}...'")
      case None => Right(())
