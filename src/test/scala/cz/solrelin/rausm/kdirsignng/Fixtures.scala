package cz.solrelin.rausm.kdirsignng

import java.awt.{Component, Container, EventQueue, Window}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.cert.X509Certificate
import javax.swing.{JDialog, JOptionPane, JPasswordField, SwingUtilities}

import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, PFXCertificateSource, TrustStoreUtil}
import cz.solrelin.rausm.kdirsignng.stubs.{StubPki, StubTsa}
import org.bouncycastle.asn1.{ASN1Encodable, ASN1ObjectIdentifier}
import org.joda.time.DateTime

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** Test keys, folders and settings. */
object Fixtures {
  Crypto.init()
  val password = "heslo"
  val tsaUser = "tsauser"
  private val rootName = "CN=Test Root,O=Test"
  private val rootKey = StubPki.keyPair()
  private val root = StubPki.certificate(rootName, rootKey.getPublic, rootName, rootKey.getPrivate, 20, StubPki.caExtension)
  val tsa: StubTsa = new StubTsa(0, tsaUser, password, Files.createTempDirectory("stub-tsa")).start()
  System.setProperty("javax.net.ssl.trustStore", tsa.trustStoreFile.toString)
  System.setProperty("javax.net.ssl.trustStorePassword", "changeit")

  // The test root and the stand-in TSA's root go into the program's trust store before
  // TrustStoreUtil loads it; the shipped file is put back afterwards.
  locally {
    val shipped = Files.readAllBytes(Config.truststoreFile)
    val store = StubPki.keyStore("JKS", "", None, root)
    store.setCertificateEntry("tsa-root", tsa.root)
    StubPki.save(store, Config.truststoreFile, new String(Config.truststorePassword))
    try TrustStoreUtil.store finally Files.write(Config.truststoreFile, shipped)
  }

  /** A PKCS12 file with a new key and its certificate, issued by the trusted test root or self-signed. */
  def p12(cn: String, byRoot: Boolean = true, extensions: Seq[(ASN1ObjectIdentifier, Boolean, ASN1Encodable)] = Nil): (Path, X509Certificate) = {
    val key = StubPki.keyPair()
    val subject = s"CN=$cn,O=Test"
    val cert =
      if (byRoot) StubPki.certificate(subject, key.getPublic, rootName, rootKey.getPrivate, 2, extensions: _*)
      else StubPki.certificate(subject, key.getPublic, subject, key.getPrivate, 2, extensions: _*)
    (StubPki.save(StubPki.keyStore("PKCS12", password, Some(key.getPrivate), cert), Files.createTempFile("signer", ".p12"), password), cert)
  }

  def rootSigned = (rootName, rootKey.getPrivate)

  lazy val signer: Path = p12("Jan Novák")._1

  def folder(files: (String, String)*): Path = {
    val dir = Files.createTempDirectory("kdir")
    for ((name, text) <- files) {
      val file = dir.resolve(name)
      Files.createDirectories(file.getParent)
      Files.write(file, text.getBytes(UTF_8))
    }
    dir
  }

  val someFiles = Seq("a.txt" -> "první", "sub/b.txt" -> "druhý")

  /** A folder signed through the program's own code and stamped by the stand-in TSA; recode may rewrite the protocol first. */
  def signedFolder(p12: Path = signer, name: String = "Jan Novák", recode: Path => Unit = _ => ()): Path = {
    val dir = folder(someFiles: _*)
    val proto = Protocol.makeForDir(dir, name, "123/2026", DateTime.now).saveInDir(dir)
    recode(proto)
    val sig = PFXCertificateSource(p12, password.toCharArray).sign(proto)
    Files.write(Crypto.timestampResponsePath(sig), tsa.respond(Crypto.timestampRequestFor(sig).getEncoded))
    dir
  }

  /** The table rows that the main window makes of the folder. */
  def model(dir: Path): Array[Array[Any]] = Checksum.ofDirectory(dir, null).map(_.asTableRow(dir)).toArray

  /** A main window on the folder, built and shown as KDirSignGuiMain.createGui does, once its table has filled. */
  def withFrame(dir: Path)(body: KDirSignMainFrame => Unit): Unit = {
    val frame = Gui.onEdt { val f = new KDirSignMainFrame(Some(dir.toString)); f.visible = true; f }
    try {
      frame.config.tempDir = Files.createTempDirectory("kdir-temp").toString
      val files = Checksum.tree(dir).length
      Gui.eventually("the table filled")(Some(()).filter(_ => Gui.onEdt(frame.contentsTable.peer.getRowCount) == files))
      body(frame)
    } finally Gui.onEdt(frame.dispose())
  }

  def clickSign(frame: KDirSignMainFrame, cislo: String): Unit = {
    Gui.onEdt(frame.cisloField.text = cislo)
    Gui.later(frame.signButton.peer.doClick())
  }

  /** The signature file of the folder's protocol. */
  def signatureOf(dir: Path): Path = Crypto.signaturePath(Protocol.nameForDir(dir))

  def config(): Config = {
    val config = new Config
    config.tempDir = Files.createTempDirectory("kdir-temp").toString
    config.userCert = signer.toString
    config.tsaUrl = tsa.url
    config.tsaUser = tsaUser
    config.proxySelection = "none"
    config
  }

  def read(file: Path): String = new String(Files.readAllBytes(file), UTF_8)

  /** Runs the block with signConfig.txt beside the code put back as it was afterwards. */
  def keepingConfigFile[A](block: => A): A = {
    val saved = if (Files.exists(Config.defaultConfig)) Some(Files.readAllBytes(Config.defaultConfig)) else None
    try block finally saved match {
      case Some(bytes) => Files.write(Config.defaultConfig, bytes)
      case None => Files.deleteIfExists(Config.defaultConfig)
    }
  }
}

/** Finds the dialogs the program shows and answers them. */
object Gui {
  private val seen = mutable.Set[Window]()

  def onEdt[A](block: => A): A =
    if (EventQueue.isDispatchThread) block
    else {
      var result: Option[A] = None
      SwingUtilities.invokeAndWait(new Runnable { def run(): Unit = result = Some(block) })
      result.get
    }

  def later(block: => Unit): Unit = SwingUtilities.invokeLater(new Runnable { def run(): Unit = block })

  def eventually[A](what: String)(probe: => Option[A]): A = {
    val end = System.currentTimeMillis + 30000
    while (System.currentTimeMillis < end) {
      probe.foreach(found => return found)
      Thread.sleep(50)
    }
    throw new AssertionError(s"timed out waiting for $what")
  }

  /** The next dialog that shows and was not handed out before. */
  def nextDialog(): JDialog = eventually("a dialog") {
    onEdt(Window.getWindows.collectFirst { case d: JDialog if d.isShowing && !seen(d) => seen += d; d })
  }

  def all[T](root: Component, kind: Class[T]): Seq[T] = {
    val here = if (kind.isInstance(root)) Seq(kind.cast(root)) else Nil
    here ++ (root match {
      case c: Container => c.getComponents.toSeq.flatMap(all(_, kind))
      case _ => Nil
    })
  }

  def pane(d: JDialog): JOptionPane = all(d, classOf[JOptionPane]).head

  def message(d: JDialog): String = d.getTitle + "\n" + onEdt(pane(d).getMessage.toString)

  def choose(d: JDialog, option: Int): Unit = onEdt(pane(d).setValue(option))

  /** Steps that answer the dialogs in turn. */
  def typing(pass: String): JDialog => Unit = d => {
    onEdt(all(d, classOf[JPasswordField]).head.setText(pass))
    choose(d, JOptionPane.OK_OPTION)
  }
  val cancelling: JDialog => Unit = d => choose(d, JOptionPane.CANCEL_OPTION)
  def closing(expected: String): JDialog => Unit = d => {
    val text = message(d)
    choose(d, JOptionPane.OK_OPTION)
    assert(text.contains(expected), s"'$expected' not in: $text")
  }

  /** Runs the action while the steps answer the dialogs it shows. */
  def answering[A](steps: (JDialog => Unit)*)(action: => A): A = {
    val helper = Future(steps.foreach(step => step(nextDialog())))
    val result = try action finally Await.ready(helper, 60.seconds)
    helper.value.get.get
    result
  }
}
