/*
 * Swing dialogs that ask for a password and show the two stored passwords from Config as plain
 * text. requestPassword builds a one-field prompt and returns the typed characters only on OK.
 * displayPasswordsDialog runs that prompt first, builds a DataEncryptor from the reply, then
 * decrypts both encrypted Config passwords into read-only fields.
 */
package cz.solrelin.rausm.kdirsignng.gui

import java.awt.GridLayout
import javax.swing._

import cz.solrelin.rausm.kdirsignng.crypto.DataEncryptor
import cz.solrelin.rausm.kdirsignng.{Config, Res}

object Dialogs {


  /**
   * A cancelled prompt yields None, so foreach skips the whole panel. Any Exception from
   * decryption or display is caught, and the method returns without showing anything more.
   */
  def displayPasswordsDialog(dialog: JDialog, config: Config): Unit = {
    try {
      // Disabled fields let the decrypted passwords be read but not edited.
      def disabledField(text: String) = {
        val field = new JTextField(text)
        field.setEnabled(false)
        field
      }

      requestPassword(Res.masterPassword, dialog).foreach { pass =>
        val content = new JPanel
        content.setLayout(new GridLayout(2,2))

        val crypto = DataEncryptor(pass)

        val certPassField = disabledField(new String(crypto.decryptChars(config.encCertPassword)))
        val tsaPassField = disabledField(new String(crypto.decryptChars(config.encTsaPassword)))


        Seq[JComponent](
          new JLabel(Res.tsaPassword + ":"), tsaPassField,
          new JLabel(Res.personalCertificatePassword + ":"), certPassField
        ).foreach(content.add)

        // DEFAULT_OPTION shows a single button, and the returned choice is not used.
        JOptionPane.showConfirmDialog(dialog, content, "Uložená hesla", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE)
      }

    } catch {
      case e: Exception =>
    }
  }

  val dialogWasConfirmed = JOptionPane.OK_OPTION

  /**
   * Gives Some with the password characters only when OK is chosen. Cancel or closing the window
   * gives None.
   */
  def requestPassword(title: String = Res.requestPassword, parent: JDialog = null) = {
    val content = new JPanel
    content.setLayout(new GridLayout(2,1))
    val passwordFld = new JPasswordField
    passwordFld.addAncestorListener(new RequestFocusListener())
    content.add(new JLabel(Res.passwordPrompt))
    content.add(passwordFld)

    val input = JOptionPane.showConfirmDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)

    if(input == dialogWasConfirmed) {
      Some(passwordFld.getPassword)
    }
    else {
      None
    }
  }
}
