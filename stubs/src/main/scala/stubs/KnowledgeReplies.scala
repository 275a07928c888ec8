// Part of the LLM stand-in: the answers to the program's prompts that are not reasoning steps
// (learning and prompt instruments), built from the text each prompt carries.
package stubs

import io.circe.Json

object KnowledgeReplies:

  private val ActionLine = """(?m)^- (\S+) .*-> (succeeded|failed)""".r

  private def section(prompt: String, title: String): String =
    val at = prompt.indexOf(s"### $title\n")
    if at < 0 then ""
    else prompt.substring(at + title.length + 5).split("\n### ").head.trim

  /** None for a reasoning prompt, which LlmStub answers itself. */
  def answer(prompt: String): Option[String] =
    if prompt.contains("You extract reusable knowledge from a completed activity") then Some(learning(prompt))
    else if prompt.contains("\"finalResponse\"") then None
    else
      val text = prompt.linesIterator.map(_.trim).filter(_.nonEmpty).toList.lastOption.getOrElse("")
      Some(if prompt.contains("JSON") then Json.obj("answer" -> Json.fromString(text)).noSpaces else s"Answer: $text")

  /** One skill per instrument that succeeded, one antipattern per one that failed, one entity per instrument. */
  private def learning(prompt: String): String =
    val request = section(prompt, "Request").linesIterator.toList.headOption.getOrElse("").take(120)
    val actions = ActionLine.findAllMatchIn(section(prompt, "Actions")).map(m => (m.group(1), m.group(2) == "succeeded")).toList.distinct
    def s(v: String) = Json.fromString(v)
    val skills = actions.filter(_._2).map((name, _) => Json.obj(
      "name" -> s(s"$name for: $request"), "description" -> s(s"Run $name to handle: $request"),
      "guidance" -> s(s"Call $name with the parameters the request names."),
      "triggerConditions" -> Json.arr(s(request)), "requiredInstruments" -> Json.arr(s(name))))
    val antipatterns = actions.filterNot(_._2).map((name, _) => Json.obj(
      "name" -> s(s"$name failing for: $request"), "description" -> s(s"$name failed while handling: $request"),
      "severity" -> s("medium"), "mitigation" -> s(s"Check the parameters before calling $name again."),
      "indicators" -> Json.arr(s(s"$name failed")), "consequence" -> s("The request was not fulfilled by that action.")))
    val entities = actions.map(_._1).distinct.map(name => Json.obj(
      "name" -> s(name), "entityType" -> s("instrument"), "description" -> s(s"The instrument $name"),
      "statements" -> Json.arr(s(s"$name was used for: $request"))))
    Json.obj("skills" -> Json.fromValues(skills), "antipatterns" -> Json.fromValues(antipatterns),
      "entities" -> Json.fromValues(entities)).noSpaces
