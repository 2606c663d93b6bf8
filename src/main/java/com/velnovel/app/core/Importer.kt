package com.velnovel.app.core

import com.velnovel.app.core.net.BlockBypass
import com.velnovel.app.core.store.Repository
import com.velnovel.app.core.sub.SubscriptionService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resolves a raw pasted string into servers / a subscription and adds it to the repository.
 *
 * Callers just call [import] and react to the [Result]. [startLabel] supplies a display label
 * (defaults to "Start").
 */
open class Importer(
    internal val repo: Repository,
    internal val subs: SubscriptionService,
    internal val startLabel: () -> String = { "Start" },
) {
    // Sealed, so a when over Result without else must handle all five outcomes.
    sealed class Result {
        /** `added` standalone servers were added. */
        data class Servers(val added: Int) : Result()
        /** A subscription with `count` servers was added under `name`. */
        data class Subscription(val name: String, val count: Int) : Result()
        /** Nothing importable; `reason` is the failure message (or null). `unreachable` tells whether
         *  [BlockBypass] applies to the failure. `bootstrapServerId` is an optional server id
         *  associated with the failure. */
        data class Failed(
            val reason: String?,
            val unreachable: Boolean = false,
            val bootstrapServerId: String? = null,
        ) : Result()
        /** Nothing to import. */
        object Nothing : Result()
    }

    /**
     * Outcome of re-parsing a *cached* subscription body: how many servers were [added], how many
     * were [dropped], and an optional human-readable [reason].
     */
    data class CachedOutcome(
        val name: String,
        val added: Int,
        val dropped: Int,
        val reason: String? = null,
    )

    /**
     * Re-parse a subscription's CACHED body on the IO dispatcher.
     */
    suspend fun importCached(
        url: String, name: String?, cached: List<String>, meta: JSONObject?,
    ): CachedOutcome = withContext(Dispatchers.IO) {
        /**
         * Passes this Importer so the shared parser can reach the repository and subscription
         * service. The work runs on the IO dispatcher.
         */
        importCachedBody(url, name, cached, meta)
    }

    /** Parse + add one already-fetched paste (clipboard text, deep-linked URL). Touches no UI state. */
    open suspend fun import(raw: String): Result = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so callers on the main thread may call it directly.
        ImportRun(raw, this@Importer).run()
    }

    /**
     * Add a subscription by URL, filling in any branding fields the subscription doesn't already
     * have from [branding]. Any failure is reported as [Result.Failed].
     */
    suspend fun addSub(url: String, name: String?, branding: Branding? = null,
                       keepIfUnreachable: Boolean = false, signKey: String? = null,
                       mirrors: List<String> = emptyList()): Result = try {
        val r = subs.add(url, name, keepIfUnreachable = keepIfUnreachable, signKey = signKey, mirrors = mirrors)
        // The branding update runs only after subs.add has returned, so the new subscription's id
        // is known. Fields the subscription already set are kept, and branding fills only the
        // nulls.
        if (branding != null) repo.updateSubscriptions { list ->
            list.map { s ->
                if (s.id != r.subscription.id) s else s.copy(
                    logoUrl = s.logoUrl ?: branding.logo,
                    backgroundUrl = s.backgroundUrl ?: branding.background,
                    brandColor = s.brandColor ?: branding.color,
                    providerName = s.providerName ?: branding.name,
                )
            }
        }
        // The name comes from the added subscription rather than the name argument, since subs.add
        // may return a different name.
        Result.Subscription(r.subscription.name, r.serverCount)
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        // Catching Throwable turns every other failure from subs.add or the branding update into a
        // Failed result; only cancellation propagates to callers. BlockBypass.applies decides whether
        // the failure counts as unreachable.
        Result.Failed(t.message, unreachable = BlockBypass.applies(t))
    }

}
