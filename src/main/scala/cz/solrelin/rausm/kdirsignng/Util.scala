/*
 * Small shared helpers for the signing tool: date formatting, writing an exception and its cause
 * chain into a text error log, turning exceptions into None, deriving sibling paths, writing
 * files, and showing Swing choosers for a directory or a file.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.file._

import org.joda.time.DateTime

import scala.swing.FileChooser.SelectionMode._
import scala.swing.{Component, FileChooser}
import scala.swing.FileChooser.Result._

object Util {

  def formatDateTime(d: DateTime) : String = d.toString("dd. MM. yyyy HH:mm:ss")

  /**
   * Recursively appends each cause after a separator line, stopping when the cause is null or the
   * exception is its own cause.
   */
  def appendExceptionText(exc: Throwable, sb: StringBuilder): Unit = {
    sb.append(exc.toString).append("\r\n\r\n")
    sb.append(exc.getStackTraceString)

    if (exc.getCause != null && exc.getCause != exc) {
      sb.append("\r\n\r\n----------------------------------------------------------------------\r\n")
      sb.append("caused by:\r\n\r\n")
      appendExceptionText(exc.getCause, sb)
    }
  }

  /**
   * The first line of the log is the version, followed by the exception text, and the whole log is
   * written as UTF-8 bytes.
   */
  def saveErrorLog(version: String, exc: Exception, path: Path): Unit = {
    val sb = new StringBuilder
    sb.append(version).append("\r\n")
    appendExceptionText(exc, sb)

    Files.write(path, sb.toString().getBytes("UTF-8"))
  }


  /**
   * Only Exception is caught, so other Throwables still propagate; the by-name block runs once,
   * inside the try.
   */
  def exn2nothing[A](block: => A) : Option[A] =
    try { Some(block) } catch { case e: Exception => { None } }


  def addAllComponents(root: java.awt.Container, children: java.awt.Component*) : Unit =
    children.foreach(root.add)


  /**
   * For example, "proto.pdf" with ".sig" gives "proto.pdf.sig" in the same directory.
   */
  def appendExtension(file: Path, ext: String) : Path = {
    file.resolveSibling(file.getFileName.toString + ext)
  }

  /**
   * Returns the written path, so calls can be chained.
   */
  def write(file: Path, bytes: Array[Byte]): Path = {
    Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
  }

  def chooseDir(title : String = "Vyberte adresář",
                openOn : Path = Paths.get("."),
                parent : Component = null) : Option[Path]= {
    val chooser = new FileChooser()
    chooser.peer.setCurrentDirectory(openOn.toFile)
    chooser.title = title
    chooser.fileSelectionMode = DirectoriesOnly
    chooser.peer.setAcceptAllFileFilterUsed(false) // accept-all cannot be selected

    // Returns None when the dialog is cancelled or closed.
    if (chooser.showOpenDialog(parent) == Approve) Some(chooser.selectedFile.toPath) else None
  }

  def chooseFile(title : String = "Vyberte adresář",
                openOn : Path = Paths.get("."),
                parent : Component = null) : Option[Path]= {
    val chooser = new FileChooser()
    chooser.peer.setCurrentDirectory(openOn.toFile)
    chooser.title = title
    // Unlike chooseDir, the accept-all file filter is left available.
    chooser.fileSelectionMode = FilesOnly

    if (chooser.showOpenDialog(parent) == Approve) Some(chooser.selectedFile.toPath) else None
  }

}
