/*
 * Paired no-argument callbacks for an item entering and exiting.
 */
package app.callback

interface ItemVisibilityListener {
    fun onEnter()
    fun onExit()
}
