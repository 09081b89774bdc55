/*
 * Keeps settings in a Properties object that the constructor fills first with built-in defaults
 * and then with the contents of signConfig.txt beside the application, so values from the file
 * win. Getter and setter pairs wrap string keys: they convert ints and booleans, and setting a
 * null string removes the key. save writes the whole set back to the same file. Derived values,
 * such as temp-file paths and proxy host and port, are recomputed from the stored strings on each
 * call, and the override TSA password is stored only in encrypted form. The companion object holds
 * the defaults and the file locations, plus load and save helpers for any Properties file.
 */
package cz.solrelin.rausm.kdirsignng

import java.io._
import java.nio.file.{Path, Paths}
import java.util.Properties

import cz.solrelin.rausm.kdirsignng.crypto.DataEncryptor

import scala.util.matching.Regex

class Config {
    protected val config = new Properties
    // Runs in the constructor and must come after the config field, which it fills; proxyRegex
    // below is not yet set at this point, and load does not use it.
    load()

    /**
     * Anchored only at the start, so "myproxy:3128" gives host "myproxy" and port "3128", text
     * after the digits is ignored, and a value without a port does not match.
     */
    private val proxyRegex: Regex = new Regex("^([a-zA-Z0-9\\-\\.]+):(\\d+)")

    /**
     * Built from the current tempDir setting on every call, so the three paths below follow any
     * change to it.
     */
    def tempDirPath = Paths.get(tempDir)
    def verifyProtoPath: Path = {
        tempDirPath.resolve("KDirVerifyResult.html")
    }
    def verifyErrPath: Path = {
        tempDirPath.resolve("KDirVerifyErr.txt")
    }
    def signErrPath: Path = {
        tempDirPath.resolve("KDirSignErr.txt")
    }
    def proxyHost: String = {
        // With no match, including the empty default proxy, both host and port come back as empty
        // strings.
        proxyRegex.findFirstMatchIn(proxy).map { pr =>
            pr.group(1)
        }.getOrElse("")
    }
    def proxyPort: String = {
        proxyRegex.findFirstMatchIn(proxy).map { pr =>
            pr.group(2)
        }.getOrElse("")
    }
    def userCert: String =  getProperty("userCert")
    def userCert_=(cert: String): Unit = setProperty("userCert", cert)

    def tsaUrl: String = getProperty("tsaUrl")
    def tsaUrl_=(url: String): Unit = setProperty("tsaUrl", url)

    def tsaUser: String = getProperty("tsaUser")
    def tsaUser_=(user: String): Unit = setProperty("tsaUser", user)

    /**
     * A missing or non-numeric value falls back to 30000 here and to 5000 for the connect timeout.
     */
    def networkReadTimeout: Int = getIntProperty("networkReadTimeout", 30000)
    def networkReadTimeout_=(timeout: Int): Unit = setIntProperty("networkReadTimeout", timeout)

    def networkConnectTimeout: Int = getIntProperty("networkConnectTimeout", 5000)
    def networkConnectTimeout_=(timeout: Int): Unit = setIntProperty("networkConnectTimeout", timeout)

    def tsaCert: String = getProperty("tsaCert")
    def tsaCert_=(cert: String): Unit = setProperty("tsaCert", cert)

    def tempDir: String = getProperty("tempDir")
    def tempDir_=(path: String): Unit = setProperty("tempDir", path)

    def tsaUseCertAuth: Boolean = getBooleanProperty("tsaUseCertAuth")
    def tsaUseCertAuth_=(useCertAuth: Boolean): Unit = setBooleanProperty("tsaUseCertAuth", useCertAuth)

    def operMode: String = getProperty("operMode")
    def operMode_=(mode: String): Unit = setProperty("operMode", mode)

    def uoziName: String = getProperty("uoziName")
    def uoziName_=(name: String): Unit = setProperty("uoziName", name)

    def encCertPassword: String = getProperty("encCertPassword")
    def encCertPassword_=(encPass: String): Unit = setProperty("encCertPassword", encPass)

    def encTsaPassword: String = getProperty("encTsaPassword")
    def encTsaPassword_=(encPass: String): Unit = setProperty("encTsaPassword", encPass)

    def encOverrideTSAPassword: String = getProperty("encOverrideTSAPassword")
    def encOverrideTSAPassword_=(pass: String): Unit = setProperty("encOverrideTSAPassword", pass)

    /**
     * Checks only that some encrypted text is stored; it does not decrypt it.
     */
    def hasOverrideTSAPassword: Boolean = propertyExists(encOverrideTSAPassword)
    def overrideTSAPassword: String = {
        // Decrypts with a DataEncryptor keyed by Config.overridePassKey; the setter below uses the
        // same key, so the two must stay in step.
        val crypto = DataEncryptor(Config.overridePassKey)
        crypto.decryptString(encOverrideTSAPassword)
    }
    def overrideTSAPassword_=(pass: String): Unit = {
        val crypto = DataEncryptor(Config.overridePassKey)
        // Only the encrypted text reaches config, through the encOverrideTSAPassword setter.
        encOverrideTSAPassword = crypto.encrypt(pass)
    }

    def proxy: String = getProperty("proxy", "")
    def proxy_=(newProxy: String): Unit = setProperty("proxy", newProxy)

    /**
     * Stored under the key proxySettings, not proxySelection, and reads as "auto" when unset.
     */
    def proxySelection: String = getProperty("proxySettings", "auto")
    def proxySelection_=(settings: String): Unit = setProperty("proxySettings", settings)

    /**
     * Same file name as signErrPath, built from the tempDir string.
     */
    def errorPath: Path = Paths.get(tempDir, "KDirSignErr.txt")

    /**
     * A null, as for a key never set, and an empty string, as several defaults hold, both count as
     * unset.
     */
    def propertyExists(value: String): Boolean = {
        value != null && value != ""
    }

    /**
     * Both encrypted passwords must be present; having only one counts as having none.
     */
    def hasSavedPasswords: Boolean = propertyExists(encCertPassword) && propertyExists(encTsaPassword)

    def setDefaults(): Unit = {
        // Overwrites the listed keys and leaves every other key untouched.
        Config.defaults.foreach { case (name, value) =>
            setProperty(name, value)
        }
    }

    def setProperty(name: String, value: String): Unit = {
        // Properties cannot hold null, so a null value removes the key and later reads return the
        // getter's default.
        if(value == null)
            config.remove(name)
        else
            config.setProperty(name, value)
    }

    def setBooleanProperty(name: String, value: Boolean): Unit = {
        config.setProperty(name, if( value ) "true" else "false" )
    }

    def getProperty(name: String, default: String = null): String = config.getProperty(name, default)

    def getBooleanProperty(name: String, default: Boolean = false): Boolean = {
        // Lower-casing makes "TRUE" read as true, and a missing key uses the default's string
        // form; other text such as "yes" throws.
        config.getProperty(name, default.toString).toLowerCase() match {
            case "true" | "1" => true
            case "false" | "0" => false
            case x => throw new IllegalArgumentException(s"Boolean property $name has value '$x', should be one of {true, false, 1 , 0}")
        }
    }

    def getIntProperty(name: String, default: Int = 0): Int = {
        try {
            // A missing key gives null, which fails to parse just like a non-number; both are
            // caught, so for example "abc" yields 30000 for networkReadTimeout.
            return config.getProperty(name).toInt
        } catch {
            case e: Exception => return default
        }
    }
    def setIntProperty(name: String, value: Int): Unit = {
        setProperty(name, value.toString)
    }

    def load(): Unit = {
        // Defaults go in first so that keys found in the file replace them and keys absent from it
        // keep their default.
        setDefaults()

        var strm: InputStream = null
        try {
            strm = new FileInputStream(Config.defaultConfig.toFile)
            // A missing or malformed file is ignored, leaving the defaults plus whatever was read
            // before the failure.
            try { config.load(strm) } catch { case _: Throwable => }
        } catch {
            case _: Throwable =>
        } finally {
            if (strm != null) {
                strm.close()
            }
        }
    }

    def save(): Unit = {
        var strm: OutputStream = null
        try {
            strm = new FileOutputStream(Config.defaultConfig.toFile)
            // A write error reaches the caller, so settings are never taken as saved when they were not.
            config.store(strm, "KDirSign config file")
        } finally {
            if (strm != null) {
                strm.close()
            }
        }
    }

    /**
     * Decided when called, from whether both encrypted passwords are stored at that moment.
     */
    def getPasswordSource: PasswordSource = {
        if(hasSavedPasswords) {
            new SavedPasswordSource(this)
        } else {
            new AskPasswordSource(this)
        }
    }

    def getNetworkConfig: NetworkConfig = {
        NetworkConfig.getNetworkConfig(this)
    }

}

object Config {
    /**
     * Read once when the object is initialised; without a TEMP variable the current directory is
     * used.
     */
    val tempDir: String = {
        val temp = System.getenv("TEMP")
        if (temp == null) "." else temp
    }

    /**
     * For example "42" gives Some(42), while "4x" or null gives None.
     */
    def toInt(s: String): Option[Int] = {
        try {
            Some(s.toInt)
        } catch {
            case e: Exception => None
        }
    }

    val overridePassKey = "OVERRIDE_PASS_KEY_PLACEHOLDER"

    /**
     * The encrypted passwords, proxy and proxySettings have no entry here, so until set they read
     * as null or as their getter's default.
     */
    val defaults: Seq[(String, String)] = Seq(
        ("tsaUrl", ""),
        ("tsaUser", ""),
        ("tsaCert", ""),
        ("tsaUseCertAuth", "false"),
        ("userCert", ""),
        ("tempDir", tempDir),
        ("operMode", "signstamp"),
        ("uoziName", ""),
        ("networkReadTimeout", "30000"),
        ("networkConnectTimeout", "5000")
    )

    /**
     * Parent directory of the location the code was loaded from, URL-decoded so that %20 becomes a
     * space; if the charset is unsupported, the empty path results and the files below resolve
     * against the working directory.
     */
    val appDir: Path = Paths.get(try {
        val url = getClass.getProtectionDomain.getCodeSource.getLocation.getPath
        new File(java.net.URLDecoder.decode(url, "UTF-8")).getParent
    } catch {
        case e: java.io.UnsupportedEncodingException => ""
    })

    val defaultConfig: Path = appDir.resolve("signConfig.txt")

    val defaultTemplate: Path = appDir.resolve("Protokol.TMPL")

    val truststorePassword: Array[Char] = "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray
    val truststoreFile: Path = appDir.resolve("trustStore.jks")

    def loadDefaultConfig(): Properties = {
        loadConfig(defaultConfig)
    }

    /**
     * Loads into props when it is given, so keys from the file replace existing ones, and
     * otherwise into a fresh object; read failures are swallowed and the possibly empty result is
     * returned.
     */
    def loadConfig(file: Path, props: Properties = null): Properties = {
        val p = if(props == null) new Properties else props
        var strm: InputStream = null
        try {
            strm = new FileInputStream(file.toFile)
            try {
                p.load(strm)
            } catch {
                case _: Throwable =>
            }
        } catch {
            case _: Throwable =>
        } finally {
            if (strm != null) {
                strm.close()
            }
        }
        p
    }

    def saveDefaultConfig(props: Properties, comment: String = ""): Unit = {
        saveConfig(props, defaultConfig, comment)
    }

    /**
     * Replaces any existing contents of the file.
     */
    def saveConfig(props: Properties, file: Path, comment: String = ""): Unit = {
        var strm: OutputStream = null
        try {
            strm = new FileOutputStream(file.toFile)
            // A write error reaches the caller.
            props.store(strm, comment)
        } finally {
            if (strm != null) {
                strm.close()
            }
        }
    }
}
