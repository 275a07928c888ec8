/*
 * Forwards each build metadata accessor to unnamed.BuildInfoValues, reading the value anew on
 * every call.
 */
package hefty.core

case object BuildInfo {
  def name: String = unnamed.BuildInfoValues.name

  def version: String = unnamed.BuildInfoValues.version

  def scalaVersion: String = unnamed.BuildInfoValues.scalaVersion

  def sbtVersion: String = unnamed.BuildInfoValues.sbtVersion
}
