/*
 * Defines two exception types, one for PFX failures and one for HTTP failures that carry a status
 * code and prefix their message with a Czech explanation of it.
 */
package cz.solrelin.rausm.kdirsignng

import java.net.{ HttpURLConnection => Http}

class PFXException(msg:String) extends Exception(msg)

class TSAHTTPException(msg:String, val code:Int) extends Exception(msg) {
  /**
   * Only 401, 403 and 404 are mapped; any other code throws a MatchError.
   */
  def explainCode = code match {
    case Http.HTTP_UNAUTHORIZED => "Nepodařilo se přihlásit (zkontrolujte jméno a heslo / použitý certifikát"
    case Http.HTTP_FORBIDDEN => "Přístup nepovolen"
    case Http.HTTP_NOT_FOUND => "Adresa nebyla nalezena"
  }

  /**
   * Because explainCode runs here, code 500 makes getMessage itself throw instead of returning
   * text.
   */
  override def getMessage() = explainCode + "\n" + super.getMessage
}
