package unnamed

import com.typesafe.config.{Config, ConfigFactory}

import java.nio.file.{Files, Path}

/**
 * Lays the settings a user keeps in the data directory (`hefty.conf`) over the shipped configuration.
 */
object ConfigMerger:

  val fileName = "hefty.conf"

  def merge(dataDir: Path, config: Config): Config =
    val file = dataDir.resolve(fileName)
    if Files.isRegularFile(file) then ConfigFactory.parseFile(file.toFile).withFallback(config).resolve()
    else config
