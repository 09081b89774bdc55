/*
 * Tests of verification. Folders are signed and stamped through Fixtures.signedFolder, optionally
 * altered, and then checked with VerifyLogic.verifyDirectory or KDirVerifyMain.main. A successful
 * check returns true and writes an HTML report to config.verifyProtoPath, which verified reads
 * back and section cuts at its <h3> headings. A refused check returns false and shows a message,
 * which refused reads without answering. To cover revocation, CRLs are served from a local HTTP
 * server; to cover embedded time stamps, the CMS signature is rebuilt with Bouncy Castle.
 */
package cz.solrelin.rausm.kdirsignng

import java.math.BigInteger
import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Path}
import java.security.cert.X509Certificate
import java.util.Date

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import cz.solrelin.rausm.kdirsignng.Fixtures._
import cz.solrelin.rausm.kdirsignng.crypto.Crypto
import org.bouncycastle.asn1.{ASN1EncodableVector, ASN1Primitive, DERSet}
import org.bouncycastle.asn1.cms.{Attribute, AttributeTable}
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509._
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cms.{CMSSignedData, SignerInformation, SignerInformationStore}
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.tsp.{TSPAlgorithms, TimeStampResponse}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class KDirVerifyTest {

  /**
   * Fails the test unless verification succeeds, then returns the report read as UTF-8.
   */
  private def verified(dir: Path): String = {
    val config = Fixtures.config()
    assertTrue(VerifyLogic.verifyDirectory(dir, config))
    read(config.verifyProtoPath)
  }

  /** The part of the report under the heading. */
  private def section(report: String, heading: String): String =
    // After the split each piece starts with its heading text. get throws NoSuchElementException
    // when no piece starts with the heading asked for.
    report.split("<h3>").find(_.startsWith(heading)).get

  /** verifyDirectory refuses the folder: its message shows, and the dialog stays open (closing it exits). */
  private def refused(dir: Path, expected: String): Unit = {
    assertFalse(VerifyLogic.verifyDirectory(dir, Fixtures.config()))
    assertTrue(Gui.message(Gui.nextDialog()).contains(expected))
  }

  @Test def reportListsSameChangedNewAndMissingFiles(): Unit = {
    val dir = signedFolder()
    val report = verified(dir)
    assertTrue(section(report, "Shodné").contains("sub/b.txt"))
    assertTrue(report.contains("Jan Novák"))
    assertTrue(report.contains("Stub TSA"))
    // Only a 12-character prefix of the current time, formatted by Util, is looked for, which
    // leaves room for the time spent between stamping and this check.
    assertTrue(report.contains(Util.formatDateTime(org.joda.time.DateTime.now).take(12)))

    // One file is changed, one added and one deleted. The second report must put each in its own
    // section and leave no .txt name among the matching files.
    Files.write(dir.resolve("a.txt"), "změněný".getBytes("UTF-8"))
    Files.write(dir.resolve("c.txt"), "nový".getBytes("UTF-8"))
    Files.delete(dir.resolve("sub/b.txt"))
    val changed = verified(dir)
    assertTrue(section(changed, "Změněné").contains("a.txt"))
    assertTrue(section(changed, "Přebývající").contains("c.txt"))
    assertTrue(section(changed, "Chybějící").contains("sub/b.txt"))
    assertFalse(section(changed, "Shodné").contains(".txt"))
  }

  @Test def chainToTrustedRootVerifiesAndSelfSignedIsReported(): Unit = {
    val trusted = verified(signedFolder())
    // Both the signer's chain and the TSA's chain lead to roots that Fixtures placed in the trust
    // store, so both rows read Ok.
    assertTrue(trusted.contains("<th>Ověření certifikátu</th><td>Ok</td>"))
    assertTrue(trusted.contains("<th>Ověření certifikátu TSA</th><td>Ok</td>"))
    // A self-signed signer still lets verification return true; the report notes the self-signed
    // certificate instead.
    val selfSigned = verified(signedFolder(p12("Sám Sebou", byRoot = false)._1))
    assertTrue(selfSigned.contains("Certifikát je podepsaný sám sebou"))
  }

  @Test def revokedCertificateOnLocalCrlIsReportedAndStaleCrlIsNotTrusted(): Unit = {
    // Port 0 lets the system pick a free port on the loopback address, and the CRL URLs read it
    // back from getAddress.
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.start()
    val day = 24 * 3600 * 1000L
    /** A signer whose certificate names a CRL at the path, where the root's CRL made by fill is served. */
    def signerWithCrl(path: String)(fill: (X509v2CRLBuilder, X509Certificate) => Unit): (Path, String) = {
      val crlUrl = s"http://localhost:${server.getAddress.getPort}$path"
      val point = new DistributionPoint(new DistributionPointName(
        new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)
      val (p12File, cert) = p12("Revokovaný", extensions = Seq((Extension.cRLDistributionPoints, false, new CRLDistPoint(Array(point)))))
      val (issuer, issuerKey) = rootSigned
      // The CRL is issued by the test root with a thisUpdate two days in the past.
      val crl = new X509v2CRLBuilder(new X500Name(issuer), new Date(System.currentTimeMillis - 2 * day))
      fill(crl, cert)
      val crlBytes = crl.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(issuerKey)).getEncoded
      server.createContext(path, new HttpHandler {
        override def handle(exchange: HttpExchange): Unit = {
          exchange.sendResponseHeaders(200, crlBytes.length)
          exchange.getResponseBody.write(crlBytes)
          exchange.close()
        }
      })
      (p12File, crlUrl)
    }
    try {
      // The CRL lists the signer's serial number with reason keyCompromise, and the report must
      // name the URL of the CRL that lists it.
      val (revoked, revokedUrl) = signerWithCrl("/CRL/Revoked")((crl, cert) => crl.addCRLEntry(cert.getSerialNumber, new Date, CRLReason.keyCompromise))
      assertTrue(verified(signedFolder(revoked)).contains("Cerifiát je revokovaný na CRL: " + revokedUrl))
      // A nextUpdate one day in the past makes this CRL out of date, and the report must say it
      // cannot check the CRL.
      val (stale, _) = signerWithCrl("/stale")((crl, _) => crl.setNextUpdate(new Date(System.currentTimeMillis - day)))
      assertTrue(verified(signedFolder(stale)).contains("Nemohu ověřit CRL"))
    } finally server.stop(0)
  }

  @Test def signatureWithEmbeddedStampVerifies(): Unit = {
    val dir = signedFolder()
    val sigFile = signatureOf(dir)
    // Deleting the .tsr file leaves the stamp inside the signature as the only one.
    Files.delete(Crypto.timestampResponsePath(sigFile))
    val signed = new CMSSignedData(Files.readAllBytes(sigFile))
    val signer = signed.getSignerInfos.getSigners.asScala.head.asInstanceOf[SignerInformation]
    // The signer's signature value is stamped with nonce 1 and SHA-512, because a
    // signatureTimeStampToken attribute covers the signature value.
    val query = Crypto.timestampRequestFor(signer.getSignature, BigInteger.ONE, TSPAlgorithms.SHA512)
    val token = new TimeStampResponse(tsa.respond(query.getEncoded)).getTimeStampToken.getEncoded
    val attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token)))
    // The token becomes the signer's only unsigned attribute, and the CMS data is written back
    // with that signer swapped in.
    val stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(new ASN1EncodableVector { add(attribute) }))
    Files.write(sigFile, CMSSignedData.replaceSigners(signed, new SignerInformationStore(Seq(stamped).asJava)).getEncoded)

    val report = verified(dir)
    assertTrue(report.contains("Stub TSA"))
    assertTrue(section(report, "Shodné").contains("a.txt"))
  }

  @Test def protocolInCp1250OrWithBomReadsLikeUtf8(): Unit = {
    val name = "Žluťoučký kůň"
    // One recoding rewrites the protocol in CP1250 and the other prepends a byte order mark in
    // UTF-8. Both run before signing, so the signature covers the recoded bytes.
    val recodings: Seq[Path => Unit] = Seq(
      proto => Files.write(proto, read(proto).getBytes("CP1250")),
      proto => Files.write(proto, ("\uFEFF" + read(proto)).getBytes("UTF-8")))
    for (recode <- recodings) {
      val report = verified(signedFolder(name = name, recode = recode))
      // The name with diacritics must reach the report unchanged from either encoding.
      assertTrue(report.contains(s"<th>Jméno v protokolu</th><td>$name</td>"))
      assertTrue(section(report, "Shodné").contains("a.txt"))
    }
  }

  @Test def protocolChangedAfterSigningIsRefused(): Unit = {
    val dir = signedFolder()
    val proto = Protocol.nameForDir(dir)
    // Changing only the number after signing is enough for the protocol to no longer match its
    // signature.
    Files.write(proto, read(proto).replace("123/2026", "124/2026").getBytes("UTF-8"))
    refused(dir, "Protokol se od podpisu změnil")
  }

  @Test def oldMissingOrMalformedProtocolIsRefused(): Unit = {
    // A protocol in an older layout: header, number, date, name, separator and a line with a
    // 40-character hex checksum, joined with CRLF.
    val old = folder("a.txt" -> "x", "Overeni_UOZI.txt" ->
      Seq(Protocol.protoHeader, "1", "1.1.2010", "Jan", Protocol.separator, "a.txt;" + "AB" * 20).mkString("\r\n"))
    refused(old, "neověřuje protokoly starší verze")
    // A missing protocol file and a protocol without the header give the same load message.
    refused(folder("a.txt" -> "x"), "Nepodařilo se načíst protokol")
    refused(folder("Overeni_UOZI.txt" -> "jiný text"), "Nepodařilo se načíst protokol")
  }

  @Test def undecodableSignatureOrStampIsRefused(): Unit = {
    val badSig = signedFolder()
    Files.write(signatureOf(badSig), "není podpis".getBytes("UTF-8"))
    refused(badSig, "Soubor podpisem nejde dekódovat")

    val badStamp = signedFolder()
    val sig = signatureOf(badStamp)
    // Writing the signature bytes in place of the stamp gives a .tsr that does not decode as a
    // time stamp response.
    Files.write(Crypto.timestampResponsePath(sig), Files.readAllBytes(sig))
    refused(badStamp, "Soubor časovým razítkem nejde dekódovat")
  }

  @Test def cancelledFileDialogsAreRefused(): Unit = {
    val dir = signedFolder()
    val sig = signatureOf(dir)
    // With a second .p7s in the folder, verification shows a dialog holding a JFileChooser;
    // cancelling it makes verification return false and show the message checked below.
    Files.copy(sig, dir.resolve("jiný.p7s"))
    Gui.answering(d => Gui.onEdt(Gui.all(d, classOf[javax.swing.JFileChooser]).head.cancelSelection())) {
      assertFalse(VerifyLogic.verifyDirectory(dir, Fixtures.config()))
    }
    assertTrue(Gui.message(Gui.nextDialog()).contains("musíte vybrat soubory s podpisem i razítkem"))
  }

  @Test def mainRefusesWrongArgumentsAndBadStamps(): Unit = keepingConfigFile {
    // the program's settings point its temp folder at a test folder
    val config = Fixtures.config()
    config.save()
    // With no arguments, main shows the usage text.
    KDirVerifyMain.main(Array())
    assertTrue(Gui.message(Gui.nextDialog()).contains(Res.kDirVerifyUsage))

    def stampedWith(stamp: => Array[Byte]): Path = {
      val dir = signedFolder()
      Files.write(Crypto.timestampResponsePath(signatureOf(dir)), stamp)
      dir
    }
    // The TSA's answer to bytes that are not a time stamp request gives the not-issued message.
    val notIssued = stampedWith(tsa.respond("žádný dotaz".getBytes("UTF-8")))
    // A valid stamp taken from another signed folder does not match this signature, so validation
    // fails.
    val otherFiles = stampedWith(Files.readAllBytes(Crypto.timestampResponsePath(signatureOf(signedFolder(name = "Jiný")))))
    for ((dir, expected) <- Seq(notIssued -> Res.timestampNotIssued, otherFiles -> Res.timestampValidationFailed)) {
      KDirVerifyMain.main(Array(dir.toString))
      assertTrue(Gui.message(Gui.nextDialog()).startsWith(expected))
    }

    // Two bytes that do not decode as a response end in the error-log dialog, and the log written
    // to verifyErrPath starts with the verify title.
    KDirVerifyMain.main(Array(stampedWith("xx".getBytes).toString))
    assertTrue(Gui.message(Gui.nextDialog()).contains("chybový log uložen"))
    assertTrue(read(config.verifyErrPath).startsWith(Res.verifyTitle))
  }
}
