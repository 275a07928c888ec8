/*
 * Holds a decoded reflection decision (a next plan, a final response, or both) and decodes it from
 * JSON.
 */
package unnamed

import io.circe.*

final case class ReflectionResult(
  nextPlan: Option[NextPlan],
  finalResponse: Option[String],
  parseIndecision: Boolean = false,
)

object ReflectionResult:
  private val empty = ReflectionResult.apply(None, None, parseIndecision = false)

  /**
   * The decoder sets parseIndecision to false on success.
   */
  given Decoder[ReflectionResult] = Decoder.instance: cursor =>
    // A missing or malformed field becomes None instead of failing, so {"finalResponse":"done"}
    // decodes to Right with nextPlan None; only when both fields end up None does decoding fail.
    val nextPlan = cursor.get[Option[NextPlan]]("nextPlan").getOrElse(None)
    val finalResponse = cursor.get[Option[String]]("finalResponse").getOrElse(None)
    if nextPlan.isEmpty && finalResponse.isEmpty then
      Left(DecodingFailure("ReflectionResult has neither nextPlan nor finalResponse - not a usable decision", cursor.history))
    else
      Right(ReflectionResult(nextPlan, finalResponse, parseIndecision = false))
