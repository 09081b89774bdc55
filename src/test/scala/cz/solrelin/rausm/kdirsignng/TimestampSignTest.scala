/*
 * Tests signing with a time stamp against the stub TSA. Covered cases are a folder signed and
 * stamped so that it verifies, HTTP Basic and client-certificate logins, TSA replies that are
 * rejected or still waiting, and the message the frame shows for each TSA error. The dialog
 * helpers answer the dialogs in the order the code opens them.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.file.{Files, Path}

import cz.solrelin.rausm.kdirsignng.Fixtures._
import cz.solrelin.rausm.kdirsignng.Gui._
import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, TimestampNotIssuedException, Verification}
import org.bouncycastle.asn1.cmp.{PKIFailureInfo, PKIStatus, PKIStatusInfo}
import org.bouncycastle.asn1.tsp.TimeStampResp
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class TimestampSignTest {

  /**
   * Signs a fresh folder's protocol with the PFX signer but asks for no stamp, so that tests can
   * request or write a stamp for an existing signature.
   */
  private def signedOnly(): (Path, Path) = {
    val dir = folder(someFiles: _*)
    val proto = Protocol.makeForDir(dir, "Jan", "1", DateTime.now).saveInDir(dir)
    (proto, crypto.PFXCertificateSource(signer, password.toCharArray).sign(proto))
  }

  @Test def signstampWritesSignatureAndStampThatVerify(): Unit = {
    val dir = folder(someFiles: _*)
    val config = Fixtures.config()
    // The two passwords are followed by the dialog naming the stamp's issuer, which is closed.
    answering(typing(password), typing(password), closing("Vydavatel: Stub TSA")) {
      SignLogic.sign(dir, config, model(dir), "9/2026", DateTime.now)
    }
    val sig = signatureOf(dir)
    assertTrue(Files.exists(Crypto.timestampResponsePath(sig)))
    assertTrue(VerifyLogic.verifyDirectory(dir, config))
    // The stub issues its TSA certificate for ten years, so the five-year validity row should read
    // yes.
    assertTrue(read(config.verifyProtoPath).contains("<th>Certifikát TSA platí ještě 5 let</th><td>Ano</td>"))
  }

  @Test def wrongBasicPasswordEndsIn401(): Unit = {
    val (_, sig) = signedOnly()
    val config = Fixtures.config()
    try {
      // No client certificate is configured and the Basic credentials do not match, so the stub
      // answers 401.
      Crypto.requestTimestamp(sig, config.tsaUrl, SignLogic.getAuth(config, "špatné".toCharArray))(config.getNetworkConfig)
      fail()
    } catch {
      case e: TSAHTTPException =>
        assertEquals(401, e.code)
        assertTrue(e.getMessage.startsWith("Nepodařilo se přihlásit"))
    }
  }

  @Test def clientCertificateAuthGetsAStamp(): Unit = {
    val (_, sig) = signedOnly()
    val config = Fixtures.config()
    config.tsaUseCertAuth = true
    config.tsaCert = tsa.clientCertFile.toString
    val result = Crypto.requestTimestamp(sig, config.tsaUrl, SignLogic.getAuth(config, password.toCharArray))(config.getNetworkConfig)
    assertTrue(result.issuer.startsWith("Stub TSA"))
    try {
      // A wrong password already fails while opening the client PKCS12 file, before any request.
      SignLogic.getAuth(config, "špatné".toCharArray)
      fail()
    } catch { case _: PFXException => }
  }

  @Test def rejectedOrWaitingResponseEndsInTimestampNotIssued(): Unit = {
    val (proto, sig) = signedOnly()
    val twoFailures = new PKIStatusInfo(PKIStatus.rejection, null, new PKIFailureInfo(PKIFailureInfo.badAlg | PKIFailureInfo.badDataFormat))
    // The cases are a body that is no query (rejected by the stub as badDataFormat), a waiting
    // status, and a rejection whose two failure bits are both named in the message.
    for ((response, expected) <- Seq(
      tsa.respond("žádný dotaz".getBytes("UTF-8")) -> "Data byla zaslaná ve špatné podobě",
      new TimeStampResp(new PKIStatusInfo(PKIStatus.waiting), null).getEncoded -> "zatím nebylo vystaveno",
      new TimeStampResp(twoFailures, null).getEncoded -> "Data byla zaslaná ve špatné podobě, Špatný algoritmus")) {
      // Each round overwrites the response file beside the signature.
      val stamp = Files.write(Crypto.timestampResponsePath(sig), response)
      try {
        Verification.verifyTimestampResponseOf(proto, sig, stamp)(Fixtures.config().getNetworkConfig)
        fail()
      } catch {
        case e: TimestampNotIssuedException => assertTrue(e.getMessage, e.getMessage.contains(expected))
      }
    }
  }

  @Test def tsaErrorsEachGetTheirMessageInTheFrame(): Unit = {
    withFrame(folder(someFiles: _*)) { frame =>
      val config = frame.config
      // The cases are a URL without a scheme, port 1 where nothing listens, and the stub with a
      // wrong override password.
      Seq(("localhost/tsa", "chybí protokol"), ("https://localhost:1/", "Nepodařilo se připojit"),
        (tsa.url, "Nepodařilo se přihlásit")).foreach { case (url, expected) =>
        config.userCert = signer.toString
        config.tsaUrl = url
        config.overrideTSAPassword = "špatné"
        clickSign(frame, "1")
        typing(password)(nextDialog())
        closing(expected)(nextDialog())
      }
    }
  }
}
