package unnamed

import hefty.core.instrument.InstrumentResult

import scala.concurrent.Future

/** The instrument catalogue and the HTTP client its dynamic instruments share. */
trait InstrumentModule:
  this: BootstrapContext =>

  lazy val dynamicHttpClient: DynamicHttpClient = DynamicHttpClient(using system)

  /** Prompt instruments reach the LLM through the cognition provider in force at call time. */
  lazy val instrumentManager: InstrumentManager =
    InstrumentManager(dataDir, dynamicHttpClient, () => cognitionProvider, () => secretStore)(using executionContext)

  /** Runs the instrument a request names. */
  def dispatch(request: InstrumentRequest): Future[InstrumentResult] =
    instrumentManager.invoke(request.name, request.params, request.context)
