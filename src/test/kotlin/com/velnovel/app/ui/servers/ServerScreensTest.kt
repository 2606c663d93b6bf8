/*
 * Checks saveServerForm on a cleared repository. A new link returns true even with a blank name,
 * the same link again returns false, and unparsable text returns null. Saving an existing server
 * with a new link changes its name, address and port in place, while its id and favourite flag
 * stay the same.
 */
package com.velnovel.app.ui.servers

import com.velnovel.app.HammerApp
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class ServerScreensTest {
    private val app = HammerApp().also { it.repo.clearAll() }

    @Test
    fun serverFormAddsRefusesAndEditsInPlace() {
        val link = "trojan://pw@a.example.com:443#A"
        assertEquals(true, saveServerForm(app, null, "", link))
        assertEquals(false, saveServerForm(app, null, "Again", link))
        assertNull(saveServerForm(app, null, "Bad", "not a link"))
        val added = app.repo.servers.value.single()
        app.repo.toggleFavorite(added.id)

        assertEquals(true, saveServerForm(app, app.repo.server(added.id), "B", "trojan://pw@b.example.com:8443#B"))
        val edited = app.repo.servers.value.single()
        assertEquals(listOf(added.id, "B", "b.example.com", 8443, true),
            listOf(edited.id, edited.name, edited.address, edited.port, edited.isFavorite))
    }
}
