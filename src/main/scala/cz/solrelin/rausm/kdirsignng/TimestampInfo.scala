/*
 * Throws a TimestampValidationException with a fixed message, then prints its message, a separator
 * and its stack trace to standard output.
 */
package cz.solrelin.rausm.kdirsignng
import cz.solrelin.rausm.kdirsignng.crypto.TimestampValidationException

object TimestampInfo {

  def main(args: Array[String]): Unit = {
    try {
      throw new TimestampValidationException("sss");
    } catch {
      case e: Exception =>
        println(e.getMessage)
        println("------------------------------------")
        e.printStackTrace(System.out)
    }

  }

}
