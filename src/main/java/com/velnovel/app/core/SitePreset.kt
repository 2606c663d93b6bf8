package com.velnovel.app.core

/** Готовый пресет сайта (id + имя + список доменов и/или подсетей). */
data class SitePreset(val id: String, val name: String, val domains: List<String>, val ips: List<String> = emptyList())
