package app.filto.core.base.lib.helper

/**
 * The edit screen's filter helper; the screen only creates it.
 */
class FilterHelper
