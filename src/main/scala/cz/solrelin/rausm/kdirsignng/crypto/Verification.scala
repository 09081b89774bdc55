package cz.solrelin.rausm.kdirsignng.crypto

import java.nio.file.{Files, Path}

import cz.solrelin.rausm.kdirsignng._
import org.bouncycastle.asn1.cmp.{PKIFailureInfo, PKIStatus}
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.{CMSProcessableByteArray, CMSSignedData, CMSVerifierCertificateNotValidException, SignerInformation}
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.tsp.{TSPException, TSPValidationException, TimeStampRequest, TimeStampResponse, TimeStampToken}
import org.bouncycastle.util.Arrays
import org.joda.time.DateTime

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/** Signals that timestamp is invalid. */
class TimestampValidationException(message: String) extends Exception(message) {
  /**
   * Auxiliary constructor that keeps the underlying exception as the cause.
   */
  def this(message: String, cause: Throwable) {
    this(message)
    initCause(cause)
  }
}

/** Signals there is no timestamp token in the response received from TSA.
  * @param status status code sent by server
  * @param statusString message sent by server
  * @param failureInfo details about reason of the failure
  * @param msg formated and explained message derived from all above
  */
class TimestampNotIssuedException private(val status: Int, val statusString: String, val failureInfo: PKIFailureInfo, val msg : String) extends Exception(msg)

object TimestampNotIssuedException extends Serializable {

  /** Takes server response as is and attempts to explain it. */
  def explainFailureInfo(status: Int, statusString : String, failureInfo: PKIFailureInfo) : String = {
    // Each case is a single PKIFailureInfo bit.
    def explainFail(bit: Int): String = bit match {
      case PKIFailureInfo.incorrectData => "Žadatelova data jsou nesprávná"
      case PKIFailureInfo.wrongAuthority => "Autorita naznačená v požadavku je jiná než ta která vytváří odpověď"
      case PKIFailureInfo.badDataFormat => "Data byla zaslaná ve špatné podobě"
      case PKIFailureInfo.badCertId => "Nepodařilo se najít vyhovující certifikát"
      case PKIFailureInfo.badTime => "Čas zprávy nebyl dostatečně blízko času systémovému času (definováno politikou)"
      case PKIFailureInfo.badRequest => "Špatný požadavek"
      case PKIFailureInfo.badMessageCheck => "Chyba testu integrity (např.se nepodařilo ověřit podpis)"
      case PKIFailureInfo.badAlg => "Špatný algoritmus"
      case PKIFailureInfo.unacceptedPolicy => "Vyžadovaná politika neni podporovaná"
      case PKIFailureInfo.timeNotAvailable => "Není dostupný zdroj přesného času"
      case PKIFailureInfo.badRecipientNonce => "Špatná příjemcova 'nonce' (doplňkové náhodné číslo)"
      case PKIFailureInfo.wrongIntegrity => "Špatná integrita (heslo namísto podpisu nebo naopak)"
      case PKIFailureInfo.certConfirmed => "Certifikát už byl potvrzený"
      case PKIFailureInfo.certRevoked => "Certifikát už byl zamítnutý"
      case PKIFailureInfo.badPOP => "Selhalo ověření PoP (proof of possesion; důkaz o držení)"
      case PKIFailureInfo.missingTimeStamp => "Chybí časové razítko"
      case PKIFailureInfo.notAuthorized => "Žadatel nebyl autorizován"
      case PKIFailureInfo.unsupportedVersion => "Verze [zprávy] není podporovaná"
      case PKIFailureInfo.transactionIdInUse => "Identifikátor transakce je už použitý"
      case PKIFailureInfo.signerNotTrusted => "Podepisovatel není důvěryhodný"
      case PKIFailureInfo.badCertTemplate => "Certifikát neobsahuje požadované údaje"
      case PKIFailureInfo.badSenderNonce => "Špatná odesílatelova 'nonce' (doplňkové náhodné číslo)"
      case PKIFailureInfo.addInfoNotAvailable => "Další informace nejsou dostupné"
      case PKIFailureInfo.unacceptedExtension => "Vyžadované rosšíření není podporované"
      case PKIFailureInfo.duplicateCertReq => "Duplicitní požadavek o certifikát"
      case PKIFailureInfo.systemFailure => "Pořadavek není možno vyřídit pro selhání systému"
      case PKIFailureInfo.systemUnavail => "Systém není dostupný"
    }
    // A response may set several bits, or carry no failure info at all.
    def explainFails: String =
      Option(failureInfo).fold(Seq[Int]())(info => (0 to 31).map(1 << _).filter(b => (info.intValue & b) != 0)).map(explainFail).mkString(", ")
    status match {
      // PKIStatus 0 is granted and 1 is granted with modifications, both successful.
      case PKIStatus.GRANTED | PKIStatus.GRANTED_WITH_MODS => "Ok"
      case PKIStatus.REJECTION => s"Časové razítko nebylo vydáno: $explainFails"
      case PKIStatus.WAITING => s"Požadované časové razítko zatím nebylo vystaveno ($explainFails)"
      case PKIStatus.REVOCATION_WARNING => s"Blíží se zneplatnění certifikátu TSA ($explainFails)"
      case PKIStatus.REVOCATION_NOTIFICATION => s"Certifikát TSA zneplatněn ($explainFails)"
    }
  }

  def apply(status: Int, statusString: String, failureInfo: PKIFailureInfo): TimestampNotIssuedException = {
    val explainedFail = TimestampNotIssuedException.explainFailureInfo(status, statusString, failureInfo)
    // The explanation is followed by the server's raw status string on a CRLF-separated line.
    val msg = s"$explainedFail\r\nVrácený status string: $statusString"
    new TimestampNotIssuedException(status, statusString, failureInfo, msg)
  }
}

/** Checksum of the file does not match the recorded one. */
class WrongChecksum(file: String, oldHash: String, val newHash: String) extends FileCompareStatus(file, oldHash) {
  def toMap(): java.util.Map[String, String] = Map("name" -> file, "hash" -> hash).asJava
  /**
   * Old and new hash are joined with an HTML line break for display.
   */
  override def hashString: String = s"${hash}<br>$newHash"
  val status: String = "Změna"
}

/** Result of timestamp verification.
  * @param issuer issuer identification as a string
  * @param timeStamp timestamp value
  * @param issuerCertValidUntil until when is the issuer certificate valid
  * @param certVerificationError any error during certificate validation
  */
case class TimestampVerificationResult(issuer: String, timeStamp: DateTime, issuerCertValidUntil: DateTime, certVerificationError : String)  {
  def timestampStr: String = Util.formatDateTime(timeStamp)
  def validUntilStr: String = Util.formatDateTime(issuerCertValidUntil)

  /**
   * The check is strict. A timestamp of 1 Jan 2020 with validity ending exactly 1 Jan 2025 gives
   * false; ending 2 Jan 2025 gives true.
   */
  def isValidLongEnough: Boolean = issuerCertValidUntil isAfter (timeStamp plusYears 5)
  def isValidLongEnoughStr: String = if (isValidLongEnough) "Ano" else "Ne"
  def toMap: java.util.Map[String, Any] = Map(
    "issuer" -> issuer,
    "timestamp" -> timestampStr,
    "validUntil" -> validUntilStr,
    "validLongEnough" -> isValidLongEnough,
    "certVerificationError" -> certVerificationError
  ).asJava

  /** For use in js alert etc. */
  def quickSummary: String = {
    s"Čas: ${timestampStr}, Vydavatel: $issuer\r\nPlatné do: ${validUntilStr}, Platí ještě 5 let: $isValidLongEnoughStr"
  }
}

case class SignatureVerificationResult(subject: String, serial: String, uoziString: String,
                                       organization: String, issuer: String,
                                       validDuring: String, invalidTime: Boolean, certVerificationError: String, orgVerificationError: String) {
  def toMap: java.util.Map[String, Any] = Map(
    "subject" -> subject,
    "serial" -> serial,
    "uoziString" -> uoziString,
    "organization" -> organization,
    "issuer" -> issuer,
    "invalidTime" -> invalidTime,
    "validDuring" -> validDuring,
    "certVerificationError" -> certVerificationError,
    "orgVerificationError" -> orgVerificationError
  ).asJava
}

object Verification {
  type ChecksumVerification = (Seq[SameFile], Seq[NewFile], Seq[MissingFile], Seq[WrongChecksum])

  /** Verify whether checksums of files in given directory match the ones saved in protocol */
  def verifyChecksumsOf(dir: Path, proto: Protocol, excluded: Seq[Path]): ChecksumVerification = {
    // Exclusion matches the lower-cased file name only, so an excluded name is skipped in every
    // subdirectory.
    val allExcluded = Checksum.excludedNames ++ excluded.map(_.getFileName.toString.toLowerCase)
    val dirSums = Checksum
      .ofDirectory(dir, null)
      .map(f => f.relativize(dir))
      .filter(f => !allExcluded.contains(f.file.getFileName.toString.toLowerCase)) // do not check excluded files
    // If a path appears twice, the later entry wins.
    def mkMap(chsums: Seq[Checksum]): Map[String, String] = Map(chsums.map(c => c.file.toString -> c.hash):_*)
    val dirMap: Map[String, String] = mkMap(dirSums)
    val protoMap: Map[String, String] = mkMap(proto.checkSums)

    val same = ArrayBuffer[SameFile]()
    val newFiles = ArrayBuffer[NewFile]()
    val missing = ArrayBuffer[MissingFile]()
    val wrong = ArrayBuffer[WrongChecksum]()

    // Walks the protocol list rather than protoMap, so duplicate protocol entries each produce a
    // result.
    for ((protoFile, protoHash) <- proto.checkSums.map(_.asPair)) {
      dirMap.get(protoFile) match {
        case Some(dirHash) =>
          if (protoHash == dirHash)
            same.append(new SameFile(protoFile, protoHash))
          else
            wrong.append(new WrongChecksum(protoFile, protoHash, dirHash))
        case None =>
          missing.append(new MissingFile(protoFile, protoHash))
      }
    }

    // Only files absent from the protocol are collected here; files in both were classified by the
    // first loop.
    for ((dirFile, dirHash) <- dirSums.map(_.asPair)) {
      protoMap.get(dirFile) match {
        case Some(protoHash) =>
          // already processed in previous loop
        case None =>
          newFiles.append(new NewFile(dirFile, dirHash))
      }
    }
    (same.toList, newFiles.toList, missing.toList, wrong.toList)

  }

  /** Verifies signature of a file */
  def verifySignatureOf(file: Path, sigAndStamp: SigProtoFiles)(implicit netConfig: NetworkConfig): SignatureVerificationResult = {

    def verifyOrganization(org: String): String = {
      // A null organization yields an empty string, the same as no findings.
      if (org eq null) {
        ""
      } else {
        val lcaseOrg: String = org.toLowerCase
        val detections = Seq("a.s.", "s.r.o.")
        // Example: "Firma s.r.o." gives "obsahuje 's.r.o.'". With no match the joined string is
        // empty.
        val orgErrors = for {
          substring <- detections
          if lcaseOrg.contains(substring)
        } yield s"""obsahuje '$substring'"""

        orgErrors.mkString(", ")
      }
    }

    /**
      * Verifies the signature of the signer against the certificate and collects certificate details.
      *
      * @param signer signer information whose signature is checked
      * @param cert   certificate used for the check
      * @return None if the signature does not match the certificate
      */
    def verify(signer: SignerInformation, cert: X509CertificateHolder): Option[SignatureVerificationResult] = {

      val subject = cert.getSubject
      val subjectCN = Crypto.getCN(subject)
      val serial = cert.getSerialNumber.toString
      val issuer = cert.getIssuer
      val issuerStr = s"${Crypto.getCN(issuer)} (${Crypto.getOrg(issuer)})"
      var timeInvalid = false

      try {
        // Requires the "BC" provider to be registered.
        val verifierProvider = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);
        if (!signer.verify(verifierProvider))
          return None
      } catch {
        case e : CMSVerifierCertificateNotValidException =>
          // A signing time outside the certificate's validity is not treated as a failure. The
          // signature is re-checked against the bare public key, which skips that validity check,
          // and the result is flagged through invalidTime. Any other certificate problem
          // propagates. The match is on the exact message text.
          if ("verifier not valid at signingTime" == e.getMessage ) {
            timeInvalid = true;
            val c = new JcaX509CertificateConverter().setProvider( "BC" ).getCertificate(cert)
            val verifierProvider = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c.getPublicKey);
            if (!signer.verify(verifierProvider))
              return None
          } else
            throw e
      }

      val certVerificationError = try {
        CertificateVerifier.verifyCertificate(cert)(netConfig)
        // A null error means the certificate passed CertificateVerifier.
        null
      } catch {
        case e: CertificateVerificationException => e.getMessage
      }

      val certStart = Util.formatDateTime(new DateTime(cert.getNotBefore))
      val certEnd = Util.formatDateTime(new DateTime(cert.getNotAfter))
      val validDuring = s"$certStart - $certEnd"

      val uoziString: String = Crypto.getUoziString(cert).orNull
      val org = Crypto.getOrg(subject)
      val orgErrStr = verifyOrganization(org)

      Some(SignatureVerificationResult(subjectCN, serial, uoziString, org, issuerStr, validDuring, timeInvalid, certVerificationError, orgErrStr))
    }

    val data = new CMSProcessableByteArray(Files.readAllBytes(file))
    val signature = Files.readAllBytes(sigAndStamp.signature)
    val signedData = new CMSSignedData(data, signature)
    val certs = signedData.getCertificates
    val signers = signedData.getSignerInfos
    // The first signer/certificate pair whose signature verifies decides the result; later signers
    // are not examined.
    for (_sig <- signers.getSigners().asScala; signer = _sig.asInstanceOf[SignerInformation]) {
      // One SID can match several certificates; a None from verify moves on to the next one.
      for (_crt <- certs.getMatches(signer.getSID).asScala; cert = _crt.asInstanceOf[X509CertificateHolder]) {
        verify(signer, cert) match {
          case Some(ver) =>
            return ver
          case None =>  // hledej další certifikát shodující se s daty SignerInformace
        }
      }
    }
    // Reached only when no pair verified.
    throw new Exception("Nepodarilo se ověřit podpis")
  }

  /** Adjusted code from `org.bouncycastle.tsp.TimeStampToken.validate(X509CertificateHolder, String)`.
    *
    * We do not check certificates, we leave that to Java PKIX validation later. And we check that message imprint digests are equal separately,
    * not in same if with rest of code.
    * */
  def validateToken(tok: TimeStampToken, request: TimeStampRequest): Unit = {
    val tstInfo = tok.getTimeStampInfo
    // The nonce is checked only when the request carries one.
    if (request.getNonce != null && !(request.getNonce == tstInfo.getNonce)) throw new TSPValidationException("response contains wrong nonce value.")

    // Compared in constant time. A mismatch here is the one case verifyTimestampResponseOf retries
    // with the signature file.
    if (!Arrays.constantTimeAreEqual(request.getMessageImprintDigest, tstInfo.getMessageImprintDigest)) throw new TSPValidationException("response for different message imprint digest.")

    if (!(tstInfo.getMessageImprintAlgOID == request.getMessageImprintAlgOID)) throw new TSPValidationException("response for different message imprint algorithm.")

    val sAttr = tok.getSignedAttributes
    val signingCertAttr = sAttr.get(PKCSObjectIdentifiers.id_aa_signingCertificate)
    val signingCertV2Attr = sAttr.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2)
    // Either the v1 or the v2 signing-certificate attribute is enough.
    if (signingCertAttr == null && signingCertV2Attr == null) throw new TSPValidationException("no signing certificate attribute present.")

    // The policy is checked only when the request names one.
    if (request.getReqPolicy != null && !(request.getReqPolicy == tstInfo.getPolicy)) throw new TSPValidationException("TSA policy wrong for request.")
  }

  /** Validate timestam token signature of file */
  def validateToken(tok: TimeStampToken, file: Path): Unit = {
    val tstInfo = tok.getTimeStampInfo
    // Nonce and imprint algorithm are taken from the token itself, so the request differs from the
    // token only in the digest computed from the file.
    validateToken(tok, Crypto.timestampRequestFor(file, tstInfo.getNonce, tstInfo.getMessageImprintAlgOID))
  }

  /** Validate timestap token signature of byte array */
  def validateToken(tok: TimeStampToken, bytes: Array[Byte]): Unit = {
    val tstInfo = tok.getTimeStampInfo
    validateToken(tok, Crypto.timestampRequestFor(bytes, tstInfo.getNonce, tstInfo.getMessageImprintAlgOID))
  }

  /** Parses timestamp response and checks that it matches timestamped file */
  def verifyTimestampResponseOf(proto: Path, sig:Path, stamp:Path)(implicit  netConfig: NetworkConfig): TimestampVerificationResult = {
    val tsToken = try {
      // Try to parse RFC 3161 timestamp response
      val resp = new TimeStampResponse(Files.readAllBytes(stamp))
      // Per RFC 3161 PKIStatus, 0 is granted and 1 is granted with modifications; anything higher
      // means no token was issued.
      if (resp.getStatus > PKIStatus.GRANTED_WITH_MODS) {
        throw TimestampNotIssuedException(resp.getStatus, resp.getStatusString, resp.getFailInfo)
      }
      resp.getTimeStampToken
    } catch {
      // A TSPException from parsing means the file is not a full response, so it is read as a bare
      // token. TimestampNotIssuedException is not a TSPException and passes through this catch.
      case e: TSPException =>
        // fall back to reading the file as a bare timestamp token
        new TimeStampToken(new CMSSignedData(Files.readAllBytes(stamp)))
    }

    try {
      validateToken(tsToken, proto)
    } catch {
      case e: TSPValidationException =>
        // Only a digest mismatch earns a second attempt; every other validation failure is
        // reported at once. This literal must stay identical to the message thrown in the
        // request-based validateToken.
        if (e.getMessage != "response for different message imprint digest.") throw new TimestampValidationException(e.getMessage)
        try {
          // Without a signature file, the original digest-mismatch message is reported.
          if (sig == null) throw new TimestampValidationException(e.getMessage)
          // the token may have been issued for the signature file instead
          validateToken(tsToken, sig)
        } catch {
          case e: TSPValidationException => throw new TimestampValidationException(e.getMessage)
        }
    }

    postVerify(tsToken);
  }

  /** Verifies timestamp embedded in the signature file */
  def verifyEmbeddedTimestampOf(file: Path, pfx:Path)(implicit  netConfig: NetworkConfig): TimestampVerificationResult = {
    // extract timestamp token from the signature
    val data = new CMSProcessableByteArray(Files.readAllBytes(file))
    val signatureBytes = Files.readAllBytes(pfx)
    val signature = new CMSSignedData(data, signatureBytes)
    // Only the first signer's embedded timestamp is examined.
    val signer = signature.getSignerInfos.getSigners.asScala.head.asInstanceOf[SignerInformation]
    val timestampOID = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken
    // A signer without unsigned attributes or without the timestamp attribute has no embedded timestamp.
    val timestampAttr = Option(signer.getUnsignedAttributes).flatMap(attrs => Option(attrs.get(timestampOID)))
      .getOrElse(throw new TimestampValidationException("no timestamp embedded in the signature."))
    val timestampSet = timestampAttr.getAttributeValues()(0)
    val tsToken = new TimeStampToken(new CMSSignedData(timestampSet.toASN1Primitive.getEncoded))

    try {
      // An embedded signature timestamp covers the signer's signature value, not the signed data.
      validateToken(tsToken, signer.getSignature)
    } catch {
      case e: TSPValidationException => throw new TimestampValidationException(e.getMessage)
    }
    postVerify(tsToken);
  }

  /** Performs last phase of verification, common to all verificaiton methods.
    * Verifies the token signature, that timestamp certificate is valid and extracts information from verified timestamp token.
    */
  private def postVerify(tsToken: TimeStampToken)(implicit  netConfig: NetworkConfig): TimestampVerificationResult = {
    // find the TSA certificate the token was signed with
    val signerCerts = tsToken.getCertificates.getMatches(tsToken.getSID).iterator()
    // The first certificate matching the token's signer ID is taken as the TSA certificate.
    if (!signerCerts.hasNext) throw new TimestampValidationException("no certificate matching the timestamp signer.")
    val issuerCert: X509CertificateHolder = signerCerts.next().asInstanceOf[X509CertificateHolder]

    val signatureValid = try {
      tsToken.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(issuerCert))
    } catch {
      case e: TSPException => throw new TimestampValidationException(e.getMessage, e)
    }
    if (!signatureValid) throw new TimestampValidationException("timestamp signature does not match the TSA certificate.")

    // read validity of the TSA certificate
    val validUntil = new DateTime(issuerCert.getNotAfter)
    val timestamp = new DateTime(tsToken.getTimeStampInfo.getGenTime)

    val issuer = issuerCert.getSubject
    val issuerStr = s"${Crypto.getCN(issuer)} (${Crypto.getOrg(issuer)})"

    // A null error means the TSA certificate passed CertificateVerifier.
    val certVerificationError = try {
      CertificateVerifier.verifyCertificate(issuerCert)
      null
    } catch {
      case e: CertificateVerificationException => e.getMessage
    }

    TimestampVerificationResult(issuerStr, timestamp, validUntil, certVerificationError)
  }
}
