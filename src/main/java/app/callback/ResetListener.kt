/*
 * A single no-argument callback that signals a reset.
 */
package app.callback

interface ResetListener {
    fun onReset()
}
