/*
 * Holds the program's Czech user-facing texts as constants, plus a few functions that build longer
 * messages around a caught error's text. Callers read the vals directly. The format functions put
 * guidance first and, in most of them, the raw message in parentheses on a new line, so the user
 * sees the explanation before the technical detail.
 */
package cz.solrelin.rausm.kdirsignng

object Res {
  val unknownHost = "Neznámý server"
  /**
   * Prefixes the raw message with the same label as unknownHost, on the same line.
   */
  def formatUnknownHostErrorMsg(msg:String) = s"Neznámý server: ${msg}"
  val sslHandshakeError = "Chyba při pokusu navázat bezpečné spojení"
  /**
   * Guidance text, then a line break, then the caught message in parentheses.
   */
  def formatSSLErrorMsg(msg:String) = s"Zkontrolujte URL TSA, přihlašovací údaje a (u předplacených účtů) stav kreditu.\n($msg)"
  /**
   * Embeds the OS type given by the caller, and the explicit \n splits the message over two lines.
   */
  def unsupportedPlatform(osType: String) = s"Váš OS (${osType}) není plně podporován, některé funkce\n (např automatické otevírání výstupů) nemusí být dostupné ..."
  /**
   * Turns a malformed-URL message into a user hint; for example "no protocol: abc/tsa" loses its
   * prefix and "abc/tsa" is named as the URL missing a protocol.
   */
  def translateMalformedUrl(msg:String):String = {
    val noProtocolMsg = "no protocol: "
    msg match {
      case  msg if msg.startsWith(noProtocolMsg) => {
        val url=msg.substring(noProtocolMsg.length)
        s"V URL TSA (${url}) chybí protokol (např https://)"
      }
      // Any other message, including an empty one, falls back to the generic unknown-error text
      // with the raw message appended.
      case _ => s"Neznámá chyba (${msg})"
    }
  }

  val openManually = "Budete ho muset otevřít ručně ..."
  val displayFileFailed = "Nepodařilo se otevřít soubor:"

  val tsaError = "Chyba při pokusu vyžádat razítko"
  val connectionProblems = "Nepodařilo se připojit"
  def formatConnectErrorMsg(msg: String) = s"Ujistěte se že je funkční připojení k internetu (nebo proxy server).\nProblém může být také v nesprávné URL TSA.\n(${msg})"
  val wrongMasterPassword = "Špatné master heslo"

  /**
   * Keep the trailing space in mind: both titles below are built by plain concatenation, so each
   * ends with it.
   */
  val version = "v3.2.1 "
  val signTitle = "KDirSign " + version
  val verifyTitle =  "KDirVerify " + version
  val configTitle = "Nastavení"
  val savePasswordsTitle= "Zadejte hesla k uložení"

  val chooseSignedDir = "Vyberte adresář který chcete podepsat"
  val choosePersonalCert = "Vyberte soubor s certifikátem"
  val timestampValidationFailed = "Nepodařilo se validovat časové razítko"
  val timestampNotIssued = "Časové razítko nebylo vydáno"
  /**
   * Same layout as formatSSLErrorMsg: guidance, a line break, then the message in parentheses.
   */
  def formatNotIssuedErrorMsg(msg: String) = s"Zkontrolujte přihlašovací údajea URL TSA (a předplacené účty i stav kreditu).\n(${msg})"

  val timestampReadFailed = "Chyba při pokusu načíst časové razítko"

  val personalCertificatePassword = "Heslo k osobnímu certifikátu"
  val multipleCNPartsInSubject = "Certifikát (položka subject) obsahuje více částí CN"
  val tsaCertPassword="Heslo k certifikátu pro ověření u TSA"
  val tsaPassword="Heslo pro ověření u TSA"
  val authUserPassword="Uživatelské jméno"
  val authCert = "Certifikát"

  val userCert = "Osobní certifikát"

  val configDialogTitle="Nastavení"
  val tsaUrl = "URL TSA"

  val tsaAuthMechanism = "Způsob ověření vůči TSA"
  val proxyAuto = "Automatická detekce"
  val proxyNone = "Žádná proxy"
  val proxyManual = "Ruční nastavení"
  val proxyDetection = "Detekovat proxy"
  val proxy = "Proxy"
  val confirmText = "Ok"
  val saveText = "Uložit"
  val cancelText = "Zrušit"
  val usage = "Použití"
  val kDirVerifyUsage = "Přetáhněte adresář k ověření na program/zástupce"

  val tempDirectory = "Adresář pro uložení dočasných souborů"
  val malformedURL = "Špatná URL"
  val missingCertificateFile = "Chybí soubor s certifikátem"

  /**
   * These three labels name the selectable actions, each adding one step to the previous one.
   */
  val operModeJustProto = "Jenom vytvořit textový soubor (Overeni_UOZI.txt)"
  val operModeJustSign  = "Vytvořit textový soubor a podepsat"
  val operModeSignStamp = "Vytvořit textový soubor, podepsat a připojit časové razítko"
  val operModeCaption = "Vyberte požadované akce:"
  val operModeNameCaption = "Jméno tak jak je uvedené v certifikátu kterým potom podepíšete"

  val requestPassword = "Zadejte heslo"
  val confirmPassword = "Potvrďte heslo"
  val passwordPrompt = "Heslo:"
  val confirmPasswordPrompt="Potvrďte heslo:"
  val masterPassword=    "Master heslo"

  val passwordConfigDialogTitle = "Nastavení hesel"
}
