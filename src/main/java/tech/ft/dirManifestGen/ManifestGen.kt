/*
 * Builds a directory manifest by hashing the files under root concurrently, pairing each hash with
 * its root-relative path and sorting by path. The manifest itself is then hashed as UTF-8 bytes.
 */
package tech.ft.dirManifestGen

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

@OptIn(FlowPreview::class)
fun listAllFilesAndHash(root: File, concurrency: Int): List<PathAndHash> = runBlocking {
    // Files finish hashing in any order, so the final sort by path keeps the manifest stable
    // between runs.
    listAllFiles(root)
        .asFlow()
        .buffer(concurrency)
        .flatMapMerge(concurrency) { file ->
            flow {
                // Each hash runs in its own flow on Dispatchers.IO, at most concurrency at once.
                emit(
                    file to  getFileBlake3(file.toPath())
                )
            }.flowOn(Dispatchers.IO)
        }
        .map { (file, hash) ->
            PathAndHash(file.toRelativeString(root), hash)
        }.toList().sortedBy { pathAndHash -> pathAndHash.pathToRoot }
}

fun getManifestFile(root: File, concurrency: Int = Runtime.getRuntime().availableProcessors()): String {
    val lines = listAllFilesAndHash(root, concurrency).map {
        "${it.hash} ${it.pathToRoot}"
    }

    // Lines are joined with no trailing newline, so listing no files gives an empty string.
    return lines.joinToString("\n")
}

fun getManifestFileHash(root: File, manifestFile: String? = null, concurrency: Int = Runtime.getRuntime().availableProcessors()): String {
    // A caller can pass a manifest that was already built, so the tree is not hashed twice.
    val manifestFile = manifestFile?: getManifestFile(root, concurrency)
    return getBlake3Hash(manifestFile.toByteArray(Charsets.UTF_8))
}
