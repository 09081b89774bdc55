/*
 * One comparison outcome with a fixed status label; toMap yields a Java map keyed "name" and
 * "hash".
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.util

import collection.JavaConverters._

class MissingFile(file: String, hash: String) extends FileCompareStatus(file, hash) {
  val status = "Chybí"

  override def toMap(): util.Map[String, String] = Map("name" -> file, "hash" -> hash).asJava
}
