/*
 * Callback carrying new label text, which may be null.
 */
package app.callback

interface LabelListener {
    fun onLabelChanged(labelText: String?)
}
