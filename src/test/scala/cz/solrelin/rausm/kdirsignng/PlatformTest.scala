/*
 * Tests of platform detection and of opening files. The report test runs KDirVerifyMain in a child
 * JVM whose PATH starts with a folder holding a shell script named xdg-open, and that script
 * records the arguments it receives. A local Platform object with a launcher path that does not
 * exist drives the failure path.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.file.Files
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

object PlatformTest {
  /** Runs a main class of the program in a child JVM, as its user starts it. */
  def runJava(env: Map[String, String], mainClass: String, args: String*): Process = {
    // The child uses the running JVM's java binary and class path, so it loads the same classes as
    // the tests.
    val javaBin = Seq(System.getProperty("java.home"), "bin", "java").mkString(java.io.File.separator)
    val builder = new ProcessBuilder((Seq(javaBin, "-cp", System.getProperty("java.class.path"), mainClass) ++ args).asJava)
    builder.environment.putAll(env.asJava)
    builder.inheritIO().start()
  }
}

class PlatformTest {
  @Test def detectionPicksLinuxAndWindowsByOsName(): Unit = {
    assertTrue(Linux.platformFor("Linux"))
    assertTrue(Windows.platformFor("Windows 10"))
    assertFalse(Windows.platformFor("Linux"))
    assertEquals("xdg-open", Platform.genericLaunchCommand)
  }

  @Test def verifiedReportOpensWithItsPathAsOneArgument(): Unit = {
    val bin = Files.createTempDirectory("bin")
    val opener = bin.resolve("xdg-open")
    // The script writes its argument count and its first argument, one per line, into a file named
    // opened beside itself.
    Files.write(opener, "#!/bin/sh\nprintf '%s\\n' \"$#\" \"$1\" > \"$(dirname \"$0\")/opened\"\n".getBytes("UTF-8"))
    opener.toFile.setExecutable(true)
    // The TEMP folder name holds a space and non-ASCII letters, to check that the report path
    // reaches the opener as one argument.
    val temp = Files.createDirectories(Files.createTempDirectory("kdir").resolve("dočasné soubory"))
    val dir = Fixtures.signedFolder()

    val child = PlatformTest.runJava(Map("PATH" -> s"$bin:${System.getenv("PATH")}", "TEMP" -> temp.toString),
      "cz.solrelin.rausm.kdirsignng.KDirVerifyMain", dir.toString)
    val opened = bin.resolve("opened")
    // The child is destroyed whether the file appeared or polling timed out.
    try Gui.eventually("the report opened")(if (Files.exists(opened) && Files.size(opened) > 0) Some(()) else None)
    finally { child.destroy(); child.waitFor(10, TimeUnit.SECONDS) }
    val report = temp.resolve("KDirVerifyResult.html")
    // Exactly one argument, the full path of the report in TEMP.
    assertEquals(Seq("1", report.toString), Files.readAllLines(opened).asScala)
    assertTrue(Fixtures.read(report).contains("Jan Novák"))
  }

  @Test def launchThatCannotStartEndsInCommandLaunchError(): Unit = {
    object Missing extends Platform {
      def genericLaunchCommand = "/nonexistent/opener"
      def platformFor(osName: String) = false
    }
    try {
      Missing.openGenericFile(Files.createTempFile("x", ".txt"))
      fail()
    } catch {
      // The launch failure ends in CommandLaunchError, and its message starts with
      // Res.displayFileFailed.
      case e: CommandLaunchError => assertTrue(e.getMessage.startsWith(Res.displayFileFailed))
    }
  }
}
