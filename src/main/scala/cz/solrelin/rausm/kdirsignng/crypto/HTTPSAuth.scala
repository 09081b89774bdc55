/*
 * Builds HTTPS connections, optionally through a proxy, that trust the JVM default trust store and
 * check host names with the default verifier. Subclasses add authentication: one presents a client
 * key from a PKCS12 file through its socket factory, the other adds a Basic Authorization header.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import org.bouncycastle.util.encoders.Base64

import javax.net.ssl._
import java.net.{Proxy, URL}
import java.io.FileInputStream
import java.security.{KeyStore, SecureRandom}
import java.security.cert.X509Certificate
import java.nio.file.Path

/**
 * HTTPS connection factory.
 * Supports both certificate & user/password authentication.
 */
abstract class HTTPSAuth {

  protected val defaultHostnameVerifier: HostnameVerifier = {
    HttpsURLConnection.getDefaultHostnameVerifier
  }

  protected def socketFactory(): SSLSocketFactory = {
    val sc = SSLContext.getInstance("SSL")
    sc.init(null, defaultTrustManagers, new SecureRandom)
    sc.getSocketFactory
  }

  protected val defaultTrustManagers: Array[TrustManager] = {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // A null KeyStore makes the factory fall back to the JVM's default trust store.
    tmf.init(null.asInstanceOf[KeyStore])
    tmf.getTrustManagers
  }

  def connection(urlString: String, proxy: Option[Proxy]): HttpsURLConnection = {
    val url = new URL(urlString)
    val conn =
      proxy match {
        case Some(proxy) => url.openConnection(proxy).asInstanceOf[HttpsURLConnection]
        case None => url.openConnection().asInstanceOf[HttpsURLConnection]
      }
    // A fresh socket factory is built for every connection, so an overriding socketFactory takes
    // effect here.
    conn.setSSLSocketFactory(socketFactory())
    conn.setHostnameVerifier(defaultHostnameVerifier)
    conn
  }
}

/**
 * Certificate authentication.
 *
 * @param cert     Path to the certificate file in PKCS12 format.
 * @param password Certificate password.
 */
class CertHTTPSAuth(val cert: Path, val password: Array[Char]) extends HTTPSAuth {

  /**
   * The PKCS12 file is read once, during construction, so a missing file or wrong password makes
   * construction throw.
   */
  private val keyStore: KeyStore = initKeyStore

  private def initKeyStore: KeyStore = {
    val ks = KeyStore.getInstance("PKCS12")
    val keyInput = new FileInputStream(cert.toFile)
    ks.load(keyInput, password)
    keyInput.close()
    ks
  }

  override def socketFactory(): SSLSocketFactory = {
    val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    // The store password also unlocks the private key, so both must be the same.
    keyManagerFactory.init(keyStore, password)
    val sc = SSLContext.getInstance("TLS")
    sc.init(keyManagerFactory.getKeyManagers, defaultTrustManagers, new SecureRandom)
    sc.getSocketFactory
  }
}

/**
 * User/password authentication.
 *
 * @param user     User name
 * @param password Password
 */
class UserPasswordHTTPSAuth(private val user: String, private val password: String) extends HTTPSAuth {

  override def connection(url: String, proxy: Option[Proxy]): HttpsURLConnection = {
    val conn = super.connection(url, proxy)

    // The credentials are joined as user:password, UTF-8 encoded, then Base64 encoded; for
    // example, user a with password b gives Basic YTpi.
    val basicAuth = "Basic " + new String(Base64.encode((user + ":" + password).getBytes("UTF-8")))
    conn.setRequestProperty("Authorization", basicAuth)

    conn
  }
}
