/*
 * Sends System.out into a UTF-8 buffer while TimestampInfo.main runs, restoring it in finally. It
 * then checks that the first line is the message and that a TimestampValidationException stack
 * trace through TimestampInfo's main follows.
 */
package cz.solrelin.rausm.kdirsignng

import java.io.{ByteArrayOutputStream, PrintStream}

import org.junit.Assert._
import org.junit.Test

class TimestampInfoTest {
  @Test def printsMessageAndStackTrace(): Unit = {
    val out = new ByteArrayOutputStream
    val console = System.out
    System.setOut(new PrintStream(out, true, "UTF-8"))
    try TimestampInfo.main(Array()) finally System.setOut(console)
    val lines = out.toString("UTF-8").split("\r?\n")
    assertEquals("sss", lines(0))
    assertTrue(lines.exists(_.startsWith("cz.solrelin.rausm.kdirsignng.crypto.TimestampValidationException: sss")))
    assertTrue(lines.exists(_.contains("at cz.solrelin.rausm.kdirsignng.TimestampInfo$.main")))
  }
}
