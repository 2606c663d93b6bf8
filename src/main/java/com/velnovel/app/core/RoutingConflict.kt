package com.velnovel.app.core

import com.velnovel.app.core.settings.PerAppMode

/**
 * Resolves the conflict between the per-app rule ("only selected apps") and
 * the site rule ("only listed sites") being active at once: combine them, or
 * choose which rule yields. Pure — the caller only carries out what this returns.
 */
object RoutingConflict {

    /** What the user is switching on right now. */
    enum class Changed { APPS, SITES }

    /** The answer to the conflict: combine the two rules, or which survives. */
    enum class Choice { KEEP_APPS, KEEP_SITES, COMBINE }

    /**
     * Only ONLY_SELECTED and ONLY_LISTED count as active rules for the conflict.
     */
    private fun PerAppMode.apps() = this == PerAppMode.ONLY_SELECTED
    private fun SiteRuleMode.sites() = this == SiteRuleMode.ONLY_LISTED

    /** True only when not yet acknowledged and both rules would be active at once. */
    fun needsAsk(newApps: PerAppMode, newSites: SiteRuleMode, acknowledged: Boolean): Boolean =
        !acknowledged && newApps.apps() && newSites.sites()

    /**
     * The values that take effect. "Keep X" keeps rule X; the other rule is
     * reset to ALL if it was the one just changed, otherwise its previous
     * value is restored.
     */
    fun resolve(
        choice: Choice,
        changed: Changed,
        prevApps: PerAppMode,
        prevSites: SiteRuleMode,
        newApps: PerAppMode,
        newSites: SiteRuleMode,
    ): Pair<PerAppMode, SiteRuleMode> = when (choice) {
        // COMBINE applies both new values unchanged, so the app filter and the site rule apply
        // together.
        Choice.COMBINE -> newApps to newSites
        // The sites rule falls back to ALL only when apps was the rule just switched on. Otherwise
        // the site rule being changed is undone and its previous value comes back.
        Choice.KEEP_APPS -> if (changed == Changed.APPS) newApps to SiteRuleMode.ALL
            else newApps to prevSites
        // This mirrors KEEP_APPS. Resetting apps to ALL only when sites was just changed means the
        // user's latest click is never silently undone.
        Choice.KEEP_SITES -> if (changed == Changed.SITES) PerAppMode.ALL to newSites
            else prevApps to newSites
    }
}
