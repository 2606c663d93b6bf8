/*
 * Renders the top item of the SmartPing list: a URL field, preset and saved-host chips, a scope
 * summary and one action button that switches between start and cancel. The class only holds what
 * the caller passes in: a snapshot of saved templates, live state holders for the run, the server
 * list and the input text, and the scope dialog flag. `st.value.running` decides whether the field
 * and the button accept a new start. Chips and the save button write to `input` or to
 * `app.settings.smartPingTemplates`. Starting goes through `startSmartPing` with the scoped
 * servers.
 */
package com.velnovel.app.ui.smartping

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.SmartPingState
import com.velnovel.app.core.model.Server
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.components.PrimaryButton
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.red

// Header item of the SmartPing list: subtitle, URL field, saved templates,
// scope summary and the start/cancel button.
internal class SmartPingHeader(
    private val scoped: List<Server>,
    private val app: HammerApp,
    private val platform: PlatformActions,
    private val st: State<SmartPingState>,
    private val templates: List<String>,
    private val input: MutableState<String>,
    private val servers: State<List<Server>>,
    private val scopeDialog: MutableState<Boolean>,
) {

    /**
     * Declared as an extension on LazyItemScope, so it can only be called inside a lazy list item.
     * FlowRow needs the opt-in. Reading `st.value` and `servers.value` here lets Compose recompose
     * the header when the run state or the server list changes.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
        // The children are emitted into the item's scope in order: subtitle, field row, chips,
        // summary, spacer, button.
        Text(
              text = stringResource(R.string.smartping_subtitle),
              color = Hammer.colors.secondaryText,
              fontSize = 14.sp,
          )
          // URL field + save-to-templates.
          Row(
              modifier = Modifier.padding(top = 10.dp),
              verticalAlignment = Alignment.CenterVertically,
          ) {
              // The field is disabled while a run is active, so the target cannot change mid-run.
              OutlinedTextField(
                  value = input.value,
                  onValueChange = { input.value = it },
                  modifier = Modifier.weight(1f),
                  enabled = !st.value.running,
                  placeholder = {
                      Text(stringResource(R.string.smartping_url_hint))
                  },
                  leadingIcon = { Icon(Icons.Filled.Link, contentDescription = null) },
                  singleLine = true,
                  keyboardOptions = KeyboardOptions(
                      keyboardType = KeyboardType.Uri,
                      imeAction = ImeAction.Go,
                  ),
                  keyboardActions = KeyboardActions(onGo = {
                      if (!st.value.running) startSmartPing(app, platform, scoped, input)
                  }),
              )
              // A URL is saved only if `app.smartPing.normalize` accepts it. A null result is the
              // single rejection path and produces a toast instead of a write.
              IconButton(onClick = {
                  val url = app.smartPing.normalize(input.value)
                  if (url == null) {
                      // Nothing is written to settings on this branch, so the template list stays
                      // as it was.
                      platform.toast(app.getString(R.string.smartping_save_invalid))
                  } else {
                      // Templates are stored as bare hosts without scheme or trailing slash.
                      val host = url.removePrefix("https://").removePrefix("http://").removeSuffix("/")
                      app.settings.smartPingTemplates =
                          (listOf(host) + templates.filter { it != host }).take(12)
                      // The toast shows the stripped host, not the full URL that was typed.
                      platform.toast(app.getString(R.string.smartping_saved_toast, host))
                  }
              }) {
                  // This is the only way to add a template from the header.
                  Icon(Icons.Filled.BookmarkAdd, contentDescription = stringResource(R.string.smartping_save_template))
              }
          }
          // Site presets, then saved templates.
          FlowRow(
              modifier = Modifier.padding(top = 8.dp),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
          ) {
              // A preset chip counts as selected only when the field text equals its host exactly.
              // Typed text with a scheme or a trailing slash leaves the chip unselected.
              PRESETS.forEach { host ->
                  FilterChip(
                      selected = input.value == host,
                      onClick = { input.value = host },
                      label = { Text(host) },
                  )
              }
              // Templates are stored without a scheme, so tapping one fills the field with an
              // https prefix. Presets, by contrast, insert the bare host.
              templates.forEach { tpl ->
                  androidx.compose.material3.AssistChip(
                      onClick = { input.value = "https://$tpl" },
                      label = { Text(tpl) },
                      trailingIcon = {
                          Icon(
                              Icons.Filled.Close,
                              contentDescription = stringResource(R.string.smartping_remove_template),
                              modifier = Modifier
                                  .size(16.dp)
                                  .clickable {
                                      // The new list is built from the snapshot passed to this
                                      // header and drops only the first match. Because saving
                                      // keeps entries unique, that removes the chip's host.
                                      app.settings.smartPingTemplates = templates - tpl
                                  },
                          )
                      },
                  )
              }
          }
          // Scope summary; tapping it opens the scope dialog.
          Text(
              text = stringResource(R.string.scope_summary, scoped.size, servers.value.size),
              modifier = Modifier
                  .padding(top = 6.dp)
                  .clickable(role = Role.Button) { scopeDialog.value = true }
                  .heightIn(min = 48.dp)
                  .wrapContentHeight(Alignment.CenterVertically),
              color = Hammer.colors.secondaryText,
              fontSize = 12.sp,
          )
          // Both summary counts come from the state above: scoped servers out of all servers.
          Spacer(Modifier.height(12.dp))
          // The button branch follows the same running flag that disables the field, so at most
          // one action is offered at a time.
          if (st.value.running) {
              // Cancel goes straight to `app.smartPing.cancel()`. The header then relies on `st`
              // changing to swap the button back.
              PrimaryButton(
                  stringResource(R.string.alert_cancel),
                  modifier = Modifier.fillMaxWidth(),
                  color = red,
                  icon = Icons.Filled.Close,
              ) { app.smartPing.cancel() }
          } else {
              // The keyboard Go action uses the same call, but it checks `running` itself because
              // the field's action is separate from this button.
              PrimaryButton(
                  text = stringResource(R.string.smartping_start),
                  modifier = Modifier.fillMaxWidth(),
                  icon = Icons.Filled.PlayArrow,
              ) { startSmartPing(app, platform, scoped, input) }
          }
    }

}
