/*
 * Loads the JKS trust store named in Config once, on the object's first use, and exposes every
 * entry's certificate as a Java set of X509Certificate.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.io.InputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate

import cz.solrelin.rausm.kdirsignng.Config

import scala.collection.JavaConverters._

object TrustStoreUtil {
  val store = load()

  def load() = {
    val store = KeyStore.getInstance("JKS")
    var fis: InputStream = null

    try {
      fis = Files.newInputStream(Config.truststoreFile)
      store.load(fis, Config.truststorePassword)
      store
    }
    finally if (fis != null) fis.close()
  }

  def allStoreCertificates: java.util.Set[X509Certificate] = {
    // The cast throws ClassCastException if an entry's certificate is not X.509.
    val certs = store.aliases().asScala
      .map(alias =>
        store.getCertificate(alias).asInstanceOf[X509Certificate])

    certs.toSet.asJava
  }
}
