/*
 * Command-line verifier: with exactly one argument naming an existing directory, it runs
 * verifyDirectory against a fresh Config and opens the verification protocol when that returns
 * true. Known timestamp and certificate failures become an error dialog with a matching title. Any
 * other exception is written to an error log, a dialog is queued and the log is opened. Wrong
 * arguments show the usage text. Every error path goes through showErrorAndQuit, so the process
 * exits with status 1 only after the user closes the dialog.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.file.Paths
import javax.swing._

import cz.solrelin.rausm.kdirsignng.Res._
import cz.solrelin.rausm.kdirsignng.VerifyLogic.verifyDirectory
import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, TimestampNotIssuedException, TimestampValidationException}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Promise

object KDirVerifyMain {

  /** Show error message to user, asynchronously terminate the program */
  def showErrorAndQuit(title: String, error: String): Unit = {
    // The promise is completed on the event thread only after the modal dialog returns, so the
    // exit waits for the user while this method itself returns at once.
    val p = Promise[Unit]()
    SwingUtilities.invokeLater(new Runnable {
      override def run(): Unit = {
        JOptionPane.showMessageDialog(null, error, title, JOptionPane.ERROR_MESSAGE)
        p.success(())
      }
    })
    p.future.onComplete(_ => System.exit(1))
  }

  def main(args : Array[String]): Unit = {
    Crypto.init()

    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName)
    }
    catch {
      case _: Exception =>
      // ignore exception
    }

    // Stays false when there isn't exactly one argument or the path isn't a directory, which leads
    // to the usage dialog.
    var correctArgs = false
    val config = new Config

    if (args.length == 1) {
      val dir = Paths.get(args(0))
      if (dir.toFile.isDirectory) {
        correctArgs = true
        try {
          if (verifyDirectory(dir, config))
            // The protocol is opened only after a successful verification.
            Platform.openGenericFile(config.verifyProtoPath)
        }
        catch {
          case tve: TimestampValidationException => showErrorAndQuit(timestampValidationFailed, tve.getMessage)
          case tnie: TimestampNotIssuedException => showErrorAndQuit(timestampNotIssued, tnie.getMessage)
          case pfxe: PFXException => showErrorAndQuit(missingCertificateFile, pfxe.getMessage)
          case ex: Exception =>
            val errPath = config.verifyErrPath
            Util.saveErrorLog(verifyTitle, ex, errPath)

            showErrorAndQuit("Chyba",
              s"Došlo k neošetřené vyjímce, chybový log uložen do '${errPath.toString}'\n" +
              "S trochou štěstí by se měl automaticky otevřít v textovém editoru\n" +
              "Pošlete prosím chybový log a ověřovaný adresář na adresu podpora@podpis.example.\n" +
              "Pomůžete odstranit chybu nebo zlepšit hlášení chyb.")

            // Runs as soon as the dialog is queued, not after it closes, since showErrorAndQuit
            // does not block.
            Platform.openGenericFile(errPath)
        }
      }
    }

    if (!correctArgs)
      showErrorAndQuit(usage, kDirVerifyUsage)
  }
}
