/*
 * Tests of the signing side. Each test builds a folder through Fixtures, then either drives the
 * main window on the event dispatch thread or calls SignLogic.sign directly. The dialogs the code
 * shows are answered with Gui.answering or Gui.nextDialog, using closing, typing or cancelling
 * steps. The outcome is read from the table rows, from the protocol file written into the folder,
 * and from its signature file. Because nextDialog hands out only dialogs it has not seen before, a
 * dialog left showing and unanswered would be taken by a later nextDialog.
 */
package cz.solrelin.rausm.kdirsignng

import java.awt.Frame
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import javax.swing.{JFrame, JTable}

import cz.solrelin.rausm.kdirsignng.Fixtures._
import cz.solrelin.rausm.kdirsignng.Gui._
import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, PKCS12Signer, Verification}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class KDirSignTest {

  /**
   * Every cell is read inside one invokeAndWait task, so no other event-thread work runs between
   * the reads.
   */
  private def rows(table: JTable): Seq[Seq[AnyRef]] =
    onEdt((0 until table.getRowCount).map(r => (0 until table.getColumnCount).map(table.getValueAt(r, _))))

  @Test def startLoadsTheFolderArgumentIntoTheTable(): Unit = {
    val dir = folder("a.txt" -> "první", "sub/b.txt" -> "druhý", "Thumbs.db" -> "x")
    KDirSignGuiMain.main(Array(dir.toString))
    // The window is polled for by its title among the showing frames, within the 30-second limit
    // of eventually, since it can appear after main returns.
    val frame = eventually("the main window")(onEdt(Frame.getFrames.collectFirst {
      case f: JFrame if f.isShowing && f.getTitle == Res.signTitle => f
    }))
    try {
      // Rows are keyed by column 1, the relative path. Polling goes on until all three files are
      // listed, Thumbs.db included.
      val table = eventually("the table filled")(Some(rows(all(frame, classOf[JTable]).head)).filter(_.length == 3)).map(r => r(1) -> r).toMap
      val sha512 = Checksum.bytesToHex(MessageDigest.getInstance("SHA-512").digest("první".getBytes("UTF-8")))
      // Column 0 is the tick and column 2 the hex SHA-512 of the file's UTF-8 bytes, which is
      // computed again here with MessageDigest for comparison.
      assertEquals(Seq(true, "a.txt", sha512), table("a.txt").take(3))
      assertEquals(true, table("sub/b.txt").head)
      // Thumbs.db is listed but starts unticked.
      assertEquals(false, table("Thumbs.db").head)
      assertEquals(4, MyTableModel.fromDirectoryChecksums(Checksum.ofDirectory(dir, null), dir).getColumnCount)
    } finally onEdt(frame.dispose())
  }

  @Test def missingPathOrFileGetsItsMessage(): Unit = {
    // Each constructor shows its message while running on the event thread, and answering closes
    // it from the helper thread, so onEdt returns only after OK is pressed.
    answering(closing("neexistje"))(onEdt(new KDirSignMainFrame(Some("/nonexistent/kdir"))))
    answering(closing("podepisuje jenom adresáře"))(onEdt(new KDirSignMainFrame(Some(Files.createTempFile("x", ".txt").toString))))
  }

  @Test def folderThatCannotBeChecksummedGetsItsMessageAndFreesTheWindow(): Unit = {
    val dir = folder("a.txt" -> "x")
    // DOS attributes that cannot be read, as a foreign tool may have written them
    Files.getFileAttributeView(dir.resolve("a.txt"), classOf[UserDefinedFileAttributeView]).write("DOSATTRIB", UTF_8.encode("nečitelné"))
    // The constructor returns before the failure dialog shows; otherwise invokeAndWait would block
    // and nextDialog below would never run.
    val frame = onEdt(new KDirSignMainFrame(Some(dir.toString)))
    try {
      closing("Nepodařilo se spočítat checksumy")(nextDialog())
      // After the failure all three buttons are enabled again, and the progress window titled
      // "Počítám checksumy:" is no longer showing.
      assertTrue(onEdt(frame.selectDirButton.enabled && frame.signButton.enabled && frame.configButton.enabled))
      assertFalse(onEdt(Frame.getFrames.exists(f => f.isShowing && f.getTitle == "Počítám checksumy:")))
      // The failed folder counts as no folder chosen, so signing is refused with the same message
      // as in signingWithoutFolderIsRefused.
      clickSign(frame, "1")
      closing("Nebyl vybrán adresář")(nextDialog())
    } finally onEdt(frame.dispose())
  }

  @Test def earlierProtocolSignatureAndStampResponseComeUnticked(): Unit = {
    val dir = folder("a.txt" -> "x", "Overeni_UOZI.txt" -> "p", "Overeni_UOZI.txt.p7s" -> "s", "Overeni_UOZI.txt.p7s.tsr" -> "t")
    // Maps each relative path to its tick. The files named after the protocol, its .p7s and its
    // .p7s.tsr start unticked, and any other file starts ticked.
    val ticked = model(dir).map(r => r(1) -> r(0)).toMap
    assertEquals(Map("a.txt" -> true, "Overeni_UOZI.txt" -> false, "Overeni_UOZI.txt.p7s" -> false, "Overeni_UOZI.txt.p7s.tsr" -> false), ticked)
  }

  @Test def protoModeWritesTheTickedRows(): Unit = {
    val dir = folder(someFiles: _*)
    withFrame(dir) { frame =>
      frame.config.operMode = "proto"
      frame.config.uoziName = "Jan Novák"
      val table = frame.contentsTable.peer
      // Unticks the a.txt row through the table itself, on the event thread, so the protocol
      // should list only sub/b.txt.
      onEdt((0 until table.getRowCount).filter(table.getValueAt(_, 1) == "a.txt").foreach(table.setValueAt(false, _, 0)))

      // A number made of a single space counts as missing, and the check below shows no protocol
      // file is written.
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
    // The first step types the PKCS12 password into its dialog; the second closes the dialog that
    // reports the signature was attached.
    answering(typing(password), closing("podpis připojen")) {
      SignLogic.sign(dir, config, model(dir), "5/2026", DateTime.now)
    }
    val proto = Protocol.nameForDir(dir)
    assertEquals("Jan Novák", Protocol.readFromFile(proto).uoziName)
    val sig = Crypto.signaturePath(proto)
    // The signature is checked twice: Verification returns the subject name of the signer, and
    // PKCS12Signer checks the raw protocol bytes against the raw signature bytes.
    assertEquals("Jan Novák", Verification.verifySignatureOf(proto, new PFXandTSR(sig, null))(config.getNetworkConfig).subject)
    assertTrue(new PKCS12Signer(signer, password.toCharArray).validSignature(Files.readAllBytes(proto), Files.readAllBytes(sig)))
  }

  /**
   * doAes output is a 16-byte IV followed by the ciphertext, and the AES key is the SHA-256 of the
   * string's UTF-8 bytes. Because of this, a plain CBC cipher built here decrypts it.
   */
  @Test def aesWithAStringKeyGivesItsIvAndDecrypts(): Unit = {
    val out = Crypto.doAes("tajné".getBytes("UTF-8"), "klíč").toArray
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    val key = MessageDigest.getInstance("SHA-256").digest("klíč".getBytes("UTF-8"))
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(out.take(16)))
    assertEquals("tajné", new String(cipher.doFinal(out.drop(16)), "UTF-8"))
  }

  @Test def wrongPasswordOrCancelSignsNothing(): Unit = {
    val dir = folder(someFiles: _*)
    val config = Fixtures.config()
    config.operMode = "sign"
    try {
      // A wrong password ends in PFXException.
      answering(typing("špatné"))(SignLogic.sign(dir, config, model(dir), "5/2026", DateTime.now))
      fail()
    } catch { case _: PFXException => }
    try {
      // Cancel ends in InterruptedException instead.
      answering(cancelling)(SignLogic.sign(dir, config, model(dir), "5/2026", DateTime.now))
      fail()
    } catch { case _: InterruptedException => }
    assertFalse(Files.exists(Protocol.nameForDir(dir)))
  }

  @Test def unexpectedErrorWritesTheErrorLog(): Unit = {
    withFrame(folder(someFiles: _*)) { frame =>
      // An unknown proxy selection leads to a MatchError; the window reports it in a dialog and
      // writes it to config.errorPath.
      frame.config.proxySelection = "neznámá"
      clickSign(frame, "1")
      closing("chybový log uložen")(nextDialog())
      assertTrue(read(frame.config.errorPath).contains("MatchError"))
    }
  }
}
