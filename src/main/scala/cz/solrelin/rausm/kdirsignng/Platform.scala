package cz.solrelin.rausm.kdirsignng

import java.nio.file.Path

abstract class Platform {

  // Runs in every constructor, so an object joins the registry only once it has been initialized.
  register()

  protected def register(): Unit = Platform.register(this)
  protected def platformFor(osName: String): Boolean
  protected def genericLaunchCommand: String
  protected val Quote = '"'
  // each string is one argument, so a path with spaces stays whole
  protected def execute(commands: String*): Unit = Runtime.getRuntime.exec(commands.toArray)
  /**
   * Puts a backslash before each double quote, so a"b becomes a\"b.
   */
  protected def escapeQuotesIn(str: String): String = str.flatMap(c => if (Quote == c) Seq('\\', Quote) else Seq(c))
  protected def quoteFileName(file: Path) = Quote + escapeQuotesIn(file.toString) + Quote

  def openGenericFile(file: Path) = try {
    execute(genericLaunchCommand.split(" ") :+ quoteFileName(file): _*)
  } catch {
    case e: Exception =>
      val err = Res.displayFileFailed + "\n" + file.toString + "\n" + Res.openManually
      throw new CommandLaunchError(err)
  }
}

object Platform extends Platform {

  private def detectPlatform: Platform = {
    val osName = System.getProperty("os.name")
    // touching the platform objects registers them
    Seq(Linux, Windows)
    registeredPlatforms.find(_.platformFor(osName)) match {
      case Some(platform) => platform
      case None => throw new UnsupportedPlatformException(Res.unsupportedPlatform(osName))
    }
  }

  /**
   * Detection runs once, on first use. Platforms registered later are ignored.
   */
  private lazy val delegate: Platform = detectPlatform
  private var registeredPlatforms = scala.collection.mutable.Set[Platform]()

  // The dispatching object itself is never registered as a platform.
  override protected def register(): Unit = ()
  def genericLaunchCommand: String = delegate.genericLaunchCommand
  override def openGenericFile(file: Path): Unit = delegate.openGenericFile(file)
  def register(platform: Platform): Unit = registeredPlatforms += platform
  override protected def platformFor(osName: String): Boolean = false
}

object Linux extends Platform {
  def genericLaunchCommand: String = "xdg-open"
  /**
   * The whole os.name must equal "linux", ignoring case.
   */
  def platformFor(osType: String): Boolean = osType.matches("(?i)linux")
  // the path goes to xdg-open as one argument, unquoted
  override protected def quoteFileName(file: Path): String = file.toString
}

object Windows extends Platform {
  def genericLaunchCommand: String = "rundll32 SHELL32.DLL,ShellExec_RunDLL"
  def platformFor(osType: String): Boolean = osType.matches("(?i)windows.*")
}

class UnsupportedPlatformException(msg: String) extends Exception(msg)
class CommandLaunchError(msg: String) extends Exception(msg)
