// STAND-IN, not part of the product: a small RFC 3161 time-stamp authority (TSA) over HTTPS on
// localhost, so that KDirSign's mode signstamp can be tried and tested where no real TSA can be
// reached. Its keys and certificates are made anew at every start.
package cz.solrelin.rausm.kdirsignng.stubs

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Path, Paths}
import java.security.{KeyPair, KeyPairGenerator, KeyStore, PrivateKey, PublicKey, SecureRandom, Security}
import java.security.cert.X509Certificate
import java.util.{Base64, Date}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpsConfigurator, HttpsExchange, HttpsParameters, HttpsServer}
import org.bouncycastle.asn1.{ASN1Encodable, ASN1ObjectIdentifier}
import org.bouncycastle.asn1.cmp.{PKIFailureInfo, PKIStatus}
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509._
import org.bouncycastle.cert.jcajce.{JcaCertStore, JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.{JcaContentSignerBuilder, JcaDigestCalculatorProviderBuilder}
import org.bouncycastle.tsp.{TSPAlgorithms, TimeStampRequest, TimeStampResponseGenerator, TimeStampTokenGenerator}

import scala.collection.JavaConverters._

/** Keys, certificates and key stores for the stand-in TSA. */
object StubPki {
  Security.addProvider(new BouncyCastleProvider)
  private val random = new SecureRandom
  private val day = 24L * 3600 * 1000

  def keyPair(): KeyPair = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }

  /** A certificate for the key, signed by the issuer's key, valid from yesterday for the given years. */
  def certificate(subject: String, key: PublicKey, issuer: String, issuerKey: PrivateKey, years: Int,
                  extensions: (ASN1ObjectIdentifier, Boolean, ASN1Encodable)*): X509Certificate = {
    val now = System.currentTimeMillis
    val builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), new BigInteger(64, random),
      new Date(now - day), new Date(now + years * 365 * day), new X500Name(subject), key)
    extensions.foreach { case (oid, critical, value) => builder.addExtension(oid, critical, value) }
    val signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(issuerKey)
    new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer))
  }

  val caExtension: (ASN1ObjectIdentifier, Boolean, ASN1Encodable) = (Extension.basicConstraints, true, new BasicConstraints(true))

  /** A key store of the given type holding the key with its chain, or only the trusted certificate. */
  def keyStore(kind: String, password: String, key: Option[PrivateKey], chain: X509Certificate*): KeyStore = {
    val store = KeyStore.getInstance(kind)
    store.load(null, null)
    key match {
      case Some(k) => store.setKeyEntry("key", k, password.toCharArray, chain.toArray[java.security.cert.Certificate])
      case None => store.setCertificateEntry("trusted", chain.head)
    }
    store
  }

  def save(store: KeyStore, file: Path, password: String): Path = {
    val out = Files.newOutputStream(file)
    try store.store(out, password.toCharArray) finally out.close()
    file
  }
}

/**
 * The stand-in TSA: answers a POST of a time-stamp query with a time-stamp response. A client is
 * let in with HTTP Basic user and password, or with a client certificate issued by its root.
 * Beside itself, in dir, it writes its root certificate, a trust store holding the root (password
 * changeit) and a client certificate (PKCS12, with the Basic password).
 */
class StubTsa(port: Int, user: String, password: String, dir: Path) {
  import StubPki._

  private val rootName = "CN=Stub TSA Root,O=Stub TSA"
  private val rootKey = keyPair()
  val root: X509Certificate = certificate(rootName, rootKey.getPublic, rootName, rootKey.getPrivate, 20, caExtension)

  private def issued(subject: String, key: KeyPair, extensions: (ASN1ObjectIdentifier, Boolean, ASN1Encodable)*) =
    certificate(subject, key.getPublic, rootName, rootKey.getPrivate, 10, extensions: _*)

  private val tsaKey = keyPair()
  private val tsaCert = issued("CN=Stub TSA,O=Stub TSA", tsaKey,
    (Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)))
  private val tlsKey = keyPair()
  private val tlsCert = issued("CN=localhost", tlsKey,
    (Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost"))))
  private val clientKey = keyPair()
  private val clientCert = issued("CN=Stub TSA client", clientKey)

  Files.createDirectories(dir)
  val rootFile: Path = Files.write(dir.resolve("stub-tsa-root.cer"), root.getEncoded)
  val trustStoreFile: Path = save(keyStore("JKS", "changeit", None, root), dir.resolve("stub-tsa-truststore.jks"), "changeit")
  val clientCertFile: Path =
    save(keyStore("PKCS12", password, Some(clientKey.getPrivate), clientCert, root), dir.resolve("stub-tsa-client.p12"), password)

  private val server = {
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keys.init(keyStore("PKCS12", "changeit", Some(tlsKey.getPrivate), tlsCert, root), "changeit".toCharArray)
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    trust.init(keyStore("JKS", "changeit", None, root))
    val context = SSLContext.getInstance("TLS")
    context.init(keys.getKeyManagers, trust.getTrustManagers, new SecureRandom)

    val srv = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    srv.setHttpsConfigurator(new HttpsConfigurator(context) {
      override def configure(params: HttpsParameters): Unit = {
        val ssl = context.getDefaultSSLParameters
        ssl.setWantClientAuth(true)
        params.setSSLParameters(ssl)
      }
    })
    srv.createContext("/", new HttpHandler {
      override def handle(exchange: HttpExchange): Unit = try answer(exchange) finally exchange.close()
    })
    srv
  }

  def url: String = s"https://localhost:${server.getAddress.getPort}/"

  def start(): StubTsa = { server.start(); this }

  private def answer(exchange: HttpExchange): Unit = {
    val in = exchange.getRequestBody
    val body = new ByteArrayOutputStream
    Iterator.continually(in.read()).takeWhile(_ >= 0).foreach(body.write)
    if (!authorized(exchange)) {
      exchange.getResponseHeaders.set("WWW-Authenticate", "Basic realm=\"Stub TSA\"")
      exchange.sendResponseHeaders(401, -1)
    } else {
      val response = respond(body.toByteArray)
      exchange.getResponseHeaders.set("Content-Type", "application/timestamp-reply")
      exchange.sendResponseHeaders(200, response.length)
      exchange.getResponseBody.write(response)
    }
  }

  private def authorized(exchange: HttpExchange): Boolean = {
    val basic = "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes("UTF-8"))
    val certificate = exchange match {
      case https: HttpsExchange => scala.util.Try(https.getSSLSession.getPeerCertificates.nonEmpty).getOrElse(false)
      case _ => false
    }
    certificate || basic == exchange.getRequestHeaders.getFirst("Authorization")
  }

  /** A time-stamp response for the query; a body that is no query gets a rejection. */
  def respond(query: Array[Byte]): Array[Byte] = {
    val signerInfo = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", tsaKey.getPrivate, tsaCert)
    val sha1 = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1))
    val tokens = new TimeStampTokenGenerator(signerInfo, sha1, new ASN1ObjectIdentifier("1.2.3.4.1"))
    tokens.addCertificates(new JcaCertStore(Seq(tsaCert).asJava))
    val responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
    val request = try Some(new TimeStampRequest(query)) catch { case _: Exception => None }
    request match {
      case Some(req) => responses.generate(req, new BigInteger(64, new SecureRandom), new Date).getEncoded
      case None => responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "no time-stamp query").getEncoded
    }
  }
}

/** Starts the stand-in TSA: StubTsa PORT USER PASSWORD [DIR], DIR being where its files go. */
object StubTsa {
  def main(args: Array[String]): Unit = {
    if (args.length < 3) {
      System.err.println("usage: StubTsa PORT USER PASSWORD [DIR]")
      sys.exit(2)
    }
    val tsa = new StubTsa(args(0).toInt, args(1), args(2), Paths.get(if (args.length > 3) args(3) else ".")).start()
    println(s"Stub TSA at ${tsa.url}")
    println(s"root certificate: ${tsa.rootFile.toAbsolutePath}")
    println(s"trust store (password changeit): ${tsa.trustStoreFile.toAbsolutePath}")
    println(s"client certificate (password ${args(2)}): ${tsa.clientCertFile.toAbsolutePath}")
  }
}
