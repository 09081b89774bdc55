package cz.solrelin.rausm.kdirsignng.crypto

object CertificateVerificationException extends Serializable {
  private final val serialVersionUID = 1L
}

class CertificateVerificationException(private[this] val message: String, private[this] val cause: Throwable = null)
  extends Exception(message) {
  // initCause runs only when a cause is passed.
  if (cause != null)
    initCause(cause)
}
