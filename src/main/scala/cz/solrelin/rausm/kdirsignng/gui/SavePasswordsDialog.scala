/*
 * Collects three passwords, each typed twice, in a modal dialog and stores the certificate and TSA
 * passwords in the config, encrypted with the master password. The constructor builds the form,
 * wires both buttons to one listener and then shows the dialog, which blocks until it is disposed.
 * Confirm runs checkAndPerhapsSave, which stops at the first mismatched pair and keeps the dialog
 * open. Otherwise save derives an encryptor from the master password and writes both encrypted
 * values.
 */
package cz.solrelin.rausm.kdirsignng.gui

import java.awt.Dialog
import java.awt.event.{ActionEvent, ActionListener}

import cz.solrelin.rausm.kdirsignng.{Config, Res, Util}
import cz.solrelin.rausm.kdirsignng.crypto.{Crypto, DataEncryptor}
import javax.swing.{Box, JButton, JDialog, JLabel, JOptionPane, JPanel, JPasswordField, JSeparator}
import net.miginfocom.swing.MigLayout
import Util.addAllComponents

class SavePasswordsDialog(parent: Dialog, config: Config) {

  /**
   * Two columns: the labels stay at their minimum width, and the fields take the remaining width.
   */
  val content = new JPanel(new MigLayout("", "[min!][grow]", "[min!][min!][min!][min!][min!]"))

  val certPassword = new JPasswordField()
  val certPasswordConfirm = new JPasswordField()
  val tsaPassword = new JPasswordField()
  val tsaPasswordConfirm = new JPasswordField()
  val masterPassword = new JPasswordField()
  val masterPasswordConfirm = new JPasswordField()

  certPassword.addAncestorListener(new RequestFocusListener())

  // Each label goes in the first column and its field follows with "wrap", so every pair fills one
  // row; the separators span both columns.
  for((control, spec) <- Seq(
    (new JLabel(Res.personalCertificatePassword), ""),
    (certPassword, "wrap, grow"),
    (new JLabel(Res.confirmPassword), ""),
    (certPasswordConfirm, "wrap, grow"),

    (new JSeparator, "span 2, grow, wrap"),

    (new JLabel(Res.tsaPassword), ""),
    (tsaPassword, "wrap, grow"),
    (new JLabel(Res.confirmPassword), ""),
    (tsaPasswordConfirm, "wrap, grow"),

    (new JSeparator, "span 2, grow, wrap"),

    (new JLabel(Res.masterPassword), ""),
    (masterPassword, "wrap, grow"),
    (new JLabel(Res.confirmPassword), ""),
    (masterPasswordConfirm, "wrap, grow")

  )){
    content.add(control, spec)
  }

  // Buttons
  val cancel = new JButton(Res.cancelText)
  val confirm = new JButton(Res.saveText)

  /**
   * Cancel falls straight through to dispose. Confirm returns early when the check fails, which
   * leaves the dialog open for correction.
   */
  val saveOrCancel = new ActionListener {
    override def actionPerformed(e: ActionEvent): Unit = {
      if(e.getSource == confirm){
        val saved = checkAndPerhapsSave()
        if(!saved) return
      }
      dialog.dispose()
    }
  }
  cancel.addActionListener(saveOrCancel)
  confirm.addActionListener(saveOrCancel)

  val buttons = new JPanel(new MigLayout("flowx", "[grow, fill|grow, fill]"))
  addAllComponents(
    buttons,
    confirm,
    cancel
  )
  addAllComponents(
    content,
    Box.createVerticalGlue(),
    buttons
  )

  // Dialog itself
  val dialog = new JDialog(parent, Res.passwordConfigDialogTitle, true)
  dialog.add(content)
  dialog.pack()
  // The dialog is modal, so this blocks the constructor until dispose. The dialog must be assigned
  // above this line because the listener references it.
  dialog.setVisible(true)

  def doPasswordsMatch(first: JPasswordField, second: JPasswordField): Boolean = {
    // Compares the char arrays element by element, so two empty fields count as matching.
    first.getPassword sameElements second.getPassword
  }

  def firstPasswordError: Option[String] = {
    // The pairs are checked in this order and only the first mismatch is reported. For example, a
    // bad TSA pair is shown only once the certificate pair matches.
    for((p1, p2, err) <- Seq(
      (certPassword, certPasswordConfirm, "Opravte hesla k certifikátu"),
      (tsaPassword, tsaPasswordConfirm, "Opravte hesla pro TSA"),
      (masterPassword, masterPasswordConfirm, "Opravte master hesla"))){
      if(!doPasswordsMatch(p1, p2)) return Some(err)
    }
    None
  }

  def checkAndPerhapsSave(): Boolean = {
    firstPasswordError match {
      case None => {
        save()
        true
      }
      case Some(error) => {
        JOptionPane.showMessageDialog(
          null,
          error,
          "Nesouhlasí heslo a potvrzení",
          JOptionPane.INFORMATION_MESSAGE
        )
        false
      }
    }
  }

  def save(): Unit = {
    // Both passwords are encrypted with the same encryptor, which is built from the master
    // password.
    Crypto.withPassword(masterPassword.getPassword){master =>
      val crypto = DataEncryptor(master)
      Crypto.withPassword(certPassword.getPassword){certPass =>
        config.encCertPassword = crypto.encrypt(certPass)
      }
      Crypto.withPassword(tsaPassword.getPassword){tsaPass =>
        config.encTsaPassword = crypto.encrypt(tsaPass)
      }
    }
  }
}
