/*
 * Wraps a Swing JPanel laid out by MigLayout as a scala-swing container, so children are added
 * with a MigLayout constraint string through contents, which passes them to the peer.
 */
package cz.solrelin.rausm.kdirsignng.gui

import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

import scala.swing.{Component, LayoutContainer, Panel}

class MigPanel(constraints: String, colConst: String, rowConst: String) extends Panel with LayoutContainer {
  /**
   * Empty column and row constraints leave those to MigLayout's defaults.
   */
  def this(constraints: String) { this(constraints, "", "") }
  type Constraints = String

  def layoutManager: MigLayout = peer.getLayout.asInstanceOf[MigLayout]

  /**
   * The MigLayout is set here so the cast in layoutManager holds.
   */
  override lazy val peer = new JPanel(new MigLayout(constraints, colConst, rowConst)) with SuperMixin

  /**
   * Each call builds a new MigContent that holds no state, so every instance adds to this same
   * panel.
   */
  override def contents: MigContent = new MigContent
  protected def constraintsFor(comp: Component): String = layoutManager.getConstraintMap.get(comp.peer).toString
  /**
   * Every constraint string is accepted without checking.
   */
  protected def areValid(c: Constraints): (Boolean, String) = (true, "")
  protected def add(c: Component, l: Constraints): Unit =
    peer.add(c.peer, l)

  protected class MigContent extends Content {
    def +=(c: Component, l: Constraints) { MigPanel.this.add(c, l) }
  }
}
