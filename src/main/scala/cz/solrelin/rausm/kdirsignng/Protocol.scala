/*
 * Holds a signature-verification protocol (number, date, name and checksum entries) and moves it
 * to and from a text file. Saving writes a fixed header, the number, date, name and separator,
 * then one line per checksum, joined with CRLF in UTF-8. Reading tries UTF-8 with an optional BOM,
 * then CP1250, then ISO-8859-2, and takes the first decoding that starts with the header. It then
 * parses the same fixed lines in the same order. Factory methods build a protocol from a
 * directory's checksums or from selected table rows.
 */
package cz.solrelin.rausm.kdirsignng

import java.io.BufferedReader

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.nio.file.{Files, Path, StandardOpenOption}
import java.nio.charset.Charset

import scala.util.matching.Regex

/** Class to hold and manipulate protocol about signature verification.
 */
class Protocol(val uoziName: String, val cislo: String, val date: DateTime, val checkSums: Seq[Checksum]) {

	import Protocol._

	def dateString = dateFormat.print(date)

	/**
	 * Truncates or creates the file; the whole text is built in memory and written at once, and
	 * the writer is closed even if writing fails.
	 */
	def saveToFile(file: Path) {
		val writer = Files.newBufferedWriter(file, utf8, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
		val sb = new StringBuilder(2048)
		def wrt(s: Any) { sb.append(s).append("\r\n") }

		// This order must match the line-by-line parsing in readFromFile.
		Seq(protoHeader, cislo, dateString, uoziName, separator) foreach (wrt(_))
		checkSums foreach (wrt(_))

		try writer.write(sb.toString) finally writer.close()
	}

	def saveInDir(dir: Path): Path = {
		val file = nameForDir(dir)
		saveToFile(file)
		file
	}

	def toVerificationProtocolFiles: Array[java.util.Map[String, String]] = checkSums map { _ toVerificationProtocolInfo } toArray

	def isOldVersion = checkSums exists (_ isOldVersion)

}

object Protocol {
	val protoHeader = "Náležitostmi a přesností odpovídá právním předpisům."
	val dateFormat = DateTimeFormat forPattern "d.M.YYYY"
	/**
	 * Matches a day, a month and a four-digit year, each separated by optional spaces and an
	 * optional dot, with surrounding spaces allowed.
	 */
	val dateTimeRegex = new Regex( """^[ ]*([0-9]{1,2})\b[ ]*[.]?[ ]*([0-9]{1,2})\b[ ]*[.]?[ ]*([0-9]{4})[ ]*$""")

	val separator = "----"

	val utf8 = Charset forName "UTF-8"
	val cp1250 = Charset forName "CP1250"
	val iso88592 = Charset forName "ISO-8859-2"

	val UTF8BOM = "\uFEFF";

	def nameForDir(dir: Path) = dir.resolve("Overeni_UOZI.txt")

	private[this] def readChecksums(lines: Iterator[String]): Seq[Checksum] = {
		lines filter (_.length > 0) map (Checksum.fromString(_)) toList
	}

	private[this] def readChecksums(reader: BufferedReader): Seq[Checksum] = {
		// Reads lines until readLine returns null at end of input.
		val lines = Iterator continually reader.readLine takeWhile (_ != null)
		readChecksums(lines)
	}

	private[this] def decodeContents(bytes: Array[Byte], headerText: String): String = {

		// Decodes with the given charset; accepted only if the text starts with the header, optionally after the prefix
		def tryContents(charset: Charset, optionalPrefix: String = null): Option[String] = {
			// Decoding substitutes malformed bytes instead of failing, so only the header match
			// decides which charset wins.
			try {
				val res = new String(bytes, charset)
				if (res startsWith headerText)
					Some(res)
				else if (optionalPrefix != null && (res startsWith (optionalPrefix + headerText)))
					Some(res substring optionalPrefix.length())
				else
					None
			} catch {
				case e: Exception => None
			}
		}

		// Later charsets are tried only if earlier ones fail; if none matches, head fails and the
		// error is rethrown as IllegalArgumentException.
		val trials = Stream(
			() => tryContents(utf8, UTF8BOM),
			() => tryContents(cp1250),
			() => tryContents(iso88592)
		)

		try {
			trials map (_()) flatten (x => x) head
		}
		catch {
			case e: Exception => throw new IllegalArgumentException(s"Standartní záhlaví '$headerText' v protokolu chybí, je deformované nebo soubor není v podporovaném kódování.")
		}
	}

	def readForDir(dir: Path) = readFromFile(nameForDir(dir))

	def readFromFile(file: Path): Protocol = {
		def parseValidateDateLine(line: String): String = {
			// Throws if the line does not match; otherwise rebuilds the date in the d.M.YYYY form
			// that dateFormat parses.
			val List(day, month, year) = (dateTimeRegex findFirstMatchIn line).get.subgroups;
			day + "." + month + "." + year
		}

		val lines = decodeContents(Files readAllBytes file, protoHeader).lines

		// Skips the header line, which decodeContents has already checked.
		lines.next()
		val cislo = lines.next()

		val correctDate = parseValidateDateLine(lines.next())
		val date = dateFormat.parseDateTime(correctDate)

		val uoziName = lines.next()

		val sep = lines.next()
		require(sep == separator, s"""Chybný oddělovač - očekáváno '$separator', nalezeno '$sep'.""")

		val checkSums = readChecksums(lines)

		new Protocol(uoziName, cislo, date, checkSums)
	}

	def makeForDir(dir: Path, uoziName: String, cislo: String, date: DateTime) = {
		// Paths are made relative to dir.
		val checksums = Checksum.ofDirectory(dir, null) map (_.relativize(dir))
		new Protocol(uoziName, cislo, date, checksums)
	}

	def makeForTableModel(model: Array[Array[Any]], uoziName: String, cislo: String, date: DateTime) = {
		// Keeps rows whose column 0 is true, and joins columns 1 and 2 with ";" into the form
		// Checksum.fromString reads.
		val checksums = model.toList
			.filter(_(0).asInstanceOf[Boolean])
			.map(row => Checksum.fromString(row(1).asInstanceOf[String] + ";" + row(2).asInstanceOf[String]))
		new Protocol(uoziName, cislo, date, checksums)
	}
}
