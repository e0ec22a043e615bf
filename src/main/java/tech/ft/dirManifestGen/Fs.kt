package tech.ft.dirManifestGen

import java.io.File

fun listAllFiles(root: File): Sequence<File> = sequence {
    if (root.isDirectory) {
        // A hidden directory is skipped along with its whole subtree. "." and ".." name a directory
        // by its place, not a hidden one.
        if (root.isHidden && root.name != "." && root.name != "..") return@sequence
        // A null listing yields nothing for that directory.
        root.listFiles()?.forEach {
            yieldAll(listAllFiles(it))
        }
    } else if (root.isFile && !root.isHidden) {
        yield(root)
    }
}
