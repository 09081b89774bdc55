package cz.solrelin.rausm.kdirsignng

import java.io.InputStream
import java.nio.file._
import java.nio.file.attribute.{BasicFileAttributes, DosFileAttributes}
import java.security.MessageDigest

import org.bouncycastle.asn1.ASN1ObjectIdentifier

import _root_.scala.collection.JavaConverters._
import _root_.scala.collection.mutable.ArrayBuffer

/** Jeden řádek souboru s otisky
  * soubor + středník + otisk
  * SHA512 má 64 bytů = 128 hex písmenek */
class Checksum(val file: Path, val bytes: Array[Byte]) {

	/** Je to stará verze (otisk kratší než SHA-512)? */
	def isOldVersion: Boolean = bytes.length < SHA512ChecksumBytes

	private[this] final val SHA512ChecksumBytes = 64

	import Checksum._

	val hash: String = bytesToHex(bytes)

	override def toString(): String = s"${file.toString};$hash"

	def relativize(dir: Path) = new Checksum(dir.relativize(file), bytes)

	def toVerificationProtocolInfo: java.util.Map[String, String] = Map("name" -> file.toString, "hash" -> hash).asJava

	def asPair = (file.toString, hash)

	def asTableRow(dir: Path): Array[Any] = {

		// This reads the real file, so a relativized path resolves against the working directory.
		val attrs = Files.readAttributes(file, classOf[DosFileAttributes])
		val (hidden, system) = (attrs.isHidden, attrs.isSystem)
		val attrString = (hidden, system) match {
			case (true, false) => "Skrytý"
			case (false, true) => "Systémový"
			case (true, true) => "Skrytý & Systémový"
			case _ => ""
		}

		/* Jaké soubory potvrdit?
		 * - ignorovat skryté soubory
		 * - ignorovat systémové soubory
		 * - ignorovat soubory s vyloučeným názvem
		 */

		/* Vrátí true, pokud soubor vyhovuje kritériím. */
		def included(file: Path): Boolean = {
			val name = file.getFileName.toString.toLowerCase
			val excluded = excludedNamesForSign contains name
			!hidden && !system && !excluded
		}

		Array(included(file), dir.relativize(file).toString, hash, attrString)
	}
}

object Checksum {

	/** Načti otisk z řádku `soubor;otisk` */
	def fromString(str: String): Checksum = {
		// A line without exactly one ';' fails with MatchError. This includes "a;", because split
		// drops trailing empty strings.
		val Array(name, hash) = str.split(';')
		new Checksum(Paths.get(name), hexToBytes(hash))
	}

	/** Převod hex řetězce na pole bytů. */
	def hexToBytes(str: String): Array[Byte] = {
		require(str.length % 2 == 0)
		val len = str.length / 2
		val ret = new Array[Byte](len)
		// Each byte comes from two hex digits, e.g. "0aFF" gives 0x0A and -1, because
		// parseInt("FF") = 255 wraps on toByte.
		for {(retIndex, strIndex) <- (0 until len) map (i => (i, i * 2))} {
			val hexByte = str.subSequence(strIndex, strIndex + 2).toString
			ret(retIndex) = java.lang.Integer.parseInt(hexByte, 16).toByte
		}
		ret
	}

	/** Převod pole bytů na hex řetězec */
	def bytesToHex(bytes: Array[Byte]): String = {
		val hexArray = "0123456789ABCDEF".toCharArray
		val hexChars = new Array[Char](bytes.length * 2)
		for (j <- 0 until bytes.length) {
			// Converts signed bytes into a positive int represented by two hex characters
			val v = bytes(j) & 0xFF
			// Masking first makes byte -1 become 255 and print as "FF", never as a negative value.
			// Output is always upper case.
			hexChars(j * 2) = hexArray(v >>> 4)
			hexChars(j * 2 + 1) = hexArray(v & 0x0F)
		}
		new String(hexChars)
	}

	/** Spočti otisk souboru */
	def checksumByOID(file: Path, algOID: ASN1ObjectIdentifier): Checksum = {
		// A null OID falls back to SHA-512. The "BC" provider must be registered, or getInstance
		// throws.
		val algo = MessageDigest.getInstance((if (algOID == null) "SHA-512" else algOID.toString), "BC")
		checksumOfFile(file, algo, null)
	}

	/** Spočti hash daného pole bytů. */
	def checksumByOID(bytes: Array[Byte], algOID: ASN1ObjectIdentifier): Array[Byte] = {

		val algo = MessageDigest.getInstance((if (algOID == null) "SHA-512" else algOID.toString), "BC")
		algo update bytes
		algo.digest
	}

	/** Spočti hash daného pole znaků. */
	def checksumByOID(chars: Array[Char], algOID: ASN1ObjectIdentifier): Array[Byte] =
		// toByte keeps only the low 8 bits, so characters above U+00FF are altered.
		checksumByOID(chars map (_.toByte), algOID)

	/** Spočti otisk souboru */
	def checksumOfFile(file: Path, algo: MessageDigest, updater: (String, String) => Unit): Checksum = {
		var strm: InputStream = null
		var size = 0
		val buffer = new Array[Byte](4096)

		val fname: String = file.toString
		val fsize: Long = file.toFile.length()
		var done = 0
		var notTooOften = 0

		try {
			strm = Files.newInputStream(file)
			while ( {
				size = strm.read(buffer)
				size > 0
			}) {
				done += size

				// Progress is reported on the first chunk and then on every 11th, since the
				// counter cycles 0 to 10; with 4096-byte chunks that is one report per 45056
				// bytes.
				if ((updater ne null) && notTooOften == 0) updater(fname, s"Hotovo $done / $fsize")
				algo.update(buffer, 0, size)

				if (notTooOften < 10) notTooOften += 1 else notTooOften = 0
			}
		} finally {
			if (strm != null) strm.close()
		}

		// digest also resets the MessageDigest, so it can be reused.
		val digest = algo.digest
		new Checksum(file, digest)
	}

	import Files.{readAttributes, walkFileTree}

	/** Spočítá otisk SHA-512 jednoho souboru */
	def sha512OfFile(file: Path, updater: (String, String) => Unit): Checksum = checksumOfFile(file, MessageDigest.getInstance("SHA-512", "BC"), updater)

	/** Spočítá otisky všech souborů v adresáři
	  * pro každý soubor v adresáři jeden řádek s jeho otiskem ve formátu `*název_hash;ASCII_reprezentace_otisku*`
	 **/
	def ofDirectory(root: Path, updater: (String, String) => Unit): Seq[Checksum] = tree(root) map (f => sha512OfFile(f, updater))

	/** Seznam všech souborů ve složce a jejích podadresářích */
	def tree(root: Path, descendCheck: Path => Boolean = _ => true): Seq[Path] = {
		require(root != null)
		val files = new ArrayBuffer[Path](64)
		walkFileTree(root, new SimpleFileVisitor[Path] {

			override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
				// The root is checked too; if it fails, nothing is collected.
				if (descendCheck(dir)) FileVisitResult.CONTINUE else FileVisitResult.SKIP_SUBTREE

			override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
				if (attrs.isRegularFile) files.append(file)
				FileVisitResult.CONTINUE
			}
		})
		files.toStream
	}

	/** Seznam všech souborů ve složce a jejích podadresářích (mimo skrytých) */
	def treeIgnoringHidden(root: Path): Seq[Path] = {
		def notHidden(p: Path) = !readAttributes(p, classOf[DosFileAttributes]).isHidden
		// The descend check skips hidden subtrees, and the filter drops hidden files in visible
		// directories.
		tree(root, notHidden).filter(notHidden)
	}

	/** Ignorované soubory při podepisování */
	val excludedNames = Stream("overeni_uozi.txt", "thumbs.db")
	val excludedNamesForSign = excludedNames ++ Stream("overeni_uozi.txt.p7s", "overeni_uozi.txt.tsr", "overeni_uozi.txt.p7s.tsr")
}
