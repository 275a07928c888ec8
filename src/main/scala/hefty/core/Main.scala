/*
 * Program entry point that ignores its arguments and hands control to unnamed.Launcher.run.
 */
package hefty.core

object Main {
  def main(args: Array[String]): Unit = {
    unnamed.Launcher.run()
  }
}
