package unnamed

import com.typesafe.scalalogging.LazyLogging
import opennlp.tools.langdetect.{LanguageDetectorME, LanguageDetectorModel}
import opennlp.tools.namefind.{NameFinderME, TokenNameFinderModel}
import opennlp.tools.sentdetect.{SentenceDetectorME, SentenceModel}
import opennlp.tools.tokenize.{SimpleTokenizer, TokenizerME, TokenizerModel}

import java.nio.file.{Files, Path, Paths}
import java.util.Locale
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/**
 * Language detection and named-entity recognition with Apache OpenNLP models from the configured
 * model directory (default: `nlp-models` in the data directory): `langdetect*.bin` for the language,
 * `<language>-ner-<type>.bin` for each configured entity type, and optionally `<language>-token.bin`
 * and `<language>-sent.bin` (else a simple tokenizer and the whole text as one sentence). Without
 * models, or with NLP switched off, it is unavailable and detects nothing.
 */
final class NlpService(settings: AppConfig.Nlp, val modelDirectory: Path) extends LazyLogging:

  private final case class ModelFiles(language: Option[Path], tokenizer: Option[Path], sentences: Option[Path], nameFinders: List[(String, Path)])

  private final case class Models(
    language: Option[LanguageDetectorModel],
    tokenizer: Option[TokenizerModel],
    sentences: Option[SentenceModel],
    nameFinders: List[(String, TokenNameFinderModel)]
  )

  private val files: ModelFiles =
    if !settings.enabled || !Files.isDirectory(modelDirectory) then ModelFiles(None, None, None, List.empty)
    else
      def file(name: String) = Option(modelDirectory.resolve(name)).filter(Files.isRegularFile(_))
      val language = Using(Files.list(modelDirectory))(_.iterator.asScala.toList).getOrElse(List.empty)
        .filter(p => p.getFileName.toString.startsWith("langdetect") && p.getFileName.toString.endsWith(".bin"))
        .sortBy(_.getFileName.toString).lastOption
      ModelFiles(
        language,
        file(s"${settings.language}-token.bin"),
        file(s"${settings.language}-sent.bin"),
        settings.nerEntityTypes.flatMap(t => file(s"${settings.language}-ner-$t.bin").map(t -> _))
      )

  /** Whether any model is there to detect the language or entities with. */
  val isAvailable: Boolean = files.language.isDefined || files.nameFinders.nonEmpty

  // Models are read once when cache-models is on, else at every use.
  private lazy val cachedModels: Models = loadModels()

  private def models: Models = if settings.cacheModels then cachedModels else loadModels()

  private def loadModels(): Models =
    def load[M](path: Path)(read: Path => M): Option[M] =
      Try(read(path)).fold(
        e =>
          logger.warn("NLP model {} could not be loaded: {}", path, e.getMessage)
          None,
        Some(_))
    Models(
      files.language.flatMap(load(_)(p => new LanguageDetectorModel(p.toFile))),
      files.tokenizer.flatMap(load(_)(p => new TokenizerModel(p.toFile))),
      files.sentences.flatMap(load(_)(p => new SentenceModel(p.toFile))),
      files.nameFinders.flatMap((t, p) => load(p)(f => new TokenNameFinderModel(f.toFile)).map(t -> _))
    )

  if settings.enabled then
    if isAvailable then
      logger.info("NLP models in {}: language detection {}, entity types {}", modelDirectory,
        if files.language.isDefined then "on" else "off", files.nameFinders.map(_._1).mkString(","))
    else logger.info("No NLP models in {} - language and entity detection are off", modelDirectory)

  private def bounded(text: String): String = text.take(math.max(0, settings.maxTextLength))

  /** The text's language as an ISO 639-1 code where one exists (e.g. "en"), else as the model names it. */
  def detectLanguage(text: String): Option[String] =
    if !isAvailable || text.trim.isEmpty then None
    else models.language.map { model =>
      val code = new LanguageDetectorME(model).predictLanguage(bounded(text)).getLang
      NlpService.iso1(code)
    }

  /** The named entities of the configured types in the text, each once. */
  def detectEntities(text: String): List[DetectedEntity] =
    if !isAvailable || text.trim.isEmpty then List.empty
    else
      val loaded = models
      if loaded.nameFinders.isEmpty then List.empty
      else
        val content = bounded(text)
        val sentences = loaded.sentences.map(m => new SentenceDetectorME(m).sentDetect(content).toList).getOrElse(List(content))
        val tokenizer = loaded.tokenizer.map(new TokenizerME(_)).getOrElse(SimpleTokenizer.INSTANCE)
        val tokenized = sentences.map(tokenizer.tokenize)
        loaded.nameFinders.flatMap { (entityType, model) =>
          val finder = new NameFinderME(model)
          val found = tokenized.flatMap { tokens =>
            finder.find(tokens).toList.map { span =>
              DetectedEntity(tokens.slice(span.getStart, span.getEnd).mkString(" "), entityType,
                math.round(span.getProb * 100) / 100.0)
            }
          }
          finder.clearAdaptiveData()
          found
        }.distinctBy(e => (e.text, e.entityType))

object NlpService:
  private lazy val iso3ToIso1: Map[String, String] =
    Locale.getISOLanguages.toList.flatMap(code => Try(new Locale(code).getISO3Language).toOption.map(_ -> code)).toMap

  def iso1(code: String): String = iso3ToIso1.getOrElse(code, code)

  /** The service over the configured model directory, resolved against the working directory. */
  def load(settings: AppConfig.Nlp, dataDir: Path): NlpService =
    new NlpService(settings, settings.modelDirectory.filter(_.nonEmpty).map(Paths.get(_)).getOrElse(dataDir.resolve("nlp-models")))

/** The languages the program speaks (hefty.i18n). */
final class I18nService(val i18nConfig: AppConfig.I18n)
