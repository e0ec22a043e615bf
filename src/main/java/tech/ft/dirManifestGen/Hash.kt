/*
 * Computes BLAKE3 digests as lowercase hex, either of a byte array in memory or of a file read in
 * 8192-byte chunks; both finalize to 32 bytes, so the result is 64 hex characters.
 */
package tech.ft.dirManifestGen

import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path

import org.apache.commons.codec.digest.Blake3

fun getBlake3Hash(data: ByteArray): String {
    val digest = Blake3.initHash()
    digest.update(data)

    val buf: ByteArray = digest.doFinalize(32)
    // Java's formatter adds 256 to a negative byte under %x, so -1 becomes "ff".
    return buf.joinToString(separator = "") { String.format("%02x", it) }
}

fun getFileBlake3(filePath: Path): String {
    val digest = Blake3.initHash()
    Files.newInputStream(filePath).use { fis ->
        BufferedInputStream(fis).use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            // read returns -1 at end of stream, so an empty file hashes no input.
            while (bytesRead > 0) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
    }
    val buf: ByteArray = digest.doFinalize(32)
    return buf.joinToString(separator = "") { String.format("%02x", it) }
}
