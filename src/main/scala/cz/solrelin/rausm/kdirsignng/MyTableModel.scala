/*
 * Swing table model over a mutable array of rows, built from directory checksums with a fixed set
 * of four columns. Only the first column is editable, and edits are written straight into the row
 * arrays. replaceData and addRow both swap in a new array and then fire a data-changed event, so
 * attached views reload every row.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.file.Path
import javax.swing.table.AbstractTableModel

class MyTableModel (var rowData : Array[Array[Any]],  val columnNames : Seq[String]) extends AbstractTableModel {
  override def getColumnName(column: Int): String = columnNames(column)
  def getRowCount(): Int = this.rowData.length
  def getColumnCount(): Int = this.columnNames.length
  def getValueAt(row: Int, col: Int): AnyRef = rowData(row)(col).asInstanceOf[AnyRef]
  override def isCellEditable(row: Int, column: Int): Boolean = { column == 0 }
  override def setValueAt(value: Any, row: Int, col: Int) { rowData(row)(col) = value }

  def replaceData(newData: Array[Array[Any]]): Unit = {
    rowData = newData
    fireTableDataChanged()
  }

  def addRow(data: Array[Any]): Unit = {
    // Copies all rows into a new array that is one row longer, so each append costs time in
    // proportion to the table size.
    rowData = rowData ++ Array(data)
    fireTableDataChanged()
  }
}

object MyTableModel extends Serializable {
  /** The columns of a table of checksums, in the order of Checksum.asTableRow. */
  val checksumColumns = Seq("Zahrnout", "Název", "Hash", "Atributy")

  def fromDirectoryChecksums(checksums: Seq[Checksum], dir: Path): MyTableModel = {
    // One row per checksum.
    new MyTableModel(checksums.map(_.asTableRow(dir)).toArray, checksumColumns)
  }
}
