/*
 * Reads optional settings without letting them throw. Each typed reader first checks that the path
 * exists, then reads the value, and an exception from either step becomes None. The Or variants
 * then put the caller's default in place of None.
 */
package unnamed

import com.typesafe.config.Config

import scala.util.Try

/**
 * Reads optional keys: a missing key, or a value of the wrong type, gives None or the default.
 */
object ConfigReaders:

  /**
   * `get` is by-name, so it runs only inside the Try, after the path check. For example, reading a
   * key holding "abc" with optInt gives None rather than an exception.
   */
  private def read[T](config: Config, path: String)(get: => T): Option[T] =
    if Try(config.hasPath(path)).getOrElse(false) then Try(get).toOption else None

  def optString(config: Config, path: String): Option[String] = read(config, path)(config.getString(path))
  def optInt(config: Config, path: String): Option[Int] = read(config, path)(config.getInt(path))
  def optLong(config: Config, path: String): Option[Long] = read(config, path)(config.getLong(path))
  def optDouble(config: Config, path: String): Option[Double] = read(config, path)(config.getDouble(path))
  def optBoolean(config: Config, path: String): Option[Boolean] = read(config, path)(config.getBoolean(path))
  def optConfig(config: Config, path: String): Option[Config] = read(config, path)(config.getConfig(path))

  /**
   * For example, intOr(config, "x", 5) gives 5 both when x is missing and when x is not a number.
   */
  def stringOr(config: Config, path: String, default: String): String = optString(config, path).getOrElse(default)
  def intOr(config: Config, path: String, default: Int): Int = optInt(config, path).getOrElse(default)
  def booleanOr(config: Config, path: String, default: Boolean): Boolean = optBoolean(config, path).getOrElse(default)
