/*
 * Supplies the personal-certificate and TSA passwords, either by prompting through dialogs or by
 * decrypting saved values with a master password. A cancelled dialog becomes an
 * InterruptedException, and a configured override TSA password takes precedence. AskPasswordSource
 * prompts lazily on first access, while SavedPasswordSource prompts and decrypts during
 * construction.
 */
package cz.solrelin.rausm.kdirsignng

import cz.solrelin.rausm.kdirsignng.crypto.Crypto
import cz.solrelin.rausm.kdirsignng.crypto.DataEncryptor
import cz.solrelin.rausm.kdirsignng.gui.Dialogs
import cz.solrelin.rausm.kdirsignng.Res._

/**
  * True or stored passwords provider.
  */
trait PasswordSource {
  protected def config: Config

  def certPassword: Array[Char]
  def tsaPassword: Array[Char]

  /**
   * For AskPasswordSource this forces both lazy vals, so any prompt not yet shown appears before
   * clearing.
   */
  def clearPasswords: Unit = {
    Crypto.clearPassword(certPassword)
    Crypto.clearPassword(tsaPassword)
  }

  /**
   * A cancelled dialog (None) becomes InterruptedException, which escapes from whichever member
   * triggered the prompt.
   */
  protected def passWithInterrupt(title: String) = Dialogs.requestPassword(title) match {
      case None => throw new InterruptedException
      case Some(pass) => pass
    }

  // the member tsaPassword shadows Res.tsaPassword here, so the resource is named explicitly
  protected def tsaPasswordName = if (config.tsaUseCertAuth) tsaCertPassword else Res.tsaPassword
  def tsaPasswordWithOverride: Array[Char] =
    if (config.hasOverrideTSAPassword) {
      config.overrideTSAPassword.toCharArray
    } else tsaPassword
}

/**
  * ON-THE-FLY (dialog) password provider.
  */
class AskPasswordSource(protected val config: Config) extends PasswordSource {
  lazy val certPassword = passWithInterrupt(personalCertificatePassword)
  lazy val tsaPassword = passWithInterrupt(tsaPasswordName)
}

/**
  * Encrypted saved passwords provider.
  */
class SavedPasswordSource(protected val config: Config) extends PasswordSource {
  /**
   * Must stay above certPassword and tsaPassword, because vals initialize in declaration order and
   * decrypting earlier would find crypto null.
   */
  private val crypto = {
    val masterPass = passWithInterrupt(masterPassword)
    DataEncryptor(masterPass)
  }

  private def decryptMessage(name: String) = s"Nepodřilo se dešifrovat '$name'. Zadejte správné master heslo, nebo znovu uložte hesla."

  val certPassword = Crypto.protectDecrypt(decryptMessage(personalCertificatePassword))(crypto.decryptChars(config.encCertPassword))
  val tsaPassword = Crypto.protectDecrypt(decryptMessage(tsaPasswordName))(crypto.decryptChars(config.encTsaPassword))
}
