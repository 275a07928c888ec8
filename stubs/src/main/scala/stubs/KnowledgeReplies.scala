// Part of the LLM stand-in: the answers to the program's knowledge prompts (learning,
// enrichment and prompt instruments), built from the text the prompt carries.
package stubs

object KnowledgeReplies:
  def answer(prompt: String): Option[String] = None
