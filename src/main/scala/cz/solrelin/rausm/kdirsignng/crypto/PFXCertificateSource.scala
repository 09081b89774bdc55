/*
 * Opens a PKCS#12 file with a password and picks its first alias to read the certificate owner.
 * Signing is passed to a PKCS12Signer built from the same path and password. The companion's
 * choose asks for a file, then a password, and yields None if either step returns None.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.nio.file.{Files, Path}
import java.security.KeyStore

import cz.solrelin.rausm.kdirsignng.{Res, Util}
import cz.solrelin.rausm.kdirsignng.gui.Dialogs
import org.bouncycastle.cert.X509CertificateHolder

import scala.swing.Component

class PFXCertificateSource(val cert: Path, private val password: Array[Char]) {
  /**
   * Initialisation order matters: alias reads keystore, so keystore must be loaded first.
   */
  val keystore = getKeystore()
  val alias = getFirstAlias()
  val signer = new PKCS12Signer(cert, password)

  private def getCert = new X509CertificateHolder(
    keystore.getCertificate(alias).getEncoded
  )

  def sign(file: Path): Path = signer.sign(file)
  def sign(bytes: Array[Byte]) = signer.sign(bytes)

  def getKeystore(): KeyStore = {
    val keystore = KeyStore.getInstance("pkcs12")
    val input = Files.newInputStream(cert)
    try {
      keystore.load(input, password)
      keystore
    }
    finally if (input != null) input.close()
  }

  def getFirstAlias(): String =
    // Throws NoSuchElementException if the keystore holds no entries.
    keystore.aliases().nextElement()

  def certOwner: String =
    Crypto.getCN(getCert.getSubject)
}

object PFXCertificateSource {
  def apply(file: Path, password: Array[Char]) = new PFXCertificateSource(file, password)

  def choose(parent: Component): Option[PFXCertificateSource] = {
    for {
      cert <- Util.chooseFile(Res.choosePersonalCert, parent = parent)
      password <- Dialogs.requestPassword(Res.personalCertificatePassword)
    } yield PFXCertificateSource(file = cert, password = password)
  }
}
