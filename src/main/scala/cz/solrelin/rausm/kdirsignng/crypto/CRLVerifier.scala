package cz.solrelin.rausm.kdirsignng.crypto

import org.bouncycastle.asn1._
import org.bouncycastle.asn1.x509.{CRLDistPoint, DistributionPointName, Extension, GeneralName, GeneralNames}

import java.io._
import java.net._
import java.security.cert._
import java.util
import javax.naming.directory.InitialDirContext
import cz.solrelin.rausm.kdirsignng.NetworkConfig

import scala.collection.JavaConversions._

/**
 * Support for X.509 Certificate revocation verification.
 */
object CRLVerifier {

  /**
   * Verifies whether the given certificate is listed within any of the CRLs specified in its
   * CRL Distribution Points extension.
   *
   * @param cert Certificate to be checked for revocation
   * @param issuer Certificate of its issuer, whose key must have signed each CRL
   * @throws CertificateVerificationException if the certificate is revoked or cannot be verified
   */
  def verifyCertificateCRLs(cert: X509Certificate, issuer: X509Certificate)(implicit netConfig: NetworkConfig): Unit = try {

    // A certificate without a CRL Distribution Points extension yields an empty list, so no CRL is
    // fetched and the method returns normally.
    val crlDistPoints = getCrlDistributionPoints(cert)
    crlDistPoints.foreach { crlDP =>
      // The first revoked hit stops the loop. A failed download of any point aborts the whole
      // check through the generic handler below.
      val crl = downloadCRL(crlDP)
      // A CRL counts only when the issuer signed it and it is not past its next update.
      crl.verify(issuer.getPublicKey)
      if (crl.getNextUpdate != null && crl.getNextUpdate.before(new util.Date))
        throw new CRLException("CRL je po datu další aktualizace: " + crl.getNextUpdate)
      if (crl.isRevoked(cert))
        throw new CertificateVerificationException("Cerifiát je revokovaný na CRL: " + crlDP)
    }

  } catch {
    // Rethrown unchanged so a revocation result keeps its own message instead of being rewrapped
    // as "cannot verify".
    case e: CertificateVerificationException =>
      throw e
    case e: Exception =>
      val msg = "Nemohu ověřit CRL pro certifikát: " + cert.getSubjectX500Principal + " - (" + e.toString + "). Ověřte ručně nebo pokus opakujte později"
      throw new CertificateVerificationException(msg)
  }

  private def downloadCRL(crlURL: String)(implicit netConfig: NetworkConfig): X509CRL = {
    // Only the scheme is matched without case; the rest of the address is used as written.
    val scheme = crlURL.toLowerCase
    if (scheme.startsWith("http://") || scheme.startsWith("https://") || scheme.startsWith("ftp://"))
      downloadCRLFromWeb(crlURL)
    else if (scheme.startsWith("ldap://"))
      downloadCRLFromLDAP(crlURL)
    else
      throw new CertificateVerificationException(s"Nemohu stáhnout CRL z adresy: ${crlURL}")
  }

  private def downloadCRLFromLDAP(ldapURL: String) = {
    val env = new util.Hashtable[String, String]
    env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory")
    env.put(javax.naming.Context.PROVIDER_URL, ldapURL)
    val ctx = new InitialDirContext(env)
    val avals = ctx.getAttributes("")
    val aval = avals.get("certificateRevocationList;binary")
    // The binary attribute carries the raw DER-encoded CRL. An empty value is rejected before
    // parsing.
    val bytes = aval.get.asInstanceOf[Array[Byte]]
    if (bytes == null || bytes.length == 0) {
      throw new CertificateVerificationException(s"Nemohu stáhnout CRL z adresy: ${ldapURL}")
    }
    val inStream = new ByteArrayInputStream(bytes)
    val cf = CertificateFactory.getInstance("X.509")
    cf.generateCRL(inStream).asInstanceOf[X509CRL]
  }

  private def downloadCRLFromWeb(crlURL: String)(implicit netConfig: NetworkConfig): X509CRL = {

    val url = new URL(crlURL)
    // With no configured proxy, NO_PROXY forces a direct connection and ignores system proxy
    // settings.
    val crlConnection = url.openConnection(netConfig.proxy.getOrElse(Proxy.NO_PROXY))
    // URLConnection timeouts are in milliseconds, and zero means wait indefinitely.
    crlConnection.setConnectTimeout(netConfig.connectTimeout)
    crlConnection.setReadTimeout(netConfig.readTimeout)
    val crlStream = crlConnection.getInputStream

    try
      CertificateFactory.getInstance("X.509").generateCRL(crlStream).asInstanceOf[X509CRL]
    finally
      crlStream.close()
  }

  /**
   * Extracts the CRL distribution points from the certificate (if available)
   * and returns the list of distribution points as URLs.
   *
   * @param cert Certificate which contains the CRL Distribution Points extension
   * @return A <code>List</code> of <code>String</code>s, each specifying the URL of one distribution point,
   *         or an empty <code>List</code> if no CRLDP extension is present
   */
  def getCrlDistributionPoints(cert: X509Certificate): util.List[String] = {

    val crldpExt = cert.getExtensionValue(Extension.cRLDistributionPoints.toString)
    if (crldpExt == null) {
      new util.ArrayList[String]
    } else {
      // getExtensionValue returns the extension wrapped in an OCTET STRING, so decoding takes two
      // passes: the outer octet string first, then the inner CRLDistPoint sequence.
      val oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt))
      val derObjCrlDP = oAsnInStream.readObject
      val dosCrlDP = derObjCrlDP.asInstanceOf[DEROctetString]
      val crldpExtOctets = dosCrlDP.getOctets
      val oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream (crldpExtOctets) )
      val derObj2 = oAsnInStream2.readObject
      val distPoint = CRLDistPoint.getInstance(derObj2)

      val crlUrls = new util.ArrayList[String]
      distPoint.getDistributionPoints.foreach { dp =>
        val dpName = dp.getDistributionPoint
        // we are interested only in fullName
        if (dpName != null && dpName.getType == DistributionPointName.FULL_NAME) {
          val genNames = GeneralNames.getInstance(dpName.getName).getNames
          genNames.foreach { genName =>
            // Only URI general names are collected. Directory and other name forms are ignored.
            if (genName.getTagNo == GeneralName.uniformResourceIdentifier) {
              val url = DERIA5String.getInstance(genName.getName).getString
              crlUrls.add(url)
            }
          }
        }
      }

      crlUrls
    }
  }

}
