package unnamed

/** Build coordinates, read from the jar's manifest when there is one. */
object BuildInfoValues:
  private val pkg = Option(getClass.getPackage)

  def name: String = pkg.flatMap(p => Option(p.getImplementationTitle)).getOrElse("hefty-core")
  def version: String = pkg.flatMap(p => Option(p.getImplementationVersion)).getOrElse("dev")
  def scalaVersion: String = "3.3.7"
  // Built with Maven, not sbt.
  def sbtVersion: String = ""
