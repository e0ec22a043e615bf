/*
 * Checks the directory manifest: one "<hash> <relative path>" line per visible file, sorted by
 * path, with getManifestFileHash equal to the BLAKE3 of that text. It also pins the hash format to
 * known digests.
 */
package tech.ft

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tech.ft.dirManifestGen.getBlake3Hash
import tech.ft.dirManifestGen.getFileBlake3
import tech.ft.dirManifestGen.getManifestFile
import tech.ft.dirManifestGen.getManifestFileHash

/** The directory manifest and its hash. */
class ManifestGenTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun manifestListsVisibleFilesSortedWithTheirHashes() {
        val root = tmp.root
        File(root, "b/c").mkdirs()
        // A file inside this hidden directory must be left out, just as the hidden file at the top
        // is.
        File(root, ".git").mkdirs()
        File(root, "z.txt").writeText("zzz")
        File(root, "b/c/a.js").writeText("let a = 1")
        // An empty file still gets its own line.
        File(root, "a.txt").writeText("")
        File(root, ".hidden").writeText("no")
        File(root, ".git/HEAD").writeText("no")

        val manifest = getManifestFile(root)
        // Sorting is by the whole relative path, so b/c/a.js falls between a.txt and z.txt.
        assertEquals(
            listOf("a.txt", "b/c/a.js", "z.txt").joinToString("\n") { "${getFileBlake3(File(root, it).toPath())} $it" },
            manifest)
        assertEquals(getBlake3Hash(manifest.toByteArray()), getManifestFileHash(root))
        // A root written with a trailing "." must give the same relative paths.
        assertEquals(manifest, getManifestFile(File(root, ".")))
    }

    @Test
    fun hashesAreBlake3InLowercaseHex() {
        // BLAKE3 of the empty input and of "abc", from the algorithm's published test values.
        assertEquals("af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262", getBlake3Hash(ByteArray(0)))
        val file = tmp.newFile("abc")
        file.writeText("abc")
        assertEquals("6437b3ac38465133ffb63b75273a8db548c558465d79db03fd359c6cd5bd9d85", getFileBlake3(file.toPath()))
    }
}
