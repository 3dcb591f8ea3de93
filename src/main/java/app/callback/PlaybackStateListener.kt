/*
 * Paired no-argument callbacks signalling playback start and playback release.
 */
package app.callback

interface PlaybackStateListener {
    fun onPlaybackStart()
    fun onPlaybackRelease()
}
