/*
 * Carries the outcome of a certificate path check. The private constructor leaves only the two
 * apply factories to build one, and each sets exactly one of result and exception.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.security.cert.PKIXCertPathBuilderResult

/**
 * Holds the result of certificate chain verification.
 */
class CertificateVerificationResult private(val valid: Boolean,
                                            val result: PKIXCertPathBuilderResult,
                                            val exception: Throwable) {

  def isValid: Boolean = valid

  def getResult: PKIXCertPathBuilderResult = result

  def getException: Throwable = exception
}

object CertificateVerificationResult {
  def apply(result: PKIXCertPathBuilderResult) =
    new CertificateVerificationResult(true, result, null)

  /**
   * On failure, isValid is false and getResult returns null.
   */
  def apply(exception: Throwable) =
    new CertificateVerificationResult(false, null, exception)
}
