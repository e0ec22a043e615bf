/*
 * One manifest entry: a file's root-relative path and its hash.
 */
package tech.ft.dirManifestGen

data class PathAndHash(
    val pathToRoot: String,
    val hash: String,
)
