/*
 * Builds a protocol file from a table model in a chosen directory and, depending on the configured
 * operation mode, either only saves it, saves and signs it with the user's PFX certificate, or
 * also requests a TSA timestamp for the signature. sign drives that sequence and reports the
 * outcome in Swing dialogs, and getAuth supplies the TSA authentication for the timestamp step.
 */
package cz.solrelin.rausm.kdirsignng

import java.io.IOException
import java.nio.file.{Path, Paths}

import cz.solrelin.rausm.kdirsignng.crypto._
import javax.crypto.BadPaddingException
import javax.swing.JOptionPane
import org.joda.time.DateTime

object SignLogic {
  /**
   * Certificate auth keeps the password as a char array, while user/password auth turns it into a
   * String; an IOException caused by BadPaddingException becomes a wrong-password PFXException
   * that keeps the cause, and any other IOException becomes a PFXException carrying its message
   * but no cause.
   */
  def getAuth(config: Config, password: Array[Char]): HTTPSAuth= {
    try {
      if (config.tsaUseCertAuth)
        new CertHTTPSAuth(Paths.get(config.tsaCert), password)
      else
        new UserPasswordHTTPSAuth(config.tsaUser, new String(password))
    } catch {
      case e: IOException =>
       if (e.getCause != null && e.getCause.isInstanceOf[BadPaddingException]) {
         val msg = "Špatné heslo k certifikátu pro ověření u TSA nebo je soubor poškozený"
         throw new PFXException(msg).initCause(e)
       } else {
         val msg = "Nepodařilo se otevřít soubor s certifikátem pro ověření u TSA - " + e.getMessage +
           "\r\nUjistěte se že zadáváte správné heslo / zkontrolujte nastavení."
         throw new PFXException(msg)
       }
    }
  }

  def sign(dir: Path, config: Config, model: Array[Array[Any]], cislo: String, date: DateTime): Unit = {

    val netConfig = config.getNetworkConfig

    // In "proto" mode the owner comes from config.uoziName, so no certificate or password is read.
    if (config.operMode == "proto") {
      val proto = Protocol.makeForTableModel(model, config.uoziName, cislo, date)
      proto.saveInDir(dir)
      JOptionPane.showMessageDialog(null, "Protokol vytvořen")

    } else {
      val passSource = config.getPasswordSource

      val certSource = Crypto.protectDecrypt(
        "Špatné heslo k osobnímu certifikátu, soubor se nepodařilo najít nebo je soubor poškozený") {
        PFXCertificateSource(Paths.get(config.userCert), passSource.certPassword)
      }
      // The certificate is loaded before the protocol is built because the owner name comes from
      // it, so a bad password fails before any file is written.
      val proto = Protocol.makeForTableModel(model, certSource.certOwner, cislo, date)
      val protoFile = proto.saveInDir(dir)
      val sigFile = certSource.sign(protoFile)
      
      if (config.operMode == "sign") {
        JOptionPane.showMessageDialog(null, "Protokol vytvořen, podpis připojen")

      } else {
        val auth = getAuth(config, passSource.tsaPasswordWithOverride)
        val tsResult = Crypto.requestTimestamp(sigFile, config.tsaUrl, auth)(netConfig)
        JOptionPane.showMessageDialog(
          null, tsResult.quickSummary,
          "Protokol vytvořen, podepsáno, časové razítko bylo vydáno",
          if (tsResult.isValidLongEnough) JOptionPane.INFORMATION_MESSAGE else JOptionPane.ERROR_MESSAGE
        )
      }

    }

  }

}
