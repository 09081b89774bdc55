/*
 * Locates the signature and timestamp files of a signed directory. detect lists names ending in
 * p7s, and separately names ending in tsr or tst, ignoring case. One of each gives a PFXandTSR,
 * and exactly one p7s with no timestamp gives a JustPFX, where one file holds both. Any other
 * combination falls back to two file-chooser dialogs. excludeFiles returns the distinct paths each
 * variant refers to.
 */
package cz.solrelin.rausm.kdirsignng

import java.nio.file.Path
import java.io.{File, FilenameFilter}
import javax.swing._

abstract class SigProtoFiles {
  def signature: Path
  def timestamp: Path
  def excludeFiles : Seq[Path]
}

/** Signature and timestamp stored in one file */
class JustPFX(val pfx: Path) extends SigProtoFiles {
  override def signature: Path = pfx
  override def timestamp: Path = pfx
  override def excludeFiles: Seq[Path] = Seq(pfx)
}

/** Signature and timestamp stored in separate files */
class PFXandTSR(val sig: Path, val stamp: Path) extends SigProtoFiles {
  override def signature: Path = sig

  override def timestamp: Path = stamp

  override def excludeFiles: Seq[Path] = Seq(sig, stamp)
}

object SigProtoDetection {

  def extFilter(exts: String*): FilenameFilter = {
    new FilenameFilter {
      override def accept(dir: File, name: String): Boolean = {
        // The suffix is matched without a dot, so a name such as "xp7s" also passes.
        for (ext <- exts) {
          if (name.toLowerCase().endsWith(ext.toLowerCase))
            return true
        }
        false
      }
    }
  }

  val p7sFilter: FilenameFilter = extFilter("p7s")
  val stampFilter: FilenameFilter = extFilter("tsr", "tst")

  def askForFile(dir: Path, title: String): Option[Path] = {
    val chooser = new JFileChooser(dir.toFile)
    chooser.setDialogTitle(title)
    val ret = chooser.showOpenDialog(null)
    if (ret == JFileChooser.APPROVE_OPTION)
      Some(chooser.getSelectedFile.toPath)
    else
      None
  }

  def askForFiles(dir: Path): Option[SigProtoFiles] = {
    // Cancelling the first dialog skips the second, and cancelling either one yields None.
    for (
      sig <- askForFile(dir, "Vyberte soubor s podpisem (obvykle .p7s)");
      stamp <- askForFile(dir, "Vyberte soubor s razítkem (obvykle .tst, .tst, někdy bývá razítko v .p7s)")
    ) yield {
      // Picking the same file twice means that file carries both the signature and the timestamp.
      if (sig.equals(stamp))
        new JustPFX(sig)
      else
        new PFXandTSR(sig, stamp)
    }
  }

  def detect(dir: Path): Option[SigProtoFiles] = {
    val sigs = dir.toFile.list(p7sFilter)
    val stamps = dir.toFile.list(stampFilter)
    if (sigs.length == 1 && stamps.length == 1)
      Some(new PFXandTSR(dir.resolve(sigs.head), dir.resolve(stamps.head)))
    else if (sigs.length == 1 && stamps.length == 0)
      Some(new JustPFX(dir.resolve(sigs.head)))
    else
      askForFiles(dir)
  }
}
