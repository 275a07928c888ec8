/*
 * Runs a shell command on behalf of the instrument framework. invoke wraps runCommand in a Future;
 * runCommand reads command, args, cwd and timeout from the JSON parameters, builds one command
 * line and hands it to cmd /c on Windows or sh -c elsewhere. The child's stdout and stderr are
 * drained on the shared daemon pool while the caller waits for exit or timeout. A zero exit gives
 * a plain stdio result, a non-zero exit gives an error result carrying the code, and a timeout
 * kills the process tree and returns a failure.
 */
package unnamed

import java.io.File
import java.util.concurrent.{CompletableFuture, Executors, TimeUnit}

import hefty.core.instrument.*
import hefty.core.instrument.InstrumentHelpers.*
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source

object RunCommandInstrument extends Instrument:

  /**
   * Only `command` is required by the parameter schema; the result object describes stdout, stderr
   * and exitCode.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = "run_command",
    category = InstrumentCategory.Shell,
    description =
      "Execute a shell command and return its output. " +
        "Prefer using `args` to pass command arguments separately — this " +
        "produces correct quoting and avoids ambiguity. " +
        "Using only `command` with the full command line as a single string " +
        "is also supported for backward compatibility.",
    accessMode = AccessMode.Exclusive,
    platform = Platform.All,
    parametersSchema = makeSchemaWithRequired(
      List("command"),
      "command" -> prop(
        "string",
        "The executable or full command to run. When used with `args`, this " +
          "should be just the command name (e.g. \"cp\", \"ls\"). When `args` " +
          "is omitted, this can be the full command line (e.g. \"cp /source /dest\")."
      ),
      "args" -> arrayProp(
        "string",
        "Arguments to pass to the command. Prefer this over embedding " +
          "arguments in the `command` string. " +
          "Example: [\"/path/to/source\", \"/path/to/dest\"]"
      ),
      "cwd" -> prop("string", "Working directory (optional)"),
      "timeout" -> prop("integer", "Timeout in milliseconds (optional)")
    ),
    resultSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "stdout" -> prop("string", "Standard output"),
        "stderr" -> prop("string", "Standard error"),
        "exitCode" -> prop("integer", "Exit code")
      )
    ),
    keywords = List("shell", "process"),
    defaultTimeoutMs = 300000,
    maxTimeoutMs = 600000
  )

  val name = metadata.name

  val origin: InstrumentOrigin = InstrumentOrigin.Internal

  val riskLevel: RiskLevel = RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)

  def invoke(params: Json, context: InvocationContext)(using
      ExecutionContext
  ): Future[InstrumentResult] =
    // runCommand blocks until the process ends or times out, so this Future holds a thread of the
    // given ExecutionContext for that whole time.
    Future(runCommand(params, context))

  def healthCheck(using ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  /** Reads the commands' output pipes, each on a thread of its own that waits until the pipe closes. */
  private val pipeReaders = Executors.newCachedThreadPool(task =>
    val thread = new Thread(task, "run-command-pipe")
    thread.setDaemon(true)
    thread)

  /** A missing `command` is treated as empty. */
  private def emptyCommand: String = ""

  /** Default working directory: the activity directory, if any. */
  private def defaultWorkingDirectory(context: InvocationContext): Option[String] =
    context.activityDir.map(_.toString)

  private def runCommand(params: Json, context: InvocationContext): InstrumentResult =
    val command = params.hcursor.get[String]("command").getOrElse(emptyCommand)
    // An empty args list counts as absent, so `command` is then passed through unchanged.
    val args = params.hcursor.get[List[String]]("args").toOption.filter(_.nonEmpty)
    // A blank cwd falls back to the activity directory; with neither, ProcessBuilder uses this
    // JVM's working directory.
    val cwd = params.hcursor
      .get[String]("cwd")
      .toOption
      .filter(s => s.trim.nonEmpty)
      .orElse(defaultWorkingDirectory(context))

    val commandLine = args match
      case Some(argList) =>
        // Single-quote each argument, escaping embedded single quotes for sh
        val quotedArgs = argList.map(a => s"'${a.replace("'", "'\\''")}'")
        // Example: command cp with args a and it's gives cp 'a' 'it'\''s'; the command itself is
        // not quoted.
        s"$command ${quotedArgs.mkString(" ")}"
      case None =>
        command
    val isWindows = System.getProperty("os.name").toLowerCase.startsWith("win")

    val processBuilder =
      if isWindows then ProcessBuilder("cmd", "/c", commandLine)
      else ProcessBuilder("sh", "-c", commandLine)

    cwd.foreach(dir => processBuilder.directory(new File(dir)))
    // Keeping stderr on its own pipe lets it be returned separately from stdout.
    processBuilder.redirectErrorStream(false)

    val process = processBuilder.start()
    // Both pipes are read at once, so a command that fills one of them is not blocked on it.
    val stdoutReader = CompletableFuture.supplyAsync(() => Source.fromInputStream(process.getInputStream).mkString, pipeReaders)
    val stderrReader = CompletableFuture.supplyAsync(() => Source.fromInputStream(process.getErrorStream).mkString, pipeReaders)
    // With no timeout parameter, waitFor gets Long.MaxValue milliseconds, so it waits for the
    // process to exit.
    val timeoutMs = params.hcursor.get[Long]("timeout").getOrElse(Long.MaxValue)
    if !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS) then
      // Descendants are killed first, because the shell may have started children that destroying
      // the shell alone does not end.
      process.descendants().forEach(_.destroyForcibly())
      process.destroyForcibly()
      return InstrumentResult.failure("TIMEOUT", s"Command did not finish within $timeoutMs ms")
    // These joins follow process exit, and each read finishes once its pipe closes.
    val stdout = stdoutReader.join()
    val stderr = stderrReader.join()
    val exitCode = process.exitValue()

    if exitCode == 0 then InstrumentResult.stdio(stdout, stderr)
    else
      // Exit code 2, for example, puts "Exit code: 2" and a newline ahead of the captured stderr.
      InstrumentResult.stdio(
        stdout,
        s"Exit code: $exitCode\n$stderr",
        status = InstrumentResultStatus.Error,
        error = Some(
          InstrumentError("NON_ZERO_EXIT", s"Command exited with code $exitCode", retryable = None)
        )
      )
