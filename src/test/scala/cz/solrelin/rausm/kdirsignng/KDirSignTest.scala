package cz.solrelin.rausm.kdirsignng

import java.awt.Frame
import java.nio.file.Files
import java.security.MessageDigest
import javax.swing.{JFrame, JTable}

import cz.solrelin.rausm.kdirsignng.Fixtures._
import cz.solrelin.rausm.kdirsignng.Gui._
import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, Verification}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class KDirSignTest {

  private def rows(table: JTable): Seq[Seq[AnyRef]] =
    onEdt((0 until table.getRowCount).map(r => (0 until table.getColumnCount).map(table.getValueAt(r, _))))

  @Test def startLoadsTheFolderArgumentIntoTheTable(): Unit = {
    val dir = folder("a.txt" -> "první", "sub/b.txt" -> "druhý", "Thumbs.db" -> "x")
    KDirSignGuiMain.main(Array(dir.toString))
    val frame = eventually("the main window")(onEdt(Frame.getFrames.collectFirst {
      case f: JFrame if f.isShowing && f.getTitle == Res.signTitle => f
    }))
    try {
      val table = eventually("the table filled")(Some(rows(all(frame, classOf[JTable]).head)).filter(_.length == 3)).map(r => r(1) -> r).toMap
      val sha512 = Checksum.bytesToHex(MessageDigest.getInstance("SHA-512").digest("první".getBytes("UTF-8")))
      assertEquals(Seq(true, "a.txt", sha512), table("a.txt").take(3))
      assertEquals(true, table("sub/b.txt").head)
      assertEquals(false, table("Thumbs.db").head)
    } finally onEdt(frame.dispose())
  }

  @Test def missingPathOrFileGetsItsMessage(): Unit = {
    answering(closing("neexistje"))(onEdt(new KDirSignMainFrame(Some("/nonexistent/kdir"))))
    answering(closing("podepisuje jenom adresáře"))(onEdt(new KDirSignMainFrame(Some(Files.createTempFile("x", ".txt").toString))))
  }

  @Test def earlierProtocolSignatureAndStampResponseComeUnticked(): Unit = {
    val dir = folder("a.txt" -> "x", "Overeni_UOZI.txt" -> "p", "Overeni_UOZI.txt.p7s" -> "s", "Overeni_UOZI.txt.p7s.tsr" -> "t")
    val ticked = model(dir).map(r => r(1) -> r(0)).toMap
    assertEquals(Map("a.txt" -> true, "Overeni_UOZI.txt" -> false, "Overeni_UOZI.txt.p7s" -> false, "Overeni_UOZI.txt.p7s.tsr" -> false), ticked)
  }

  @Test def protoModeWritesTheTickedRows(): Unit = {
    val dir = folder(someFiles: _*)
    withFrame(dir) { frame =>
      frame.config.operMode = "proto"
      frame.config.uoziName = "Jan Novák"
      val table = frame.contentsTable.peer
      onEdt((0 until table.getRowCount).filter(table.getValueAt(_, 1) == "a.txt").foreach(table.setValueAt(false, _, 0)))

      clickSign(frame, " ")
      closing("Nebylo zadáno číslo")(nextDialog())
      assertFalse(Files.exists(Protocol.nameForDir(dir)))

      clickSign(frame, "77/2026")
      closing("Protokol vytvořen")(nextDialog())
      val proto = Protocol.readForDir(dir)
      assertEquals(("77/2026", "Jan Novák"), (proto.cislo, proto.uoziName))
      assertEquals(Seq("sub/b.txt"), proto.checkSums.map(_.file.toString))
    }
  }

  @Test def signingWithoutFolderIsRefused(): Unit = {
    val frame = onEdt(new KDirSignMainFrame(None))
    clickSign(frame, "1")
    closing("Nebyl vybrán adresář")(nextDialog())
    onEdt(frame.dispose())
  }

  @Test def signModeWritesProtocolNamedAfterCertificateAndItsSignature(): Unit = {
    val dir = folder(someFiles: _*)
    val config = Fixtures.config()
    config.operMode = "sign"
    answering(typing(password), closing("podpis připojen")) {
      SignLogic.sign(dir, config, model(dir), "5/2026", DateTime.now)
    }
    val proto = Protocol.nameForDir(dir)
    assertEquals("Jan Novák", Protocol.readFromFile(proto).uoziName)
    val sig = Crypto.signaturePath(proto)
    assertEquals("Jan Novák", Verification.verifySignatureOf(proto, new PFXandTSR(sig, null))(config.getNetworkConfig).subject)
  }

  @Test def wrongPasswordOrCancelSignsNothing(): Unit = {
    val dir = folder(someFiles: _*)
    val config = Fixtures.config()
    config.operMode = "sign"
    try {
      answering(typing("špatné"))(SignLogic.sign(dir, config, model(dir), "5/2026", DateTime.now))
      fail()
    } catch { case _: PFXEception => }
    try {
      answering(cancelling)(SignLogic.sign(dir, config, model(dir), "5/2026", DateTime.now))
      fail()
    } catch { case _: InterruptedException => }
    assertFalse(Files.exists(Protocol.nameForDir(dir)))
  }

  @Test def unexpectedErrorWritesTheErrorLog(): Unit = {
    withFrame(folder(someFiles: _*)) { frame =>
      frame.config.proxySelection = "neznámá"
      clickSign(frame, "1")
      closing("chybový log uložen")(nextDialog())
      assertTrue(read(frame.config.errorPath).contains("MatchError"))
    }
  }
}
