package com.velnovel.app.core

import com.velnovel.app.core.settings.Settings
import java.net.InetAddress
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Пер-сайтовые правила маршрутизации: пресеты служб, разбор пользовательского
 * ввода и вставка правил для заданных доменов/IP в `rules[]` конфига.
 *
 * Каждый ресурс задан набором экосистемы: основные домены + CDN/статика + API.
 */
object SiteRules {

    /** Результат разбора произвольного пользовательского ввода. */
    sealed interface SiteInput {
        /** Распознана известная служба (пресет). */
        data class Preset(val preset: SitePreset) : SiteInput
        /** Обычный домен, нормализованный из ввода/ссылки; `guessed` — достроен как `.com`. */
        data class Domain(val value: String, val guessed: Boolean = false) : SiteInput
        /** IP или CIDR. */
        data class Ip(val value: String) : SiteInput
        /** Не удалось распознать. */
        data class Invalid(val raw: String) : SiteInput
    }

    /**
     * Returns null for an unknown id.
     */
    fun preset(id: String): SitePreset? = presets.firstOrNull { it.id == id }

    // У Telegram кроме доменов заданы его IP-подсети (v4 и v6).
    val presets: List<SitePreset> = listOf(
        SitePreset("youtube", "YouTube", listOf(
            "youtube.com", "youtu.be", "googlevideo.com", "ytimg.com",
            "ggpht.com", "youtube-nocookie.com", "youtubei.googleapis.com")),
        SitePreset("instagram", "Instagram", listOf(
            "instagram.com", "cdninstagram.com", "ig.me", "instagr.am")),
        SitePreset("facebook", "Facebook", listOf(
            "facebook.com", "fb.com", "fbcdn.net", "fbsbx.com",
            "messenger.com", "facebook.net")),
        SitePreset("x", "X / Twitter", listOf(
            "x.com", "twitter.com", "twimg.com", "t.co", "twitpic.com")),
        SitePreset("telegram", "Telegram", listOf(
            "telegram.org", "t.me", "telegram.me", "telegra.ph",
            "telesco.pe", "cdn-telegram.org"),
            ips = listOf(
                "91.108.4.0/22", "91.108.8.0/22", "91.108.12.0/22", "91.108.16.0/22",
                "91.108.20.0/22", "91.108.56.0/22", "95.161.64.0/20",
                "149.154.160.0/20", "185.76.151.0/24",
                "2001:67c:4e8::/48", "2001:b28:f23d::/48", "2001:b28:f23f::/48")),
        SitePreset("whatsapp", "WhatsApp", listOf(
            "whatsapp.com", "whatsapp.net", "wa.me")),
        SitePreset("chatgpt", "ChatGPT", listOf(
            "openai.com", "chatgpt.com", "oaistatic.com",
            "oaiusercontent.com", "chat.com", "sora.com")),
        SitePreset("claude", "Claude", listOf(
            "anthropic.com", "claude.ai", "claude.com", "claudeusercontent.com")),
        SitePreset("gemini", "Gemini", listOf(
            "gemini.google.com", "bard.google.com", "aistudio.google.com",
            "generativelanguage.googleapis.com")),
        SitePreset("netflix", "Netflix", listOf(
            "netflix.com", "netflix.net", "nflxvideo.net", "nflximg.net",
            "nflxext.com", "nflxso.net")),
        SitePreset("spotify", "Spotify", listOf(
            "spotify.com", "scdn.co", "spotifycdn.com",
            "spotify.design", "spotilocal.com")),
        SitePreset("discord", "Discord", listOf(
            "discord.com", "discord.gg", "discordapp.com", "discordapp.net",
            "discord.media", "discordcdn.com")),
        SitePreset("tiktok", "TikTok", listOf(
            "tiktok.com", "tiktokv.com", "tiktokcdn.com", "tiktokcdn-us.com",
            "byteoversea.com", "ibyteimg.com", "ttwstatic.com")),
        SitePreset("linkedin", "LinkedIn", listOf(
            "linkedin.com", "licdn.com", "lnkd.in")),
        SitePreset("twitch", "Twitch", listOf(
            "twitch.tv", "ttvnw.net", "jtvnw.net", "twitchcdn.net")),
        SitePreset("github", "GitHub", listOf(
            "github.com", "githubusercontent.com", "githubassets.com", "github.io")),
    )

    /** Id пресетов, которые экран правил предлагает чипами, в порядке [presets]. */
    val VPN_PRESET_IDS: List<String> = presets.map { it.id }

    /** Проверяет, что строка — чистый IP или CIDR (v4 или v6). */
    fun isIpOrCidr(s: String): Boolean {
        val parts = s.split('/')
        if (parts.size > 2) return false
        val host = parts[0]
        // IPv4: октеты 0–255.
        val isV4 = host.matches(ipv4) &&
            host.split('.').all { it.toInt() in 0..255 }
        // IPv6: хотя бы одно ':' и валидный парсинг. InetAddress.getByName
        // для буквенного адреса парсит локально, без сетевого запроса.
        val isV6 = !isV4 && host.contains(':') &&
            host.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' } &&
            runCatching { InetAddress.getByName(host) }.isSuccess
        if (!isV4 && !isV6) return false
        if (parts.size != 1) {
            val p = parts[1].toIntOrNull()
            if (p == null) return false
            if (p !in 0..(if (isV4) 32 else 128)) return false
        }
        return true
    }
    private val ipv4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    /**
     * Приводит произвольный ввод к чистому домену (или пропускает IP/CIDR).
     * Убирает схему, путь/порт/креды, ведущие `www.` и `*.`, проверяет хотя бы
     * одну точку и DNS-безопасные символы. null → ввод нельзя употребить.
     */
    fun normalize(input: String): String? {
        // Input is lowercased here, so the later checks only need to test for 'a'..'z'.
        var s = input.trim().lowercase()
        if (s.isEmpty()) return null
        // Убираем scheme:// для любого протокола (https/tg/ssh/…), не только http(s).
        val scheme = s.indexOf("://")
        if (scheme >= 0) s = s.substring(scheme + 3)
        // Обрезаем путь/запрос/фрагмент, но CIDR-маску сохраняем для IP-токенов.
        val cut = s.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (cut >= 0) {
            if (s[cut] == '/' && isIpOrCidr(s)) {
                // CIDR — оставляем целиком.
            } else {
                s = s.substring(0, cut)
            }
        }
        // userinfo@host (ssh:user@host) и порт host:port.
        val at = s.lastIndexOf('@')
        // lastIndexOf is used so that an '@' inside the credentials does not leave part of the
        // userinfo in the host.
        if (at >= 0) s = s.substring(at + 1)
        // IP не обрезаем по ':' — у IPv6 это разделитель гекстетов.
        if (isIpOrCidr(s)) return s
        // Порт доменного имени — одно ':' (несколько ':' = IPv6-подобное → как есть).
        if (s.count { it == ':' } == 1) s = s.substringBefore(':')
        s = s.removePrefix("*.").removePrefix("www.").trim('.')
        // A single label such as "localhost" is rejected.
        if ('.' !in s) return null
        if (s.any { it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '.' }) return null
        // Rejects empty labels, as in "a..b".
        if (s.split('.').any { it.isEmpty() }) return null
        return s
    }

    // Известные DoH-серверы по имени.
    val DOH_DOMAINS = listOf(
        "domain:dns.google", "domain:cloudflare-dns.com", "domain:one.one.one.one",
        "domain:dns.quad9.net", "domain:opendns.com", "domain:adguard-dns.com",
        "domain:dns.adguard.com", "domain:nextdns.io", "domain:dns.sb",
        "domain:controld.com", "domain:alidns.com", "domain:doh.pub",
        "domain:dns.yandex.net",
    )
    // DoT/DoH-серверы по голому IP — дополняет DOH_DOMAINS. +IPv6.
    val DOH_IPS = listOf(
        "1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "9.9.9.9", "149.112.112.112",
        "208.67.222.222", "208.67.220.220", "94.140.14.14", "94.140.15.15",
        "77.88.8.8", "77.88.8.1",
        "2606:4700:4700::1111", "2606:4700:4700::1001",
        "2001:4860:4860::8888", "2001:4860:4860::8844",
    )

    /**
     * Эффективные списки для правил конфига по текущему режиму (пресеты +
     * пользовательские): `(domains, ips)`, домены с префиксом `domain:`.
     * Для `ALL` — пустые.
     */
    fun activeLists(s: Settings): Pair<List<String>, List<String>> {
        // ALL returns early with both lists empty.
        val (presetIds, own) = when (s.siteRuleMode) {
            SiteRuleMode.ALL -> return emptyList<String>() to emptyList()
            // Списки per-mode: только-список идёт в VPN, исключение — минует VPN.
            SiteRuleMode.ONLY_LISTED -> s.siteVPNPresets to s.siteVPNDomains
            SiteRuleMode.EXCEPT_LISTED -> s.siteDirectPresets to s.siteDirectDomains
        }
        // Sorted sets remove duplicates between presets and the user's own entries, and they give
        // a stable order.
        val domains = sortedSetOf<String>()
        val ips = sortedSetOf<String>()
        // Unknown preset ids are dropped without notice.
        presetIds.mapNotNull { preset(it) }.forEach {
            domains.addAll(it.domains); ips.addAll(it.ips)
        }
        // Entries that fail normalize are dropped without notice.
        own.mapNotNull(::normalize).forEach { t ->
            if (isIpOrCidr(t)) ips.add(t) else domains.add(t)
        }
        // Only domains get the "domain:" prefix. IPs and CIDRs are returned as they are.
        return domains.map { "domain:$it" } to ips.toList()
    }

    /** [candidate] совпадает с [entry] или является его поддоменом. */
    private fun covers(entry: String, candidate: String): Boolean =
        candidate == entry || candidate.endsWith(".$entry")

    /**
     * Службы (имена пресетов), домены которых покрывает запись [d] (с `domain:` или без);
     * null — запись не покрывает ни одной.
     */
    fun siteCompanion(d: String): String? {
        val bare = d.removePrefix("domain:")
        return presets.filter { p -> p.domains.any { covers(bare, it) } }
            .joinToString(", ") { it.name }.ifEmpty { null }
    }

    /** Пресет, в набор которого входит [domain] или его родительский домен. */
    fun relatedPreset(domain: String): SitePreset? =
        presets.firstOrNull { preset -> preset.domains.any { covers(it, domain) } }

    /**
     * Домены пресета для [domain], которые не покрыты ни самим [domain], ни
     * записями из [existing]. Пустой список — предлагать нечего.
     */
    fun relatedSuggestions(domain: String, existing: Collection<String>): List<String> {
        // When presets share a domain, the first one in presets order is used.
        val preset = relatedPreset(domain) ?: return emptyList()
        return preset.domains
            .filterNot { covers(domain, it) }
            .filterNot { candidate -> existing.any { covers(it, candidate) } }
            .distinct()
    }

    /**
     * Классифицирует пользовательский ввод: чистый домен или IP/CIDR → пресет
     * службы по id/имени → `.com`-гадание (`guessed`) для голого слова →
     * invalid.
     */
    fun interpret(raw: String): SiteInput {
        // Сначала — обычная нормализация домена/IP.
        normalize(raw)?.let { n ->
            return if (isIpOrCidr(n)) SiteInput.Ip(n) else SiteInput.Domain(n)
        }
        // normalize не дал домен — снимаем схему, путь, запрос, фрагмент и
        // `www.`, затем ищем службу или гадаем `.com`.
        var w = raw.trim().lowercase()
        // At this point normalize has already failed, so the input has no dot or contains
        // characters that are not allowed in a domain.
        val scheme = w.indexOf("://")
        if (scheme >= 0) w = w.substring(scheme + 3)
        w = w.substringBefore('/').substringBefore('?').substringBefore('#')
            .removePrefix("www.")
            .trim('.')
        if (w.isEmpty()) return SiteInput.Invalid(raw.trim())
        // The name can match with punctuation removed: "x / twitter" becomes "xtwitter". Presets
        // are tried before the .com guess, so "youtube" resolves to the preset rather than
        // "youtube.com".
        presets.firstOrNull { it.id == w ||
            it.name.lowercase() == w ||
            it.name.lowercase().replace(Regex("[^a-z0-9]"), "") == w }
            ?.let { return SiteInput.Preset(it) }
        // "-abc", "abc-", "a" and "localhost" are refused. "youtub" is accepted and becomes
        // "youtub.com".
        if (w.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
            && w.length >= 2 && w != "localhost" && !w.startsWith('-') && !w.endsWith('-')
        ) {
            return SiteInput.Domain("$w.com", guessed = true)
        }
        return SiteInput.Invalid(raw.trim())
    }

    /**
     * Вставляет пер-сайтовые правила в `rules[]` конфига. Первым всегда идёт
     * правило `app-in` → [proxyTarget].
     *
     * EXCEPT_LISTED: правила списка (в direct) ставятся после ведущих правил
     * direct/block с дополнительными условиями, остальные правила шаблона — за ними.
     *
     * ONLY_LISTED: из шаблона остаются только правила direct/block с условиями,
     * затем DNS-правила, правила списка (в [proxyTarget]) и в конце всё
     * остальное — в [directTag]. При [dnsViaVpn] порты 53/853 и известные
     * DoH-серверы ведутся в [proxyTarget]; иначе, если задан [degradedIntercept],
     * он ставится вместе с правилом `dns-in` → [proxyTarget].
     */
    fun apply(
        rules: JSONArray,
        mode: SiteRuleMode,
        domains: List<String>,
        ips: List<String>,
        proxyTarget: JSONObject,
        directTag: String,
        dnsViaVpn: Boolean = true,
        degradedIntercept: JSONObject? = null,
    ): JSONArray {
        // ALL — правила не нужны; без доменов и IP вставлять нечего.
        if (mode == SiteRuleMode.ALL || (domains.isEmpty() && ips.isEmpty())) return rules

        // ONLY_LISTED — в VPN, EXCEPT_LISTED — в direct. Каждая группа ставит
        // правило только когда соотв. список непуст.
        val targetForMode = if (mode == SiteRuleMode.ONLY_LISTED) proxyTarget
                            else JSONObject().put("outboundTag", directTag)
        // The domain rule always comes before the IP rule, and each is added only when its list is
        // non-empty, so this holds zero, one or two rules.
        val listRules = buildList {
            if (domains.isNotEmpty()) {
                add(targetForMode.run {
                    val r = JSONObject().put("type", "field").put("domain", JSONArray(domains))
                    // The rule is built with type and domain first, and then every key of the
                    // target is copied over it, so a target that carries its own "type" or
                    // "domain" key would replace those values. proxyTarget may carry outboundTag
                    // or balancerTag, and either one is passed through unchanged.
                    keys().forEach { k -> r.put(k, get(k)) }; r
                })
            }
            if (ips.isNotEmpty()) {
                add(targetForMode.run {
                    val r = JSONObject().put("type", "field").put("ip", JSONArray(ips))
                    keys().forEach { k -> r.put(k, get(k)) }; r
                })
            }
        }
        // Весь трафик самого приложения — всегда через прокси.
        val appRule = JSONObject().put("type", "field")
            .put("inboundTag", JSONArray(listOf("app-in")))
            .run { proxyTarget.keys().forEach { put(it, proxyTarget.get(it)) }; this }

        // Правило direct/block, у которого есть ключи помимо общих (т.е. с
        // условием отбора), а не общее «всё в direct/block».
        val catchAllKeys = setOf("type", "outboundTag", "balancerTag", "network", "ruleTag")
        // {"outboundTag":"direct","domain":[…]} counts, but
        // {"outboundTag":"direct","network":"tcp,udp"} does not, because network is one of
        // catchAllKeys.
        fun bypassOrBlock(r: JSONObject): Boolean =
            (r.optString("outboundTag") == "direct" || r.optString("outboundTag") == "block") &&
             r.keys().asSequence().any { k -> k !in catchAllKeys }

        // Entries of rules that are not JSON objects are skipped without notice.
        val all = (0 until rules.length()).mapNotNull { rules.optJSONObject(it) }
        // appRule is placed first in both modes, so the app's own traffic never matches a list or
        // bypass rule.
        val out = JSONArray().put(appRule)
        if (mode != SiteRuleMode.ONLY_LISTED) {
            // Ведущие правила direct/block остаются выше правил списка.
            all.takeWhile(::bypassOrBlock).forEach { out.put(it) }
            listRules.forEach { out.put(it) }
            // Only the unbroken run of conditional direct/block rules at the head stays above the
            // list rules. A conditional bypass rule found after the first other rule keeps its
            // place below them. The run is measured again here with the same predicate, so both
            // calls cut at the same index.
            all.drop(all.takeWhile(::bypassOrBlock).size).forEach { out.put(it) }
        } else {
            // Из шаблона остаются только правила direct/block с условиями.
            all.filter(::bypassOrBlock).forEach { out.put(it) }
            // degradedIntercept is used only when dnsViaVpn is false. With dnsViaVpn true it is
            // ignored.
            if (degradedIntercept != null) {
                // DNS мимо VPN: ставим перехват и отправляем `dns-in` в прокси.
                if (!dnsViaVpn) {
                    out.put(degradedIntercept)
                    out.put(JSONObject().put("type", "field")
                        .put("inboundTag", JSONArray(listOf("dns-in")))
                        .run { proxyTarget.keys().forEach { put(it, proxyTarget.get(it)) }; this })
                }
            }
            // These DNS rules sit above the final direct catch-all, so DNS and DoH traffic reaches
            // the proxy even for hosts that are not in the list.
            if (dnsViaVpn) {
                // DNS/DoT-порты и известные DoH-серверы (по имени и по IP) — в прокси.
                out.put(JSONObject().put("type", "field").put("port", "53,853")
                    .run { proxyTarget.keys().forEach { put(it, proxyTarget.get(it)) }; this })
                out.put(JSONObject().put("type", "field").put("domain", JSONArray(DOH_DOMAINS))
                    .run { proxyTarget.keys().forEach { put(it, proxyTarget.get(it)) }; this })
                out.put(JSONObject().put("type", "field").put("ip", JSONArray(DOH_IPS))
                    .run { proxyTarget.keys().forEach { put(it, proxyTarget.get(it)) }; this })
            }
            // Правила списка, а всё остальное — напрямую.
            listRules.forEach { out.put(it) }
            // This catch-all is always last in ONLY_LISTED, so anything not matched above goes to
            // directTag.
            out.put(JSONObject().put("type", "field")
                .put("network", "tcp,udp").put("outboundTag", directTag))
        }
        return out
    }

}
