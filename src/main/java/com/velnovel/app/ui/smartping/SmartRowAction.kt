package com.velnovel.app.ui.smartping

import com.velnovel.app.HammerApp
import com.velnovel.app.core.SmartRow
import com.velnovel.app.ui.Navigator
import com.velnovel.app.ui.Tab

// Click action of one result row (and of "connect to the best"): connects through the row's server.
class SmartRowAction(
    private val app: HammerApp,
    private val row: SmartRow,
    private val nav: Navigator,
) : () -> Unit {
    override fun invoke() {
        // Connecting and then resetting navigation to the connect tab shows the user the
        // connection they just chose.
        app.coordinator.connect(row.server)
        nav.reset(Tab.CONNECT)
    }
}
