/*
 * Encrypts and decrypts data with Blowfish in CBC mode with block padding, exchanging ciphertext
 * as uppercase hex text. The companion holds hex conversion helpers, a stream reader and factories
 * that turn a string, byte or char key into bytes. Each instance keeps one cipher and one key.
 * Every encrypt or decrypt call re-initialises that cipher for its direction and then runs
 * doCrypt, so calls on one instance share that cipher state.
 */
package cz.solrelin.rausm.kdirsignng.crypto

import java.io._

import org.bouncycastle.crypto.engines.BlowfishEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter

object DataEncryptor{

  def inputStream2String(stream: InputStream
                         , blockSize: Int = 1024
                         , expectedBlocks: Int = 10
                        ) : String = {
    val data = Array.ofDim[Byte](blockSize)
    // the bytes are decoded once all are read, so no character is split between blocks
    val buffer = new ByteArrayOutputStream(blockSize * expectedBlocks)
    var size = -1

    do {
      // The loop ends at end of stream and also on a read of zero bytes; the stream is left open.
      size = stream.read(data, 0 , data.length)

      if (size > 0)
        buffer.write(data, 0, size)

    } while (size > 0)

    // The collected bytes are decoded with the platform default charset.
    buffer.toString()
  }

  def toHexDigit(i:Int) = {
    require(i >= 0 && i <= 15)

    // Values 0 to 9 are offset from 0x30 ('0'), and 10 to 15 from 0x37, giving uppercase letters,
    // e.g. 11 + 0x37 = 0x42 'B'.
    val baseChar = if (i < 10) 0x30 else 0x37

    (i + baseChar).asInstanceOf[Char]
  }

  def toHexString(data : Array[Byte], offset : Int, length : Int) = {
    val s = new StringBuffer(length * 2)

    for(i <- offset until offset + length){
      // Masking keeps the sign bits out: byte -1 (0xFF) gives high 15 and low 15, so "FF".
      val highNibble = (data(i) & 0xf0) >>> 4
      val lowNibble = data(i) & 0xf

      s.append(toHexDigit(highNibble))
      s.append(toHexDigit(lowNibble))
    }

    s.toString
  }

  def toHexString(data : Array[Byte]) : String = {
    data match {
      case null => null
      case _ => toHexString(data, 0, data.length)
    }
  }

  // returns null for an odd length or a non-hex digit
  def fromHexString(s : String, offset : Int, length : Int): Array[Byte] = {
    if (length % 2 != 0) {
      null
    } else {
      val byteLen = length / 2
      val byteArray = Array.ofDim[Byte](byteLen)

      for {
        (charPos, bytePos) <- offset.until(offset + length, 2).zip(0 until byteLen)
      } {
        val highNibble = Character.digit(s.charAt(charPos), 16)
        val lowNibble = Character.digit(s.charAt(charPos + 1), 16)

        if (highNibble == -1 || lowNibble == -1) {
          return null
        } else {
          byteArray(bytePos) = ((((highNibble << 4) & 0xf0) | (lowNibble & 0x0f)).asInstanceOf[Byte])
        }
      }

      byteArray
    }
  }

  def fromHexString(s : String): Array[Byte] = fromHexString(s, 0, s.length())

  def apply(aKey: String) = {
    new DataEncryptor(aKey.getBytes)
  }

  def apply(aKey: Array[Byte]) = {
    new DataEncryptor(aKey)
  }

  def apply(aKey: Array[Char]) = {
    // Each char keeps only its low 8 bits.
    new DataEncryptor(aKey.map(x => x.asInstanceOf[Byte]))
  }

}

class DataEncryptor(aKey : Array[Byte]){

  import DataEncryptor._

  val cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()))
  // the key material is prefixed with a single zero byte
  val key = new KeyParameter(Array[Byte](0) ++ aKey)

  private def doCrypt(data : Array[Byte]): Array[Byte] = {
    val size = cipher.getOutputSize(data.length)
    val result = Array.ofDim[Byte](size)
    var len = cipher.processBytes(data, 0, data.length, result, 0)
    len += cipher.doFinal(result, len)
    // getOutputSize is an upper bound: decrypting 8 bytes reserves 8, but doFinal strips the
    // padding, say down to 5 bytes, so the result is cut to len.
    if (len < size) result.slice(0, len) else result
  }

  private def encryptBytes(data: Array[Byte]): Array[Byte] = {
    // Null or empty input gives an empty array, so this overload encrypts to "" where the String
    // and char overloads return null.
    if (data == null || data.length == 0){
      Array.ofDim[Byte](0)
    } else {
      cipher.init(true, key)
      doCrypt(data)
    }
  }

  def encrypt(data : Array[Byte]): String = toHexString(encryptBytes(data))

  def encrypt(data : String): String = if (data == null || data.length == 0) null else toHexString(encryptBytes(data.getBytes))

  def encrypt(data : Array[Char]) : String = if (data == null || data.length == 0) null else toHexString(encryptBytes(data.map{ x => x.asInstanceOf[Byte]}))

  private def decrypt(data : Array[Byte]) = {
    if (data == null || data.length == 0){
      Array.ofDim[Byte](0)
    } else {
      cipher.init(false, key)
      doCrypt(data)
    }

  }

  def decryptBytes(data : String) = {
    if (data != null && data.length != 0)
      // Malformed hex makes fromHexString return null, which decrypt turns into an empty array.
      decrypt(fromHexString(data))
    else
      Array.ofDim[Byte](0)
  }

  def decryptString(data : String) = {
    if (data != null && data.length != 0)
      new String(decrypt(fromHexString(data)))
    else
      ""
  }

  def decryptChars(data : String) = {
    if (data != null && data.length != 0)
      // encrypt keeps the low byte of each char, so each byte is read back unsigned
      decrypt(fromHexString(data)).map { x => (x & 0xff).asInstanceOf[Char] }
    else
      Array[Char]()
  }
}
