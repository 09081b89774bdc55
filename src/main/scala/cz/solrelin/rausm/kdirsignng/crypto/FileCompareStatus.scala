/*
 * Base for per-file comparison results; subclasses give a status label and a map form.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.util

abstract class FileCompareStatus(val file: String, val hash: String) {
  def toMap(): util.Map[String, String]
  def hashString: String = hash
  val status: String
}
