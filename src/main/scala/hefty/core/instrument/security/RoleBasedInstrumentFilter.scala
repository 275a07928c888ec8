package hefty.core.instrument.security

import com.typesafe.config.Config
import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.{AccessMode, Instrument, InstrumentOrigin, RiskLevel}
import unnamed.{CustomRoleConfig, Role, Roles}

import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * Decides which instruments a caller may see and run.
 *
 * Each role has a highest risk level; a caller may use an instrument whose risk is at most the
 * highest level of any of its roles (a caller without roles gets `anonymousMaxRisk`). A custom role
 * narrows this further for a plain user: to its allowed instruments (named by instrument name,
 * category or origin), to its own highest risk level and to its widest access mode.
 */
final class RoleBasedInstrumentFilter(maxRiskByRole: Map[String, RiskLevel], anonymousMaxRisk: RiskLevel):

  def isInstrumentAllowed(
    name: String,
    riskLevel: RiskLevel,
    roles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    category: Option[String],
    origin: Option[String],
  ): Boolean =
    val roleMax =
      if roles.isEmpty then anonymousMaxRisk
      else roles.map(r => maxRiskByRole.getOrElse(RoleBasedInstrumentFilter.key(r), anonymousMaxRisk)).maxBy(_.ordinal)
    customConfig(roles, customRoleConfig) match
      case None => riskLevel <= roleMax
      case Some(custom) =>
        val customMax = custom.maxRiskLevel.flatMap(RiskLevel.fromName).getOrElse(roleMax)
        val named = custom.allowedInstruments.isEmpty || custom.allowedInstruments.exists(allowed =>
          allowed == name || category.exists(_.equalsIgnoreCase(allowed)) || origin.contains(allowed))
        named && riskLevel <= roleMax && riskLevel <= customMax

  def filterInstruments(instruments: List[Instrument], roles: Set[Role], customRoleConfig: Option[CustomRoleConfig]): List[Instrument] =
    instruments.filter(i =>
      isInstrumentAllowed(i.name, i.riskLevel, roles, customRoleConfig, Some(i.metadata.category.toString),
        Some(RoleBasedInstrumentFilter.originLabel(i.origin))) &&
        accessAllowed(i.metadata.accessMode, roles, customRoleConfig))

  /** The same decision for the instrument descriptions offered to the LLM. */
  def filterInstrumentInfo(instruments: List[InstrumentInfo], roles: Set[Role], customRoleConfig: Option[CustomRoleConfig]): List[InstrumentInfo] =
    instruments.filter(i =>
      isInstrumentAllowed(i.name, i.riskLevel, roles, customRoleConfig, Some(i.category), Some(i.origin)) &&
        accessAllowed(i.accessMode, roles, customRoleConfig))

  private def accessAllowed(mode: AccessMode, roles: Set[Role], customRoleConfig: Option[CustomRoleConfig]): Boolean =
    customConfig(roles, customRoleConfig)
      .flatMap(_.accessMode)
      .flatMap(m => AccessMode.values.find(_.toString.equalsIgnoreCase(m.trim)))
      .forall(widest => mode.ordinal <= widest.ordinal)

  /** A custom role applies only to callers that are neither owner nor admin. */
  private def customConfig(roles: Set[Role], customRoleConfig: Option[CustomRoleConfig]): Option[CustomRoleConfig] =
    if roles.contains(Roles.Owner) || roles.contains(Roles.Admin) then None else customRoleConfig

object RoleBasedInstrumentFilter:

  /** Highest risk per role unless `hefty.instruments.role-max-risk` sets it (keys: role names, `anonymous`). */
  private val Defaults: Map[String, RiskLevel] = Map(
    "owner"     -> RiskLevel.Execute,
    "admin"     -> RiskLevel.Execute,
    "user"      -> RiskLevel.NetworkWrite,
    "anonymous" -> RiskLevel.ReadOnly,
  )

  def fromConfig(config: Config): RoleBasedInstrumentFilter =
    val configured = Try(config.getConfig("hefty.instruments.role-max-risk")).toOption
      .map(c => c.root().keySet().asScala.toList.flatMap(k =>
        Try(c.getString(k)).toOption.flatMap(RiskLevel.fromName).map(k.toLowerCase -> _)).toMap)
      .getOrElse(Map.empty)
    val levels = Defaults ++ configured
    RoleBasedInstrumentFilter(levels - "anonymous", levels("anonymous"))

  def originLabel(origin: InstrumentOrigin): String = InstrumentOrigin.label(origin)

  private def key(role: Role): String = role.toString.toLowerCase
