/*
 * Builds a modal Swing dialog that edits a Config object in place. Each control is seeded from the
 * config when the class is constructed. One shared listener then enables or disables fields
 * according to the chosen operating mode, TSA authentication and proxy option. The confirm button
 * copies the controls back into the config and calls its save. Construction order matters: the
 * radio groups are selected and toggleMode is run once before layout, so the first enabled states
 * match the loaded config. Nothing is shown until showAndUpdate is called.
 */
package cz.solrelin.rausm.kdirsignng.gui

import java.awt.event.{ActionEvent, ActionListener}
import java.awt.Component
import java.nio.file.Paths
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.{Box, ButtonGroup, JButton, JDialog, JFrame, JLabel, JPanel, JRadioButton, JSeparator, JTextField}

import cz.solrelin.rausm.kdirsignng.{Config, NetworkConfig, Res, Util}
import net.miginfocom.swing.MigLayout

class ConfigDialog(private val config: Config, parent: JFrame) {
  private val dialog = new JDialog(parent, Res.configDialogTitle, true)

  /**
   * Paths.get throws InvalidPathException if the stored string is not a valid path, and that would
   * abort construction of the dialog.
   */
  private val userCert = new JFilePicker(path = Paths.get(config.userCert))

  private val tsaUser = new JTextField(config.tsaUser)
  private val tsaUrl = new JTextField(config.tsaUrl)
  private val tsaCert = new JFilePicker(path = Paths.get(config.tsaCert))

  private val filter = new FileNameExtensionFilter("Certifikát + Soukr. klíč (*.pfx, *.p12)", "pfx", "p12")

  // One filter instance is shared by both choosers, so each of them offers only .pfx and .p12
  // files.
  Seq(userCert, tsaCert) foreach { _.fileChooser.setFileFilter(filter) }

  private val uoziName = new JTextField(config.uoziName)

  //operační mód
  private val operModeGroup = new ButtonGroup()
  private val operModeProtoOnly = new JRadioButton(Res.operModeJustProto)
  private val operModeJustSign = new JRadioButton(Res.operModeJustSign)
  private val operModeSignStamp = new JRadioButton(Res.operModeSignStamp)
  operModeGroup.add(operModeProtoOnly)
  operModeGroup.add(operModeJustSign)
  operModeGroup.add(operModeSignStamp)
  // The match ignores case, and any unrecognised value falls back to sign-and-stamp. For example,
  // "SIGN" selects operModeJustSign, while an empty string selects operModeSignStamp.
  config.operMode.toLowerCase() match {
    case "proto" => operModeProtoOnly.setSelected(true)
    case "sign" => operModeJustSign.setSelected(true)
    case _ => operModeSignStamp.setSelected(true)
  }

  // autentizace TSA
  private val tsaAuthButtonGroup = new ButtonGroup()
  private val tsaAuthCert = new JRadioButton(Res.authCert)
  private val tsaAuthUserPassword = new JRadioButton(Res.authUserPassword)
  tsaAuthButtonGroup.add(tsaAuthCert)
  tsaAuthButtonGroup.add(tsaAuthUserPassword)

  // proxy
  private val proxy = new JTextField(config.proxy)
  private val proxyDetection = new JButton(Res.proxyDetection)

  private val detectProxy: ActionListener = new ActionListener {
    override def actionPerformed(e: ActionEvent): Unit = {
      // A detected Some(("h", 8080)) becomes "h:8080". When nothing is detected the field is
      // cleared rather than left unchanged.
      val proxyAddr = NetworkConfig.detectProxy match {
        case Some((host, port)) => s"${host}:${port}"
        case _ => ""
      }
      proxy.setText(proxyAddr)
    }
  }

  proxyDetection.addActionListener(detectProxy)

  private val proxyButtonGroup = new ButtonGroup
  private val proxyAuto = new JRadioButton(Res.proxyAuto)
  private val proxyManual = new JRadioButton(Res.proxyManual)
  private val proxyNone = new JRadioButton(Res.proxyNone)

  proxyButtonGroup.add(proxyAuto)
  proxyButtonGroup.add(proxyNone)
  proxyButtonGroup.add(proxyManual)

  // Matching ignores case, and any value other than manual or none selects automatic detection.
  config.proxySelection.toLowerCase() match {
    case "manual" => proxyManual.setSelected(true)
    case "none" => proxyNone.setSelected(true)
    case _ => proxyAuto.setSelected(true)
  }

  /**
   * Keeps these rules: the name field is usable only in proto mode, and the user certificate only
   * in the two signing modes. TSA controls are usable only in sign-and-stamp mode, where the auth
   * choice decides between tsaCert and tsaUser. Example: sign-and-stamp with user/password enables
   * tsaUrl and tsaUser but disables tsaCert. The proxy text is editable only for manual proxy.
   */
  private val toggleMode: ActionListener = new ActionListener {
    override def actionPerformed(e: ActionEvent): Unit = {
      // State is read from the buttons at event time and the event argument is never used, which
      // is why it can be invoked with null below.
      val useCert = tsaAuthCert.isSelected
      val timestampEnabled = operModeSignStamp.isSelected

      uoziName.setEnabled(operModeProtoOnly.isSelected)
      userCert.setEnabled(!operModeProtoOnly.isSelected)
      tsaAuthCert.setEnabled(timestampEnabled)
      tsaAuthUserPassword.setEnabled(timestampEnabled)
      tsaCert.setEnabled(timestampEnabled && useCert)
      tsaUser.setEnabled(timestampEnabled && !useCert)
      tsaUrl.setEnabled(timestampEnabled)
      proxy.setEnabled(proxyManual.isSelected)
    }
  }

  private val toggles = Seq(
    tsaAuthCert, tsaAuthUserPassword, operModeJustSign, operModeProtoOnly, operModeSignStamp,
    proxyNone, proxyAuto, proxyManual
  )
  // Every radio button that affects enablement triggers a full recomputation, not just the
  // controls it owns.
  toggles foreach { _.addActionListener(toggleMode)}

  if (config.tsaUseCertAuth) {
    tsaAuthButtonGroup.setSelected(tsaAuthCert.getModel, true)
    tsaUser.setEnabled(false)
  } else {
    tsaAuthButtonGroup.setSelected(tsaAuthUserPassword.getModel, true)
    tsaCert.setEnabled(false)
  }

  // Selecting buttons programmatically through the groups does not fire their action listeners.
  // Running the listener once here applies the initial enabled states.
  toggleMode.actionPerformed(null)

  private val setPasswordsButton = new JButton("Uložit / Změnit hesla")
  private val clearPasswordsButton = new JButton("Smazat uložená hesla")
  private val passwordsListener: ActionListener = new ActionListener {
    override def actionPerformed(e: ActionEvent): Unit = {
      e.getSource match {
        // The password dialog gets this dialog as its owner and works on the same config instance.
        case `setPasswordsButton` => new SavePasswordsDialog(dialog, config)
        case `clearPasswordsButton` =>
          // The stored passwords are cleared in memory immediately, even if the dialog is later
          // cancelled. They reach persistent storage only if config.save() runs afterwards.
          config.encCertPassword = ""
          config.encTsaPassword = ""
      }
    }
  }
  setPasswordsButton.addActionListener(passwordsListener)
  clearPasswordsButton.addActionListener(passwordsListener)

  private val tempDir = new JFilePicker(mode = JFilePicker.MODE_DIRECTORY, path = Paths.get(config.tempDir))

  // Rozložení okna
  private val options = new JPanel(new MigLayout("", "[min!][grow]", "[min!][min!][min!][min!][min!]"))
  // Components are added in list order to a two-column grid, with a minimal label column and a
  // growing field column. "wrap" ends a row, and "span 2" lets a separator or caption cover both
  // columns.
  Seq[(javax.swing.JComponent, String)](
    (new JLabel(Res.operModeCaption),           "wrap, grow"),
    (operModeProtoOnly,                         "wrap, grow"),
    (new JLabel(Res.operModeNameCaption),       ""),
    (uoziName,                                  "wrap, grow"),
    (new JSeparator(),                          "wrap, grow, span 2"),

    (operModeJustSign,                          "wrap, grow"),
    (new JLabel(Res.userCert),                  ""),
    (userCert,                                  "wrap, grow"),
    (new JSeparator(),                          "wrap, grow, span 2"),

    (operModeSignStamp,                         "wrap, grow"),
    (new JLabel(Res.tsaUrl),                    ""),
    (tsaUrl,                                    "wrap, grow"),

    (new JLabel(Res.tsaAuthMechanism),          "span 2, wrap"),
    (tsaAuthCert,                               ""),
    (tsaCert,                                   "wrap, grow"),
    (tsaAuthUserPassword,                       ""),
    (tsaUser,                                   "wrap, grow"),
    (new JLabel(Res.tempDirectory),             ""),
    (tempDir,                                   "wrap, grow"),
    (new JSeparator(),    "wrap, grow, span 2"),

    (new JLabel(Res.proxy),                     "span 2, wrap"),
    (proxyAuto,                                 "grow"),
    (proxyDetection,                            "wrap"),
    (proxyNone,                                 "span 2, wrap, grow"),
    (proxyManual,                               ""),
    (proxy,                                     "wrap,grow"),
    (new JSeparator(),                          "wrap, grow, span 2"),

    (setPasswordsButton,                        "grow"),
    (clearPasswordsButton,                      "grow")
  ) foreach { case (control, spec) => options.add(control, spec) }

  // Potvrzovací tlačítka
  private val cancel = new JButton(Res.cancelText)
  private val confirm = new JButton(Res.saveText)

  /**
   * Both buttons share this listener. Only confirm saves, but either one disposes the dialog.
   * Closing the window by other means skips save().
   */
  private val saveOrCancel: ActionListener = new ActionListener {
    override def actionPerformed(e: ActionEvent): Unit = {
      if (e.getSource == confirm) {
        save()
      }
      dialog.dispose()
    }
  }

  cancel.addActionListener(saveOrCancel)
  confirm.addActionListener(saveOrCancel)

  private val buttons = new JPanel(new MigLayout("flowx", "[grow, fill|grow, fill]"))

  Util.addAllComponents(buttons, confirm, cancel)

  private val content = new JPanel(new MigLayout("flowy", "[grow, fill]", "[min!|grow,fill|min!]"))
  Util.addAllComponents(content, options, Box.createVerticalGlue(), content.add(buttons))
  dialog.add(content)
  dialog.pack()

  /**
   * Inverse of the mapping used when loading. Sign-and-stamp is the fallback when neither of the
   * other modes is selected.
   */
  def textOperMode: String = if (operModeProtoOnly.isSelected) "proto" else if (operModeJustSign.isSelected) "sign" else "signstamp"

  def textProxy: String = if (proxyManual.isSelected) "manual" else if (proxyNone.isSelected) "none" else "auto"

  /**
   * Paths are stored with toString. The fields are written first and config.save() is called last,
   * so it sees all the new values.
   */
  def save(): Unit = {
    config.tsaUrl = tsaUrl.getText
    config.tsaCert = tsaCert.selectedPath.toString
    config.tsaUser = tsaUser.getText
    config.tsaUseCertAuth = tsaAuthCert.isSelected
    config.userCert = userCert.selectedPath.toString
    config.operMode = textOperMode
    config.proxy = proxy.getText
    config.proxySelection = textProxy
    config.uoziName = uoziName.getText
    config.tempDir = tempDir.selectedPath.toString
    config.save()
  }

  /**
   * Because the dialog is modal, setVisible(true) blocks until confirm or cancel disposes it. On
   * return, the config already holds any confirmed changes.
   */
  def showAndUpdate(): Unit = {
    dialog.setVisible(true)
  }
}
