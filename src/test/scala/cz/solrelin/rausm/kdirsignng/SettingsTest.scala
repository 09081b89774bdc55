/*
 * Tests of settings. ConfigDialog fields are reached by reflection and filled on the event thread,
 * and saved settings are read back by creating a new Config. Saved passwords are entered through
 * SavePasswordsDialog and unlocked later with a master password. Proxy and boolean parsing is
 * checked on Config directly. Tests that write signConfig.txt run inside keepingConfigFile, so the
 * file is put back afterwards.
 */
package cz.solrelin.rausm.kdirsignng

import java.awt.Dialog
import java.io.IOException
import java.net.{InetSocketAddress, Proxy}
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.swing.{JButton, JDialog, JPasswordField, JRadioButton, JTextField}

import cz.solrelin.rausm.kdirsignng.Fixtures._
import cz.solrelin.rausm.kdirsignng.Gui._
import cz.solrelin.rausm.kdirsignng.gui.{ConfigDialog, JFilePicker, SavePasswordsDialog}
import org.junit.Assert._
import org.junit.Test

class SettingsTest {

  /** A private field of the dialog, as the dialog's own code reads it. */
  private def part[T](dialog: ConfigDialog, name: String): T = {
    // Scala can compile a private member into a field whose name ends in $$ and the member name,
    // so both forms are matched. get fails when neither form exists.
    val field = classOf[ConfigDialog].getDeclaredFields.find(f => f.getName == name || f.getName.endsWith("$$" + name)).get
    field.setAccessible(true)
    field.get(dialog).asInstanceOf[T]
  }

  private def click(dialog: ConfigDialog, button: String): Unit = onEdt(part[JButton](dialog, button).doClick())

  @Test def savedSettingsComeBackAndFillANewDialog(): Unit = keepingConfigFile {
    val temp = Files.createTempDirectory("kdir-temp").toString
    val dialog = onEdt(new ConfigDialog(new Config, null))
    onEdt {
      part[JTextField](dialog, "uoziName").setText("Jan Novák")
      part[JFilePicker](dialog, "tempDir").pathField.setText(temp)
      part[JTextField](dialog, "tsaUrl").setText("https://tsa.example/")
      part[JRadioButton](dialog, "operModeProtoOnly").setSelected(true)
      part[JRadioButton](dialog, "proxyManual").setSelected(true)
      part[JTextField](dialog, "proxy").setText("proxy-1:3128")
    }
    // confirm writes the settings file, and the new Config below reads it back.
    click(dialog, "confirm")

    val saved = new Config
    // The proto-only button saves as "proto" and the manual proxy button saves as "manual".
    assertEquals(Seq("Jan Novák", temp, "https://tsa.example/", "proto", "manual", "proxy-1:3128"),
      Seq(saved.uoziName, saved.tempDir, saved.tsaUrl, saved.operMode, saved.proxySelection, saved.proxy))
    val again = onEdt(new ConfigDialog(saved, null))
    assertEquals("Jan Novák", part[JTextField](again, "uoziName").getText)
    assertEquals(temp, part[JFilePicker](again, "tempDir").pathField.getText)

    onEdt(part[JTextField](again, "uoziName").setText("Jiný"))
    // Cancel drops the edit, so the saved name stays.
    click(again, "cancel")
    assertEquals("Jan Novák", new Config().uoziName)
  }

  @Test def savedPasswordsNeedMatchingPairsAndTheMasterPassword(): Unit = {
    val config = new Config
    var passwords: JDialog = null
    def fields = all(passwords, classOf[JPasswordField])
    // Save is clicked with later, not onEdt, because it may show a modal dialog that the same
    // helper thread must then answer.
    def save(): Unit = later(all(passwords, classOf[JButton]).find(_.getText == Res.saveText).get.doClick())
    answering(
      d => {
        passwords = d
        // The six fields are filled in pairs: the certificate password twice, the TSA password
        // with a different repeat, and the master password twice.
        onEdt(fields.zip(Seq("certá", "certá", "tsa", "jiné", "master", "master")).foreach { case (f, p) => f.setText(p) })
        save()
      },
      d => {
        // The TSA mismatch is reported and the password dialog stays open, so the repeat is fixed
        // and Save is clicked again.
        closing("Opravte hesla pro TSA")(d)
        assertTrue(passwords.isShowing)
        onEdt(fields(3).setText("tsa"))
        save()
      }) {
      new SavePasswordsDialog(null: Dialog, config)
    }
    assertTrue(config.hasSavedPasswords)

    // getPasswordSource asks for the master password and returns both saved passwords decrypted.
    val source = answering(typing("master"))(config.getPasswordSource)
    assertEquals(("certá", "tsa"), (new String(source.certPassword), new String(source.tsaPassword)))
    try {
      answering(typing("špatné master"))(config.getPasswordSource)
      fail()
    } catch { case e: PFXException => assertTrue(e.getMessage.contains("Nepodřilo se dešifrovat")) }

    // Clearing the saved passwords in a new dialog makes the source ask for them again.
    click(onEdt(new ConfigDialog(config, null)), "clearPasswordsButton")
    assertTrue(config.getPasswordSource.isInstanceOf[AskPasswordSource])
  }

  @Test def settingsThatCannotBeWrittenAreNotTakenAsSaved(): Unit = keepingConfigFile {
    Files.deleteIfExists(Config.defaultConfig)
    // a folder where the settings file should be
    Files.createDirectory(Config.defaultConfig)
    try {
      // save fails with IOException because a directory stands at the file's path.
      new Config().save()
      fail()
    } catch { case _: IOException => } finally Files.delete(Config.defaultConfig)
    try {
      // The directory was just deleted, so the parent of this path is missing and writing fails.
      Config.saveConfig(new Properties, Config.defaultConfig.resolve("signConfig.txt"))
      fail()
    } catch { case _: IOException => }
  }

  @Test def overrideOptionStoresThePasswordAndExits(): Unit = keepingConfigFile {
    // The child JVM runs the GUI main with the option; it must store the password and exit with
    // status 0 within 60 seconds.
    val child = PlatformTest.runJava(Map(), "cz.solrelin.rausm.kdirsignng.KDirSignGuiMain", "--setOverrideTSAPassword=tajne-heslo")
    assertTrue(child.waitFor(60, TimeUnit.SECONDS))
    assertEquals(0, child.exitValue)
    val config = new Config
    assertEquals("tajne-heslo", config.overrideTSAPassword)
    assertEquals("tajne-heslo", new String(config.getPasswordSource.tsaPasswordWithOverride))
  }

  @Test def proxyHostPortAndBooleanSettings(): Unit = {
    val config = new Config
    // Host and port are taken from the host:port at the start, and whatever follows the port is
    // dropped.
    config.proxy = "proxy-1:3128/x"
    assertEquals(("proxy-1", "3128"), (config.proxyHost, config.proxyPort))
    config.proxySelection = "manual"
    assertEquals(Some(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("proxy-1", 3128))), config.getNetworkConfig.proxy)
    config.proxySelection = "none"
    assertEquals(None, config.getNetworkConfig.proxy)
    // Text without host:port gives an empty host and an empty port.
    config.proxy = "bez portu"
    assertEquals(("", ""), (config.proxyHost, config.proxyPort))

    // "1" reads as true; "yes" is rejected with IllegalArgumentException.
    config.setProperty("tsaUseCertAuth", "1")
    assertTrue(config.tsaUseCertAuth)
    config.setProperty("tsaUseCertAuth", "yes")
    try {
      config.tsaUseCertAuth
      fail()
    } catch { case _: IllegalArgumentException => }
  }
}
