/*
 * Starts the signing GUI by initialising crypto, trying the system look and feel, and opening the
 * main frame on the Swing event thread with the first argument as an optional directory. A leading
 * password-override switch instead stores the password in the config and exits, so no window
 * opens.
 */
package cz.solrelin.rausm.kdirsignng

import javax.swing._

import cz.solrelin.rausm.kdirsignng.crypto.Crypto

import scala.swing.SwingApplication

object KDirSignGuiMain extends SwingApplication {
  def startup(args: Array[String]) {

    Crypto.init()

    val tsaPassOption = "--setOverrideTSAPassword="

    if (args.length > 0 && args(0).startsWith(tsaPassOption))  {
          val cfg = new Config
          val newPass = args(0).substring(tsaPassOption.length)
          cfg.overrideTSAPassword = newPass
          cfg.save()

          // For example, "--setOverrideTSAPassword=abc" saves "abc" and ends here, so that
          // argument never reaches the frame.
          System.exit(0)
    }

    // try to set system look and feel
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    }
    catch {
      case _: Exception =>
      // ignore exception
    }

    // get optional directory parameter
    val dir: Option[String] =
      // Only the first argument is used; any others are ignored.
      if (args.length > 0)
        Some(args(0))
      else
        None
    // start GUI
    SwingUtilities.invokeLater(new Runnable {
      override def run(): Unit = createGui(dir)
    })
  }

  def createGui(dir: Option[String]) {
    val frm = new KDirSignMainFrame(dir)
    frm.visible = true
  }
}
