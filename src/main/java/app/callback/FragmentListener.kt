/*
 * Callback interface that receives a Fragment reported as visible.
 */
package app.callback

import androidx.fragment.app.Fragment

interface FragmentListener {
    fun onFragmentVisible(fragment: Fragment)
}
