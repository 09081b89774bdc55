/*
 * A panel with an optional label, a path text field and a button that opens a JFileChooser in
 * open, save or directory mode. The chooser writes the absolute path it picks into the field. The
 * text field is the only place the path is held: selectedPath parses whatever it contains, whether
 * typed or chosen. setEnabled passes the flag on to the field and the button.
 */
package cz.solrelin.rausm.kdirsignng.gui

import java.awt.event.{ActionEvent, ActionListener}
import java.nio.file.{Path, Paths}
import javax.swing._

import net.miginfocom.swing.MigLayout

/**
 * A null label leaves out both the label and the spacer after it.
 */
class JFilePicker(val textFieldLabel: String = null,
                  val buttonLabel: String = "...",
                  val mode: Int = JFilePicker.MODE_OPEN,
                  path: Path = null
                 ) extends JPanel {

  val label = if(textFieldLabel != null) new JLabel(textFieldLabel) else null

  val pathField:JTextField = new JTextField(if(path != null) path.toString else "", 30)

  val button:JButton = new JButton(buttonLabel)

  val fileChooser = new JFileChooser

  // The column string gains a leading "[min!]" only when a label exists:
  // "0[min!][grow,fill|min!]0" with a label, "0[grow,fill|min!]0" without.
  setLayout(new MigLayout("",
    (if(label == null) "0" else "0[min!]") + "[grow,fill|min!]0",
    "[min!]"))

  button.addActionListener(new ActionListener {
    override def actionPerformed(evt: ActionEvent): Unit = {
      buttonActionPerformed(evt)
    }
  })

  // The label and its 5-pixel strut are added together, so a null label leaves no leading gap.
  if(label != null) {
    add(label)
    add(Box.createHorizontalStrut(5))
  }
  add(pathField)
  add(Box.createHorizontalStrut(5))
  add(button)

  private def buttonActionPerformed(evt: ActionEvent) = {
    // Every branch writes the field only on APPROVE_OPTION, so cancelling leaves the old path. A
    // mode outside 1–3 matches no case and throws MatchError.
    mode match {
      case JFilePicker.MODE_OPEN =>
        if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          pathField.setText(fileChooser.getSelectedFile.getAbsolutePath)
        }
      case JFilePicker.MODE_SAVE =>
        if(fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
          pathField.setText(fileChooser.getSelectedFile.getAbsolutePath)
        }
      case JFilePicker.MODE_DIRECTORY =>
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY)
        if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          pathField.setText(fileChooser.getSelectedFile.getAbsolutePath)
        }
    }
  }

  /**
   * The field is parsed on each call, so manual edits count. Text that is not a valid path throws
   * InvalidPathException.
   */
  def selectedPath: Path = {
    Paths.get(pathField.getText)
  }

  override def setEnabled(enabled: Boolean) = {
    // JPanel does not pass enabled state to its children, so the field and button are set here
    // explicitly.
    super.setEnabled(enabled)
    Seq[JComponent](pathField, button).foreach(_.setEnabled(enabled))
  }
}

object JFilePicker extends Serializable {
  final val MODE_OPEN = 1
  final val MODE_SAVE = 2
  final val MODE_DIRECTORY = 3
}
