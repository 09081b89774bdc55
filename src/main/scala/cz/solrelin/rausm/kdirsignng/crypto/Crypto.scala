/*
 * Signs data and files as detached CMS signatures with a key from a PKCS#12 store, fetches and
 * stores RFC 3161 timestamps over HTTPS, encrypts with AES and pulls a uozi string out of X.509
 * certificates. Signer turns byte signing into file signing by writing a sibling .p7s file, and
 * PKCS12Signer supplies the byte signing from lazily loaded keystore fields. The Crypto object
 * registers the Bouncy Castle provider the first time it is used, and the "BC" lookups below rely
 * on that. requestTimestamp builds the request, does the HTTP exchange, writes the .tsr file and
 * then verifies it, in that order.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.io.{IOException, InputStream, OutputStream}
import java.math.BigInteger
import java.nio.file.{Files, Path}
import java.nio.file.StandardOpenOption.{CREATE, TRUNCATE_EXISTING}
import java.security.{KeyStore, MessageDigest, PrivateKey, Security}
import java.util
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection

import scala.collection.JavaConverters._
import org.bouncycastle.asn1.{ASN1InputStream, ASN1ObjectIdentifier, ASN1OctetString, ASN1Primitive, ASN1Sequence, DERTaggedObject, DERUTF8String}
import org.bouncycastle.asn1.tsp.TimeStampResp
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.{BCStyle, RFC4519Style}
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.{JcaCertStore, JcaX509CertificateConverter}
import org.bouncycastle.cms.{CMSProcessableByteArray, CMSSignedData, CMSSignedDataGenerator, SignerInformation}
import org.bouncycastle.cms.jcajce.{JcaSignerInfoGeneratorBuilder, JcaSimpleSignerInfoVerifierBuilder}
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.{JcaContentSignerBuilder, JcaDigestCalculatorProviderBuilder}
import org.bouncycastle.tsp.{TSPAlgorithms, TimeStampRequest, TimeStampRequestGenerator, TimeStampResponse}
import org.bouncycastle.util.encoders.Base64

import cz.solrelin.rausm.kdirsignng._

abstract class Signer() {
  def sign(data: Array[Byte]) : Array[Byte]
  /**
   * Reads the whole file into memory, signs it with the subclass's byte signer and writes the
   * result beside it, replacing any earlier signature; "a.pdf" yields "a.pdf.p7s", and that path
   * is returned.
   */
  def sign(file: Path) : Path = {
    val bytes = Files.readAllBytes(file)
    val sigBytes = sign(bytes)
    val sigFileName = Crypto.signaturePath(file)
    Files.write(sigFileName, sigBytes, CREATE, TRUNCATE_EXISTING)
    sigFileName
  }
}

object Crypto {
  // Runs once when the object is first touched, so any call into Crypto registers the provider
  // before its own code runs.
  Crypto.init()
  def init(): Unit = {
    System.setProperty("jsse.enableSNIExtension", "false")
    System.setProperty("sun.security.ssl.allowLegacyHelloMessages", "true")
    Security.addProvider(new BouncyCastleProvider())
  }

  def clearPassword(pass: Array[Char]): Unit = {
    for (i <- pass.indices)
      pass(i) = 0
  }
  def clearPassword(pass: Array[Byte]): Unit = {
    for (i <- pass.indices)
      pass(i) = 0
  }

  /**
   * The block's value is dropped and Unit is returned; the array is zeroed only after the block
   * returns normally.
   */
  def withPassword[A](pass : Array[Char])(block : Array[Char] => A): Unit = {
    block(pass)
    clearPassword(pass)
  }
  def withPassword[A](pass : Array[Byte])(block : Array[Byte] => A): Unit = {
    block(pass)
    clearPassword(pass)
  }

  /**
   * Only InvalidCipherTextException and IOException become a PFXException carrying the given
   * message; any other exception passes through unchanged.
   */
  def protectDecrypt[A](message: String)(block: => A) = {
    try {
      block
    }
    catch {
      case _: InvalidCipherTextException =>
        throw new PFXException(message)
      case _: IOException =>
        throw new PFXException(message)
    }
  }

  def doAes(input: Seq[Byte], key: String): Seq[Byte] = {
    // AES takes a key of 32 bytes at most, the length of a SHA-256 digest
    val keyBytes = MessageDigest.getInstance("SHA-256", "BC").digest(key.getBytes("utf-8"))
    doAes(input, keyBytes)
  }

  /**
   * Cipher.init draws a random IV, which for AES is 16 bytes, so a 20-byte input padded to 32
   * bytes comes out as 16 + 32 = 48 bytes.
   */
  def doAes(input: Seq[Byte], key: Array[Byte]): Seq[Byte] = {
    val keySpec = new SecretKeySpec(key, "AES")
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    cipher.init(Cipher.ENCRYPT_MODE, keySpec)
    // the random IV goes first, as decryption needs it
    cipher.getIV ++ cipher.doFinal(input.toArray)
  }

  def enBase64(content: String) : String = new String(Base64.encode(content.getBytes("UTF-8")))
  
  def enBase64(content: Array[Byte]) : String = new String(Base64.encode(content))

  /**
   * Takes the first RDN of the given type and its first attribute value; a malformed OID or a name
   * without that RDN (indexing an empty array) gives "".
   */
  def getFirstValueOfRDN(name: X500Name, id: String) = {
    try {
      val nameID = new ASN1ObjectIdentifier(id)
      val rdns = name.getRDNs(nameID)
      rdns(0).getFirst.getValue.toString
    } 
    catch {
      case _: Exception =>
         ""
    }
  }

  def getOU(name: X500Name) = getFirstValueOfRDN(name, BCStyle.OU.getId)
  def getTitle(name: X500Name) = getFirstValueOfRDN(name, BCStyle.T.getId)
  def getCN(name: X500Name) = getFirstValueOfRDN(name, BCStyle.CN.getId)
  def getOrg(name: X500Name) = getFirstValueOfRDN(name, BCStyle.O.getId)

  def timestampRequestPath(file: Path) = Util.appendExtension(file, ".tsq")
  def timestampResponsePath(file: Path) = Util.appendExtension(file, ".tsr")
  def timestampTokenPath(file: Path) = Util.appendExtension(file, ".tst")
  def signaturePath(file: Path) =
    file.resolveSibling(s"${file.getFileName.toString}.p7s")
  
  /**
   * The (?i) flag and the surrounding .* let String.matches accept the keyword anywhere in the
   * whole string, case-insensitively.
   */
  private val uoziMatch = "(?i).*(uozi|úozi|úředně.*oprávněný.*zeměměř.*inženýr).*"
  private val cisloMatch = "(?i).*(číslo|položk).*"
  private val rozsahMatch = "(?i).*rozsah.*"

  /**
   * Expects the extension to hold a SEQUENCE of tagged entries, each wrapping a two-element
   * SEQUENCE of OID and tagged UTF8String; the first entry whose OID is the description OID wins.
   * Entries of other shapes throw a cast error and are skipped by the inner catch, and a missing
   * extension fails in the outer catch, giving None.
   */
  def getPostSignumDescriptionUoziString(cert: X509CertificateHolder): Option[String] = {
    try {
      // description is stored in the SubjectAltName extension
      val altNames : ASN1OctetString = cert.getExtension(Extension.subjectAlternativeName).getExtnValue
      val uoziOid = RFC4519Style.description

      val seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(altNames.getOctets))
      for (obj <- seq.getObjects.asScala) {
        try {
          val inner = obj.asInstanceOf[DERTaggedObject].getObject.asInstanceOf[ASN1Sequence]
          if (inner.size() == 2) {
            if (inner.getObjectAt(0) == uoziOid) {
              val strObj = inner.getObjectAt(1).asInstanceOf[DERTaggedObject].getObject
              // This return leaves the method through a Scala control throwable that is not an
              // Exception, so neither catch intercepts it.
              return Some(strObj.asInstanceOf[DERUTF8String].getString)
            }
          }
        }
        catch {
          case _: Exception =>
        }
      }
    }
    catch {
      case _: Exception =>
        None
    }
    return None
  }

  /**
   * The lowercased title must match all three patterns, so "ÚOZI číslo 12 rozsah a" gives Some of
   * its lowercase form; a certificate without a title gives "" and None.
   */
  def getPostsignumTitleUoziString(cert: X509CertificateHolder) = {
    val title = getTitle(cert.getSubject()).toLowerCase()
    val matchers = Seq(uoziMatch, cisloMatch, rozsahMatch)
    if (matchers.forall(matcher => title.matches(matcher)))
      Some(title)
    else
      None
  }

  /**
   * Each pattern may be satisfied by a different title RDN; the original casing is kept in the
   * joined result, and a missing pattern makes .get throw inside Util.exn2nothing.
   */
  def getOldIcaUoziString(cert: X509CertificateHolder) = {
    Util.exn2nothing({
      val rdns = cert.getSubject.getRDNs(BCStyle.T)
      val titles = rdns.map(rdn => rdn.getFirst.getValue.toString)
      def findMatching(strs: Seq[String], matcher: String) = strs.find(x => x.toLowerCase().matches(matcher))
      val uredneOpravneny = findMatching(titles, uoziMatch).get
      val cislo = findMatching(titles, cisloMatch).get
      val rozsah = findMatching(titles, rozsahMatch).get
      s"$uredneOpravneny, $cislo, $rozsah"
    })
  }

  def getIcaUoziString(cert: X509CertificateHolder) = {
    Util.exn2nothing({
      val subj = cert.getSubject
      val uredneOpravneny = getOU(subj)
      // Throwing is the only way to reject here, letting Util.exn2nothing turn the failure into
      // its empty result.
      if (!uredneOpravneny.toLowerCase().matches(uoziMatch)) throw new Exception()
      val cisloRozsah = getTitle(subj)
      val matchers = Seq(cisloMatch, rozsahMatch)
      if (!matchers.forall(matcher => cisloRozsah.matches(matcher)))
        throw new Exception()
      s"$uredneOpravneny, $cisloRozsah"
    })
  }

  /**
   * The iterator is lazy, so a later trial runs only when every earlier one gave None; the order
   * sets the priority. find yields Option[Option[String]], which flatten reduces.
   */
  def getUoziString(cert: X509CertificateHolder) : Option[String] = {
    val trials = Seq(
      getPostSignumDescriptionUoziString _,
      getPostsignumTitleUoziString _,
      getIcaUoziString _,
      getOldIcaUoziString _
    )

    trials
      .iterator
      .map(f => f(cert))
      .find(_.isDefined)
      .flatten
  }

  def timestampRequestFor(bytes: Array[Byte], nonce: BigInteger, hashOID: ASN1ObjectIdentifier): TimeStampRequest = {
    val digest = Checksum.checksumByOID(bytes, hashOID)
    val reqgen = new TimeStampRequestGenerator()
    // Asks the time-stamping authority to put its certificate in the response.
    reqgen.setCertReq(true)
    reqgen.generate(hashOID, digest, nonce)
  }

  def timestampRequestFor(file: Path, nonce: BigInteger, hashOID: ASN1ObjectIdentifier): TimeStampRequest = {
    val digest = Checksum.checksumByOID(file, hashOID).bytes
    val reqgen = new TimeStampRequestGenerator()
    reqgen.setCertReq(true)
    reqgen.generate(hashOID, digest, nonce)
  }

  def timestampRequestFor(file: Path): TimeStampRequest =
    // The nonce is a random non-negative 16-bit value, 0 to 65535, and the digest is SHA-512.
    timestampRequestFor(file, new BigInteger(16, new Random()), TSPAlgorithms.SHA512)

  def requestTimestamp(file: Path, tsaUrl: String, auth: HTTPSAuth)(implicit netConfig: NetworkConfig) : TimestampVerificationResult = {
    var con: HttpsURLConnection = null
    var in: InputStream = null
    var out: OutputStream = null
    try {
      val req = timestampRequestFor(file)
      val request = req.getEncoded
      con = auth.connection(tsaUrl, netConfig.proxy)
      con.setDoOutput(true)
      con.setDoInput(true)
      con.setRequestMethod("POST")
      con.setRequestProperty("Content-type", "application/timestamp-query")
      con.setRequestProperty("Content-length", String.valueOf(request.length))
      out = con.getOutputStream
      out.write(request)
      out.flush

      // Any status other than 200 aborts before the body is read, and the status code is carried
      // in the exception.
      if (con.getResponseCode != java.net.HttpURLConnection.HTTP_OK) {
        throw new TSAHTTPException(s"HTTP status: ${con.getResponseCode} - ${con.getResponseMessage}", con.getResponseCode)
      }

      in = con.getInputStream
      // Reads exactly one ASN.1 object from the body as the response.
      val resp = TimeStampResp.getInstance(new ASN1InputStream(in).readObject())
      in.close
      out.close

      // parsing validates the response structure
      new TimeStampResponse(resp)
      val respPath = timestampResponsePath(file)
      Util.write(respPath, resp.getEncoded)
      // The .tsr file must be written first, as verification is handed its path rather than the
      // parsed response.
      Verification.verifyTimestampResponseOf(file, null, respPath)(netConfig = netConfig)
    }
    finally {
      // Closing again after the early closes is wrapped in Util.exn2nothing, so a second close
      // failing does not mask the result or the original exception.
      if (in != null) Util.exn2nothing(in.close())
      if (out != null) Util.exn2nothing(out.close())
      if (con != null) Util.exn2nothing(con.disconnect())
    }
  }
}

/**
 * The keystore and key are loaded on first use and read the password array at that moment, so
 * zeroing it, for example with Crypto.clearPassword, before the first signature makes the load use
 * zeros.
 */
class PKCS12Signer(val file: Path, private val password: Array[Char]) extends Signer {
  lazy val keystore = getKeystore()
  lazy val alias = getFirstAlias()
  private lazy val privateKey = getPrivateKey()

  /**
   * Uses whichever alias the keystore lists first; an empty keystore throws
   * NoSuchElementException.
   */
  def getFirstAlias() =  { keystore.aliases().nextElement() }

  /**
   * The stream is closed whether or not load succeeds, for example on a wrong password.
   */
  def getKeystore() = {
    val keystore = KeyStore.getInstance("pkcs12")
    val input = Files.newInputStream(file)
    try {
      keystore.load(input, password)
      keystore
    }
    finally {
      if (input != null) input.close()
    }
  }

  private def getCert = new X509CertificateHolder(keystore.getCertificate(alias).getEncoded)
  private def getPrivateKey() = keystore.getKey(alias, password).asInstanceOf[PrivateKey]

  /**
   * Builds a CMS SignedData with SHA512withRSA, so the key must be RSA, and embeds the signer's
   * certificate. The false argument leaves the content out, so the output holds only the signature
   * and verification needs the original bytes.
   */
  override def sign(data: Array[Byte]) : Array[Byte] = {

    val certList = new util.ArrayList[X509CertificateHolder]()
    val msg = new CMSProcessableByteArray(data)
    certList.add(getCert)
    val certs = new JcaCertStore(certList)
    val gen  = new CMSSignedDataGenerator()
    val sha512Signer = new JcaContentSignerBuilder("SHA512withRSA").setProvider("BC").build(privateKey)
    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
      .setProvider("BC").build()).build(sha512Signer,  getCert))
    gen.addCertificates(certs)
    gen.generate(msg, false).getEncoded()
  }

  /**
   * Each signer is checked against the first certificate in the embedded store that matches its
   * SID; none matching makes next throw. The result is true when no signer fails, which includes
   * the case of no signers at all.
   */
  def validSignature(data: Array[Byte], signature: Array[Byte]) = {
    // the signature is detached, so the data is handed in beside it
    val cms = new CMSSignedData(new CMSProcessableByteArray(data), signature)
    val store = cms.getCertificates
    val signers = cms.getSignerInfos

    val results = for (signer <- signers.getSigners.asScala.asInstanceOf[Iterable[SignerInformation]])

      yield {
        val certCollection = store.getMatches(signer.getSID)
        val certIt = certCollection.iterator()
        val certHolder = certIt.next().asInstanceOf[X509CertificateHolder]
        val cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder)

        signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))
      }
    !results.exists(!_)
  }
}
