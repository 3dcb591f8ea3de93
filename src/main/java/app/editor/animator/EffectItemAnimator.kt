package app.editor.animator

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Item animator of the filter and effect lists: expanded children fade in and collapsed ones fade
 * out as usual, while a row rebound in place (selection, download progress) is not cross-faded.
 */
class EffectItemAnimator : DefaultItemAnimator() {
    init {
        // Off, so a row rebound in place keeps its view and is not cross-faded.
        supportsChangeAnimations = false
        addDuration = 150
        removeDuration = 150
        moveDuration = 150
    }
}
