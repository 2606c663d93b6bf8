package com.velnovel.app.core.panel

/**
 * Panel feature negotiation: the features a panel announces in its directive
 * headers.
 */
object PanelFeatures {
  const val GROUPS = "groups"
  const val RESERVE = "reserve"
  const val VERSION = "version"
  const val SIG = "sig"
  const val REPORT = "report"
  const val HEALTH = "health"
  const val INFO = "info"
  /** The feature list of the app-management API. */
  const val APP = "groups,reserve,version,sig,report,health,info,keymap"

  /** The announced features: lowercased tokens of a comma- or space-separated header. */
  fun parse(v: String?): Set<String> {
    if (v == null) return emptySet()
    // Both separators split, so "Groups, info" gives {"groups", "info"}; empty tokens from doubled
    // separators are dropped.
    return v.split(',', ' ').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
  }

  /** Panel features from directive headers: `x-panel-features` or, failing
   *  that, `panel-features`; empty when neither is present. */
  fun of(directives: Map<String, String>): Set<String> {
    // Lookup is case-sensitive on the map keys; x-panel-features wins whenever both are present.
    val v = directives["x-panel-features"] ?: directives["panel-features"]
    return parse(v)
  }
}
