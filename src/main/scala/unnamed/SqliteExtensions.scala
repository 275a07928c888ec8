package unnamed

import java.nio.file.{Files, Paths}

/** Help for a SQLite extension (such as sqlite-vec) that would not load. */
object SqliteExtensions:

  /** What most likely kept the extension at this path from loading. */
  def loadFailureHint(path: String): String =
    val file = Paths.get(path)
    val arch = System.getProperty("os.arch", "")
    val os = System.getProperty("os.name", "")
    if !Files.exists(file) && !Files.exists(Paths.get(path + libSuffix(os))) then
      s"no file at $path; set hefty.data.vec-extension-path to the extension library"
    else if !Files.isReadable(file) && Files.exists(file) then
      s"$path is not readable by this process"
    else
      s"check that the library is built for this platform ($os, $arch) and that the SQLite driver allows extension loading"

  private def libSuffix(os: String): String =
    val name = os.toLowerCase
    if name.contains("win") then ".dll" else if name.contains("mac") then ".dylib" else ".so"
