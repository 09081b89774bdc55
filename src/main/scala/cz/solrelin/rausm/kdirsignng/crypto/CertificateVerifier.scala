/*
 * Checks an X.509 certificate by building a PKIX path from it to a self-signed certificate among
 * the supplied ones. It then checks the certificate against CRLs through CRLVerifier, using the
 * issuer found in that path. The holder overload converts a BouncyCastle holder to JCA form, adds
 * every certificate from allStoreCertificates plus the certificate itself, and delegates. The
 * public overload splits the candidates into self-signed anchors and intermediates and hands them
 * to the private builder. Builder failures and other errors are rethrown as
 * CertificateVerificationException.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.security
import java.security.{InvalidKeyException, SignatureException}
import java.security.cert.{CertPathBuilder, CertStore, CollectionCertStoreParameters, PKIXBuilderParameters, PKIXCertPathBuilderResult, TrustAnchor, X509CertSelector, X509Certificate}

import cz.solrelin.rausm.kdirsignng.NetworkConfig
import cz.solrelin.rausm.kdirsignng.crypto.TrustStoreUtil._
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter

import scala.collection.JavaConverters._

object CertificateVerifier {

  def verifyCertificate(certHolder: X509CertificateHolder)(implicit netConfig: NetworkConfig): PKIXCertPathBuilderResult = {
    val cert = (new JcaX509CertificateConverter).setProvider("BC").getCertificate(certHolder)
    val certs = new java.util.HashSet[X509Certificate]
    certs.addAll(allStoreCertificates)
    // Unless it is later refused as self-signed, the target itself ends up among the
    // intermediates.
    certs.add(cert)
    verifyCertificate(cert, certs)
  }

  /**
    * Ověřuje certifikát
    */
  def verifyCertificate(cert: X509Certificate, additionalCerts: java.util.Set[X509Certificate])(implicit netConfig: NetworkConfig): PKIXCertPathBuilderResult = {

    try {
      // A self-signed target is refused outright, so a root certificate on its own can never
      // verify.
      if (isSelfSigned(cert)) {
        throw new CertificateVerificationException("Certifikát je podepsaný sám sebou");
      }

      val trustedRootCerts: java.util.Set[X509Certificate] = new java.util.HashSet[X509Certificate]

      val intermediateCerts: java.util.Set[X509Certificate] = new java.util.HashSet[X509Certificate]

      for (additionalCert <- additionalCerts.asScala) {
        // Every self-signed candidate becomes a trust anchor, so trust rests entirely on which
        // roots the caller supplies.
        if (isSelfSigned(additionalCert)) {
          trustedRootCerts.add(additionalCert)
        } else
          intermediateCerts.add(additionalCert)
      }

      val verifiedCertChain = verifyCertificate(cert, trustedRootCerts, intermediateCerts)

      // the issuer is the next certificate of the path, or the trust anchor when none follows
      val path = verifiedCertChain.getCertPath.getCertificates
      val issuer = if (path.size > 1) path.get(1) else verifiedCertChain.getTrustAnchor.getTrustedCert
      // Revocation is checked only here, after a path exists, since the builder runs with
      // revocation disabled.
      CRLVerifier.verifyCertificateCRLs(cert, issuer.asInstanceOf[X509Certificate])

      verifiedCertChain
    } catch {
      case cpx: security.cert.CertPathBuilderException =>
        throw new CertificateVerificationException("Nepodařilo se sestavit řetězec důvěry pro : " + cert.getSubjectX500Principal, cpx)
      // Errors already of this type, such as the self-signed refusal, pass through unchanged
      // instead of being wrapped twice.
      case cvx: CertificateVerificationException =>
        throw cvx
      case generic: Exception =>
        throw new CertificateVerificationException("Chyba při ověřování certifikátu : " + cert.getSubjectX500Principal, generic)
    }
  }

  /**
    * Ověřuje, zda je certifikát podepsaný sám sebou.
    */
  def isSelfSigned(cert: X509Certificate): Boolean = {
    try {
      val key = cert.getPublicKey
      // Passes only if the signature verifies with the certificate's own public key; only key and
      // signature errors mean false, and any other exception from verify propagates.
      cert.verify(key)
      true
    } catch {
      case ikx: InvalidKeyException => false
      case sx: SignatureException => false
    }
  }

  /**
    * Z důvěryhodných kořenových certifikátů, mezilehlých certifikátů a ověřovaného certifikátu
    * sestaví řetězec důvěry. Pokud se nepodaří sestavit řetězec důvěry, je vyvolaná výjimka.
    */
  private def verifyCertificate(cert: X509Certificate, trustedRootCerts: java.util.Set[X509Certificate], intermediateCerts: java.util.Set[X509Certificate]): PKIXCertPathBuilderResult = {

    val selector: X509CertSelector = new X509CertSelector
    // Pins the end of the path to exactly this certificate.
    selector.setCertificate(cert)

    val trustAnchors: java.util.Set[TrustAnchor] = new java.util.HashSet[TrustAnchor]

    for (trustedRootCert <- trustedRootCerts.asScala) {
      // No name constraints are attached to the anchor.
      trustAnchors.add(new TrustAnchor(trustedRootCert, null))
    }

    val pkixParams = new PKIXBuilderParameters(trustAnchors, selector)

    pkixParams.setRevocationEnabled(false)
    // BouncyCastle's certificate objects verify their signatures only with a named provider
    pkixParams.setSigProvider("BC")

    // Intermediates reach the builder only through this store.
    val intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts), "BC")

    pkixParams.addCertStore(intermediateCertStore)

    val builder = CertPathBuilder.getInstance("PKIX");

    return builder.build(pkixParams).asInstanceOf[PKIXCertPathBuilderResult]
  }

}
