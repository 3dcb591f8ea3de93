package app.callback

/**
 * Told when the user cancels a running save.
 */
interface MediaSaveListener {
    /**
     * Only cancellation is reported here; there is no callback for a save that completes or fails.
     */
    fun onSaveCancel()
}
