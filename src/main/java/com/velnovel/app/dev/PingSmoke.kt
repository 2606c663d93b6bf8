package com.velnovel.app.dev

import com.velnovel.app.HammerApp
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Scripted end-to-end check of connection checking — import the links given as arguments, then
 * measure every server in one sweep with reverification.
 *
 * It prints the delay and the verified figure for every server and how long the sweep took; a
 * server that does not answer shows `delay=null` in the printout. The exit code is 0 only when
 * every server got a delay.
 */
object PingSmoke {

    @JvmStatic
    fun main(args: Array<String>) {
        // A fresh directory per run keeps servers imported by earlier runs out of the sweep.
        val dir = File(System.getProperty("java.io.tmpdir"), "hammer-ping-${System.nanoTime()}")
        dir.mkdirs()
        System.setProperty("hammer.data", dir.absolutePath)

        val app = HammerApp()
        app.onCreate()

        // The arguments are joined one per line so that they are read as a single list of links.
        runBlocking { app.importer.import(args.joinToString("\n")) }
        val servers = app.repo.servers.value
        if (servers.isEmpty()) throw IllegalStateException("nothing imported")

        val t0 = System.currentTimeMillis()
        // join() waits for the whole sweep, so the results read next are complete.
        runBlocking { app.ping.pingAll(servers, true).join() }
        val results = app.ping.results.value

        for (s in servers) {
            val r = results[s.id]
            println("${s.name}: delay=${r?.delayMs} verified=${r?.verifiedDelay} ${r}")
        }
        println("sweep took ${System.currentTimeMillis() - t0} ms")

        val allMeasured = servers.all { results[it.id]?.delayMs != null }
        // The exit code lets a script see whether every server was measured.
        System.exit(if (allMeasured) 0 else 1)
    }
}
