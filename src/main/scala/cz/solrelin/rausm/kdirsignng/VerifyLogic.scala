/*
 * Verifies a signed directory and writes a report on it. It loads the directory's protocol and
 * rejects old-version protocols. It then finds the signature and timestamp files and checks, in
 * order, the signature, the timestamp and the file checksums. Each caught failure shows a message
 * through showErrorAndQuit and makes verifyDirectory return false, and only a finished run returns
 * true. The results are then rendered through a JMTE template and written as UTF-8 to the
 * configured verification-protocol path.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.charset.Charset
import java.nio.file.{ Files, NoSuchFileException, Path }
import java.util.Locale

import com.floreysoft.jmte.Engine
import cz.solrelin.rausm.kdirsignng.KDirVerifyMain._
import cz.solrelin.rausm.kdirsignng.crypto._
import org.bouncycastle.cms.{ CMSException, CMSSignerDigestMismatchException }
import org.bouncycastle.tsp.TSPException
import org.joda.time.DateTime

import scala.collection.JavaConverters._

object VerifyLogic {

  /**
   * Exceptions other than the caught ones, for example from the checksum comparison or from
   * writing the report, propagate to the caller instead of returning false.
   */
  def verifyDirectory(dir: Path, config: Config): Boolean = {
    val protoFile = Protocol.nameForDir(dir)
    val proto: Protocol = try {
      Protocol.readFromFile(protoFile)
    } catch {
      case x: IllegalArgumentException =>
        showErrorAndQuit("Chyba:", s"Nepodařilo se načíst protokol (${x.getMessage})...")
        return false
      case x: Exception =>
        showErrorAndQuit("Chyba:", s"Nepodařilo se načíst protokol (${x.getMessage})...")
        return false
    }
    if (proto.isOldVersion) {
      showErrorAndQuit(
        "Chyba:",
        "KDirVerify v3 neověřuje protokoly starší verze\r\n" +
          "Pokud nejde o nové podání, použijte k ověření KDirVerify v2.x ..."
      )
      return false
    }

    // An empty detection result is reported as an aborted selection, because both the signature
    // and the stamp files are required to continue.
    val sigAndStamp: SigProtoFiles = SigProtoDetection.detect(dir).getOrElse {
      showErrorAndQuit(
        "Přerušili jste ověřování",
        "Pokud chcete adresář ověřit, musíte vybrat soubory s podpisem i razítkem"
      )
      return false
    }

    implicit val netConfig: NetworkConfig = config.getNetworkConfig

    val signatureStatus: SignatureVerificationResult =
    try {
      Verification.verifySignatureOf(protoFile, sigAndStamp)
    } catch {
      case e: NoSuchFileException => {
        showErrorAndQuit("Chyba:", s"Chybí soubor s podpisem - ${e.getMessage}")
        return false
      }
      // This case must stay above the CMSException case, since the Bouncy Castle mismatch
      // exception is a subclass and would otherwise get the generic decode message.
      case e: CMSSignerDigestMismatchException => {
        showErrorAndQuit("Chyba:", "Protokol se od podpisu změnil")
        return false
      }
      case e: CMSException => {
        showErrorAndQuit("Chyba:", "Soubor podpisem nejde dekódovat")
        return false
      }
    }

    // The detected file set chooses the timestamp source: JustPFX reads the stamp embedded in the
    // PFX, and PFXandTSR checks a separate response against the signature.
    val timestampStatus: TimestampVerificationResult = sigAndStamp match {
      case pfx: JustPFX => try {
        Verification.verifyEmbeddedTimestampOf(protoFile, pfx.pfx)
      } catch {
        case e: Exception => {
          showErrorAndQuit("Chyba:", "Časové razítko nebylo v PFX nalezeno")
          return false
        }
      }
      case tsr: PFXandTSR => try {
        Verification.verifyTimestampResponseOf(protoFile, tsr.sig, tsr.stamp)
      } catch {
        case e: TSPException => {
          showErrorAndQuit("Chyba:", "Soubor časovým razítkem nejde dekódovat")
          return false
        }
      }
    }

    // The detected files' exclusion list is passed so that those files are skipped in the checksum
    // comparison.
    val ver = Verification.verifyChecksumsOf(dir, proto, sigAndStamp.excludeFiles)

    writeProtocolAboutProtocol(
      config.verifyProtoPath,
      ver,
      proto,
      signatureStatus,
      timestampStatus
    )
    true
  }

  def readProtocolTemplate(): String =
    new String(Files.readAllBytes(Config.defaultTemplate), Charset.forName("utf-8"))

  def writeProtocolAboutProtocol(
    toFile: Path,
    verified: Verification.ChecksumVerification,
    proto: Protocol,
    sigVer: SignatureVerificationResult,
    stampVer: TimestampVerificationResult
  ): Unit = {
    // These aliases keep the immutable Scala Map apart from the Java Map and Collection types the
    // template engine receives.
    type Map[A, B] = scala.collection.immutable.Map[A, B]
    type JMap[A, B] = java.util.Map[A, B]
    type JColl[A] = java.util.Collection[A]

    def convert(x: Seq[FileCompareStatus]): JColl[JMap[String, String]] =
      x.map(_.toMap).asJavaCollection

    // The tuple order is same, new, missing, wrong.
    val (same, newFiles, missing, wrong) = verified
    val template = readProtocolTemplate()

    // Only calendar days are compared, so a stamp at 23:00 matches a protocol dated 08:00 on the
    // same day. On a mismatch, timesMatch is null instead of "Ok".
    val stampDay = stampVer.timeStamp.withTimeAtStartOfDay()
    val protoDay = new DateTime(proto.date).withTimeAtStartOfDay()

    val values: Map[String, AnyRef] = Map(
      "registryNum" -> proto.cislo,
      "registryDate" -> proto.dateString,
      "uoziCert" -> sigVer.toMap,
      "timestamp" -> stampVer.toMap,
      "protoDate" -> proto.dateString,
      "protoName" -> proto.uoziName,
      "protoHeader" -> Protocol.protoHeader,
      "same" -> convert(same),
      "newFiles" -> convert(newFiles),
      "wrong" -> convert(wrong),
      "missing" -> convert(missing),
      "timesMatch" -> (if (stampDay == protoDay) "Ok" else null)
    )

    val eng = new Engine()
    val result = eng.transform(template, Locale.forLanguageTag("cs-CZ"), values.asJava)
    Files.write(toFile, result.getBytes("utf-8"))
  }
}
