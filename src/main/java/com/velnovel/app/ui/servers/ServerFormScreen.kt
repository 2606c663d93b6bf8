package com.velnovel.app.ui.servers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.PrimaryButton
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp

/**
 * A manual server (Route.ServerForm): its name and its share link. A null [id] adds a new one;
 * otherwise that server is edited in place.
 */
@Composable
fun ServerFormScreen(id: String?) {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val old = remember(id) { app.repo.server(id) }
    var name by remember { mutableStateOf(old?.name ?: "") }
    var link by remember { mutableStateOf(old?.link ?: "") }
    SubScreen(stringResource(if (old == null) R.string.servers_add_server else R.string.x_edit), onBack = { nav.pop() }) {
        Group {
            Column(Modifier.padding(14.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.servers_name)) })
                OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth().padding(top = 8.dp), minLines = 3,
                    label = { Text(stringResource(R.string.x_link)) },
                    placeholder = { Text(stringResource(R.string.servers_paste_url)) })
            }
        }
        PrimaryButton(stringResource(R.string.alert_save), Modifier.padding(top = 16.dp).fillMaxWidth()) {
            val saved = saveServerForm(app, old, name, link)
            platform.toast(app.getString(when (saved) {
                null -> R.string.form_invalid
                false -> R.string.servers_already_exists
                true -> if (old == null) R.string.servers_added else R.string.alert_done
            }))
            if (saved == true) nav.pop()
        }
    }
}

/**
 * Stores the server built from [link]: a new one is added, an edited one keeps its id, its
 * subscription and its favourite mark. Null when the link does not parse, false when a new
 * server's link is already there.
 */
internal fun saveServerForm(app: HammerApp, old: Server?, name: String, link: String): Boolean? {
    val parsed = Server.fromLink(link.trim(), name.trim().ifEmpty { null }, old?.subscriptionId) ?: return null
    if (old == null) return app.repo.addServer(parsed)
    val s = parsed.copy(id = old.id, isFavorite = old.isFavorite)
    app.repo.updateServers { list -> list.map { if (it.id == old.id) s else it } }
    return true
}
