/*
 * Main window for signing a directory: a directory passed as initialDir or picked with the chooser
 * button goes to directorySelected, which checksums it on a background thread and shows progress
 * in a separate window. The resulting rows fill the table and are kept in modelCache. The Sign
 * button handler checks the number field and modelCache, then hands the directory, config, number,
 * rows and picked date to SignLogic.sign and turns each recognised exception type into its own
 * dialog. The three buttons are disabled while checksumming runs and re-enabled afterwards.
 */
package cz.solrelin.rausm.kdirsignng

import java.net.{ConnectException, MalformedURLException, UnknownHostException}
import java.nio.file.{Files, Path, Paths}
import javax.net.ssl.SSLHandshakeException
import javax.swing.{BoxLayout, JFrame, JLabel, JPanel}
import javax.swing.SwingUtilities._

import com.michaelbaranov.microba.calendar.DatePicker
import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, TimestampNotIssuedException, TimestampValidationException}
import org.joda.time.DateTime

import scala.swing.{BoxPanel, Button, Frame, Label, Orientation, ScrollPane, Table, TextField}
import scala.swing.Swing._
import scala.swing.event.ButtonClicked
import Res._
import cz.solrelin.rausm.kdirsignng.gui.ConfigDialog


class KDirSignMainFrame(initialDir: Option[String]) extends Frame {
  private var checksumCache: Option[Seq[Checksum]] = None
  /**
   * Written on the checksum thread and read on the event thread by signButtonClicked; the Sign
   * button is disabled while it is being rebuilt, so the two do not overlap.
   */
  private var modelCache: Array[Array[Any]] = null

  /**
   * Shared with ConfigDialog, which edits it, and with SignLogic.sign; its errorPath is where
   * unexpected failures are logged.
   */
  val config = new Config

  title = signTitle

  val cisloField = new TextField(10) {
    // Capping the size at the preferred size keeps the 10-column field from stretching across the
    // horizontal box.
    maximumSize = preferredSize
  }
  val datePicker = new DatePicker()
  // Bounds the picker to 200–300 pixels wide and 30 high, because BoxLayout would otherwise let it
  // grow freely.
  datePicker.setMinimumSize(new java.awt.Dimension(200,0))
  datePicker.setMaximumSize(new java.awt.Dimension(300,30))
  val topRow = new BoxPanel(Orientation.Horizontal) {
    border = EmptyBorder(5, 5, 5, 5)
    contents ++= Seq(
      new Label("Číslo z evidence ověřovaných výsledků"),
      HStrut(8),
      cisloField,
      HStrut(8),
      HGlue,
      new Label("Datum z evidence ověřovaných výsledků"),
      HStrut(8)
    )
    // the date picker is a plain Swing component, so it goes straight into the peer
    this.peer.add(datePicker)
    // Unlimited width but a height capped at the preferred height, so the vertical box gives all
    // extra height to the table.
    maximumSize = new java.awt.Dimension(Short.MaxValue, preferredSize.height)
  }
  val contentsTable = new Table {
    model = new MyTableModel(Array[Array[Any]](), MyTableModel.checksumColumns)
  }
  // Column indices refer to MyTableModel.checksumColumns; columns 0 and 3 are capped at 60 and 150
  // pixels, and the rest share the remaining width.
  contentsTable.peer.getColumnModel.getColumn(0).setMaxWidth(60)
  contentsTable.peer.getColumnModel.getColumn(3).setMaxWidth(150)
  val dirField = new TextField() {
    editable = false
  }
  val selectDirButton = new Button(" ... ")
  val signButton = new Button("Podepsat")
  val configButton = new Button("Nastavení")
  val bottomRow = new BoxPanel(Orientation.Horizontal) {
    border = EmptyBorder(5, 5, 5, 5)
    contents ++= Seq(
      new Label("Adresář"),
      HStrut(8),
      dirField,
      HStrut(8),
      selectDirButton,
      HStrut(20),
      HGlue,
      signButton,
      HStrut(8),
      configButton
    )
    maximumSize = new java.awt.Dimension(Short.MaxValue, preferredSize.height)
  }
  contents = new BoxPanel(Orientation.Vertical) {
    border = EmptyBorder(5, 5, 5, 5)
    contents.append(
      topRow,
      new ScrollPane(contentsTable),
      bottomRow
    )
  }
  peer.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
  pack()
  // Set after pack, so the window cannot shrink below its packed layout.
  minimumSize = preferredSize

  listenTo(selectDirButton, signButton, configButton)

  // invokeLater defers the first directory until construction has finished and the current event
  // has been handled.
  for (firstDir <- initialDir.map(Paths.get(_))) {
    invokeLater(new Runnable() {
      override def run(): Unit = directorySelected(firstDir)
    })
  }

  reactions += {
    case ButtonClicked(`selectDirButton`) =>
      // An empty field means no directory has been chosen yet, so the chooser opens on the working
      // directory.
      val openOn = Paths.get(dirField.text match {
        case "" => "."
        case _ => dirField.text
      })
      // The chooser result is mapped, so cancelling does nothing and only a chosen directory
      // reaches directorySelected.
      Util.chooseDir(chooseSignedDir, openOn, contents(0))
        .map(directorySelected(_))

    case ButtonClicked(`signButton`) => signButtonClicked

    case ButtonClicked(`configButton`) =>
      val dialog = new ConfigDialog(config, peer)
      dialog.showAndUpdate()
  }

  /**
   * Called when the Sign button is clicked. Performs the sign operation.
   */
  def signButtonClicked: Unit = {
    val dir = Paths.get(dirField.text)
    // The number is checked before the table rows, and either failure shows an information dialog
    // and returns without calling SignLogic.
    if (cisloField.text.trim() == "") {
      javax.swing.JOptionPane.showMessageDialog(
        null,
        "Nebylo zadáno číslo z evidence ověřovaných výsledků",
        "Nemohu vytvořit protokol",
        javax.swing.JOptionPane.INFORMATION_MESSAGE)
      return
    } else if (modelCache == null || modelCache.length < 1) {
      javax.swing.JOptionPane.showMessageDialog(
        null,
        "Nebyl vybrán adresář nebo adresář neobsahuje soubory",
        "Není co podepisovat",
        javax.swing.JOptionPane.INFORMATION_MESSAGE)
      return
    }

    try {
      // The picker's date is converted to a joda DateTime; an exception escaping sign is handled
      // by the first matching case below.
      SignLogic.sign(dir, config, modelCache, cisloField.text, new DateTime(datePicker.getDate))
    } catch {
      case e: InterruptedException => // no message needs to be displayed
      case e: PFXException => javax.swing.JOptionPane.showMessageDialog(
        null,
        e.getMessage,
        "Špatné heslo",
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: TimestampValidationException => javax.swing.JOptionPane.showMessageDialog(
        null,
        e.getMessage,
        Res.timestampValidationFailed,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: TimestampNotIssuedException =>
        // delete cached timestamp response
        val proto = Protocol.nameForDir(dir)
        Util.exn2nothing(Files.delete(Crypto.timestampResponsePath(proto)))
        Util.exn2nothing(Files.delete(Crypto.timestampResponsePath(Crypto.signaturePath(proto))))

        javax.swing.JOptionPane.showMessageDialog(
          null,
          e.getMessage,
          Res.timestampNotIssued,
          javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: PFXException => javax.swing.JOptionPane.showMessageDialog(
        null,
        e.getMessage,
        Res.missingCertificateFile,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: MalformedURLException => javax.swing.JOptionPane.showMessageDialog(
        null,
        Res.translateMalformedUrl(e.getMessage),
        Res.malformedURL,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: ConnectException => javax.swing.JOptionPane.showMessageDialog(
        null,
        Res.formatConnectErrorMsg(e.getMessage),
        Res.connectionProblems,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: TSAHTTPException => javax.swing.JOptionPane.showMessageDialog(
        null,
        Res.formatNotIssuedErrorMsg(e.getMessage),
        Res.tsaError,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: SSLHandshakeException => javax.swing.JOptionPane.showMessageDialog(
        null,
        Res.formatSSLErrorMsg(e.getMessage),
        Res.sslHandshakeError,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      case e: UnknownHostException => javax.swing.JOptionPane.showMessageDialog(
        null,
        Res.formatUnknownHostErrorMsg(e.getMessage),
        Res.unknownHost,
        javax.swing.JOptionPane.ERROR_MESSAGE)
      // This catch-all must stay last, since an earlier Exception case would swallow every
      // specific case above. It saves the log, tells the user where it is, then opens it.
      case e: Exception =>
        Util.saveErrorLog(signTitle, e, config.errorPath)

        val errPathStr = config.errorPath.toString
        val msg = "Došlo k neočekávané vyjímce, chybový log uložen do '" + errPathStr + "'\n" +
          "S trochou štěstí by se měl automaticky otevřít v textovém editoru\n" +
          "Pošlete prosím chybový log na adresu chyby@podpora.example.\n" +
          "Pomůžete odstranit chybu nebo zlepšit hlášení chyb."
        javax.swing.JOptionPane.showMessageDialog(
          null,
          msg,
          "Chyba",
          javax.swing.JOptionPane.INFORMATION_MESSAGE)

        // display error log
        Platform.openGenericFile(config.errorPath)

    }

  }

  /**
   * Called when a directory is selected. Computes the checksums, enables the rest of the GUI
   * and displays the computed checksums in the table.
   */
  def directorySelected(dir: Path): Unit = {
    // add window that displays checksumming progress
    val frm = new JFrame("Počítám checksumy:")
    // This local panel shadows the frame's own contents inside this method.
    val contents = new JPanel()
    contents.setLayout(new BoxLayout(contents, BoxLayout.PAGE_AXIS))
    val fnameLbl = new JLabel("   ")
    val doneLbl = new JLabel("   ")
    contents.add(fnameLbl)
    contents.add(doneLbl)
    // The progress window ignores the close button; it is disposed only by the finally block once
    // checksumming ends.
    frm.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE)
    frm.add(contents)
    frm.pack()
    // A fixed 800×70 size set after pack leaves room for long file names.
    frm.setSize(800, 70)

    // Progress callback for Checksum.ofDirectory. invokeAndWait blocks the checksum thread until
    // both labels are repainted, so it must only be called off the event thread, as the worker
    // below does.
    def updateLabel(label: String, done: String): Unit = {
      invokeAndWait(new Runnable() {
        override def run(): Unit = {
          fnameLbl.setText(label)
          doneLbl.setText(done)
          frm.validate()
          frm.repaint()
        }
      })
    }

    val f = dir.toFile
    // Missing paths and plain files are rejected before any window or thread is created.
    if (!f.exists()) {
      javax.swing.JOptionPane.showMessageDialog(
        null,
        s"Adresář $dir neexistje ...",
        "Nemohu pokračovat",
        javax.swing.JOptionPane.INFORMATION_MESSAGE)
    } else if (!dir.toFile.isDirectory()) {
      javax.swing.JOptionPane.showMessageDialog(
        null,
        s"KDirSign podepisuje jenom adresáře ...",
        "Nemohu pokračovat",
        javax.swing.JOptionPane.INFORMATION_MESSAGE)
    } else {
      // Showing the window here and then doing the work on a new thread keeps the event thread
      // free to repaint the progress labels.
      frm.setVisible(true)
      (new Thread(new Runnable {
        override def run(): Unit = {
          // The components are changed on the Swing event thread.
          invokeAndWait(new Runnable() {
            override def run(): Unit = {
              selectDirButton.enabled = false
              signButton.enabled = false
              configButton.enabled = false
              dirField.text = dir.toString
            }
          })
          try {
            // updateLabel is passed in so each file's progress reaches the window while this
            // thread keeps working.
            val checksums = Checksum.ofDirectory(dir, updateLabel)
            checksumCache = Some(checksums)
            // signButtonClicked passes this array to SignLogic.sign; null until the first directory
            // finishes, and empty for a directory with no files or whose checksumming failed.
            modelCache = checksums.map(_.asTableRow(dir)).toArray
          } catch {
            case e: Exception =>
              // Emptying the cache makes signButtonClicked report that there is nothing to sign.
              // The error dialog is queued rather than awaited, so this thread does not block on
              // it.
              modelCache = Array()
              invokeLater(new Runnable() {
                override def run(): Unit = javax.swing.JOptionPane.showMessageDialog(
                  null,
                  s"Nepodařilo se spočítat checksumy adresáře $dir: $e",
                  "Nemohu pokračovat",
                  javax.swing.JOptionPane.INFORMATION_MESSAGE)
              })
          } finally {
            // The progress window closes and the buttons come back however checksumming ended.
            invokeAndWait(new Runnable() {
              override def run(): Unit = {
                (contentsTable.model.asInstanceOf[MyTableModel]).replaceData(modelCache)
                frm.dispose()
                selectDirButton.enabled = true
                signButton.enabled = true
                configButton.enabled = true
              }
            })
          }
        }
      })).start()
    }

  }

}
