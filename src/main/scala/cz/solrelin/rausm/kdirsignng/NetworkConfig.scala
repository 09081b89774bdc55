/*
 * Turns a Config's proxy choice and timeouts into a NetworkConfig carrying an optional HTTP proxy.
 * Mode "manual" uses the configured host and port, "none" uses no proxy, and "auto" asks the
 * system proxy selector. Each path also rewrites JVM-wide proxy system properties, so the choice
 * affects every connection in the process.
 */
package cz.solrelin.rausm.kdirsignng

import java.lang.System.setProperty
import java.net.{URI, InetSocketAddress, Proxy, ProxySelector}
import scala.collection.JavaConverters._

class NetworkConfig(val proxy: Option[Proxy], val readTimeout: Int, val connectTimeout: Int)

object NetworkConfig {
  type ProxySettings = (String, String)

  /**
   * Returns the first proxy that has a socket address; a direct entry has none and is skipped, and
   * any exception gives None.
   */
  def detectProxy: Option[ProxySettings] = {
    try {
      setProperty("java.net.useSystemProxies", "true")
      // any external address serves to ask the system proxy selector
      val uri = new URI("https://www.fakeurl.com/");
      for (proxy: Proxy <- ProxySelector.getDefault().select(uri).iterator().asScala;
        addr = proxy.address().asInstanceOf[InetSocketAddress]
        if addr != null
      ) {
        return Some((addr.getHostName, addr.getPort.toString))
      }
    } catch {
      case _:Exception => {}
    }

    None
  }

  private def setProxy(host:String, port:String): Option[Proxy] = {
    setProperty("java.net.useSystemProxies", "false")
    setProperty("http.proxyHost", host)
    setProperty("http.proxyPort", port)
    setProperty("https.proxyHost", host)
    setProperty("https.proxyPort", port)
    // A non-numeric port throws NumberFormatException here, which nothing catches.
    val proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port.toInt))
    Some(proxy)
  }

  private def clearProxy: Option[Proxy] = {
    setProperty("java.net.useSystemProxies", "false")
    Seq("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort").foreach(System.clearProperty)
    None
  }

  def getNetworkConfig(config: Config) : NetworkConfig = {
    // The match ignores case; any other value throws MatchError.
    val proxy = config.proxySelection.toLowerCase() match {
      case "manual" => setProxy(config.proxyHost, config.proxyPort)
      case "none" => clearProxy
      case "auto" => detectProxy match {
        case Some((host, port)) => setProxy(host, port)
        case None => clearProxy
      }
    }
    new NetworkConfig(proxy, config.networkReadTimeout, config.networkConnectTimeout)
  }
}
