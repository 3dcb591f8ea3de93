/*
 * Callback receiving a selected target path as a non-null string.
 */
package app.callback

interface PathListener {
    fun onPathSelected(targetPath: String)
}
