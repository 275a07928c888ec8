package unnamed

import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.scalalogging.LazyLogging
import io.circe.Json

import scala.jdk.CollectionConverters.*
import scala.util.matching.Regex

/**
 * The prompt texts, per language and section, read from the classpath resources `prompts/<lang>.conf`.
 * A bundle lays the requested language over the default language, and that over English, so a text
 * missing from one language comes from the next.
 */
final class PromptCatalog(val i18nConfig: AppConfig.I18n, texts: Map[String, Map[String, Map[String, String]]]):

  /** The texts of `section` in `language`. */
  def bundle(language: String, section: String): Map[String, String] =
    List(PromptCatalog.BaseLanguage, i18nConfig.defaultLanguage, language).distinct
      .map(lang => texts.get(lang).flatMap(_.get(section)).getOrElse(Map.empty))
      .foldLeft(Map.empty[String, String])(_ ++ _)

  def languages: Set[String] = texts.keySet

object PromptCatalog extends LazyLogging:
  val BaseLanguage = "en"

  def load(i18nConfig: AppConfig.I18n): PromptCatalog =
    val languages = (BaseLanguage :: i18nConfig.defaultLanguage :: i18nConfig.availableLanguages).distinct
    val texts = languages.flatMap { lang =>
      val config = ConfigFactory.parseResources(s"prompts/$lang.conf")
      Option.when(!config.isEmpty)(lang -> sections(config))
    }.toMap
    logger.debug("Prompt catalog loaded for languages {}", texts.keys.toList.sorted.mkString(","))
    new PromptCatalog(i18nConfig, texts)

  private def sections(config: Config): Map[String, Map[String, String]] =
    config.root().keySet().asScala.toList.map { section =>
      val sectionConfig = config.getConfig(section)
      section -> sectionConfig.root().keySet().asScala.toList.map(key => key -> sectionConfig.getString(key)).toMap
    }.toMap

/**
 * Renders the prompts: the reasoning system prompt, the system prompt of plain requests, single
 * texts of a bundle with their `{{name}}` placeholders filled, and the input schema of a prompt
 * template.
 */
object PromptTemplates extends LazyLogging:

  @volatile private var installed: Option[PromptCatalog] = None

  private lazy val builtIn: PromptCatalog = PromptCatalog.load(AppConfig.I18n(PromptCatalog.BaseLanguage, List(PromptCatalog.BaseLanguage)))

  /** The catalog in use: the one the application installed, or the built-in English one. */
  def currentCatalog: PromptCatalog = installed.getOrElse(builtIn)

  /** Makes `catalog` the one every prompt is rendered from. */
  def install(catalog: PromptCatalog): Unit = installed = Some(catalog)

  private val Placeholder: Regex = """\{\{\s*(\w+)\s*\}\}""".r

  /** The text `key` of a bundle. */
  def text(bundle: Map[String, String], key: String): String =
    bundle.getOrElse(key, throw new NoSuchElementException(s"Prompt text '$key' is missing from the prompt catalog"))

  /** Fills each `{{name}}` that `values` names; other placeholders stay as they are. */
  def render(template: String, values: Map[String, String]): String =
    Placeholder.replaceAllIn(template, m => Regex.quoteReplacement(values.getOrElse(m.group(1), m.matched)))

  /** The system prompt of a reasoning or reflection call. */
  def apply(
    instrumentList: String,
    userName: Option[String],
    userInstructions: Option[String],
    formattedSecrets: Option[String],
    botName: Option[String],
    keywordCatalog: Option[String],
    agentLanguage: Option[String]
  ): String =
    val catalog = currentCatalog
    val t = catalog.bundle(agentLanguage.getOrElse(catalog.i18nConfig.defaultLanguage), "system")
    def section(key: String, value: Option[String], name: String): String =
      value.map(_.trim).filter(_.nonEmpty).map(v => render(text(t, key), Map(name -> v))).getOrElse("")
    render(text(t, "reasoningSystemPrompt"), Map(
      "botName"            -> botName.map(_.trim).filter(_.nonEmpty).getOrElse(text(t, "defaultBotName")),
      "instrumentList"     -> (if instrumentList.trim.nonEmpty then instrumentList else text(t, "noInstruments")),
      "userSection"        -> section("userSection", userName, "userName"),
      "instructionsSection" -> section("instructionsSection", userInstructions, "userInstructions"),
      "secretsSection"     -> section("secretsSection", formattedSecrets, "secrets"),
      "keywordSection"     -> section("keywordSection", keywordCatalog, "keywordCatalog"),
      "languageSection"    -> section("languageSection", agentLanguage, "language")
    ))

  /** The system prompt of requests that carry their whole task in the user prompt. */
  def plainTextSystemPrompt: String =
    val catalog = currentCatalog
    text(catalog.bundle(catalog.i18nConfig.defaultLanguage, "system"), "plainTextSystemPrompt")

  /** A JSON schema of an object with one required string property per `{{name}}` of the template. */
  def promptSchema(promptTemplate: String): Json =
    val names = Placeholder.findAllMatchIn(promptTemplate).map(_.group(1)).toList.distinct
    Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(names.map(n =>
        n -> Json.obj("type" -> Json.fromString("string"), "description" -> Json.fromString(s"Value of {{$n}} in the prompt"))
      )*),
      "required" -> Json.arr(names.map(Json.fromString)*)
    )
