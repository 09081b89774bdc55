package cz.solrelin.rausm.kdirsignng.gui

import javax.swing.event.{AncestorEvent, AncestorListener}

/**
 * Puts the keyboard focus into its component once the dialog holding it is shown.
 */
class RequestFocusListener extends AncestorListener {
  override def ancestorAdded(e: AncestorEvent): Unit = {
    val component = e.getComponent
    component.requestFocusInWindow()
    component.removeAncestorListener(this)
  }

  override def ancestorRemoved(e: AncestorEvent): Unit = ()

  override def ancestorMoved(e: AncestorEvent): Unit = ()
}
