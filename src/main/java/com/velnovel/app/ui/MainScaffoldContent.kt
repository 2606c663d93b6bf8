package com.velnovel.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Central column + root `AnimatedContent`. */
internal class MainScaffoldContent(private val showSidebar: Boolean, private val nav: Navigator) { @Composable operator fun invoke(pad: PaddingValues) { Box( Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopCenter, ) { Box( Modifier.widthIn(max = if (showSidebar) 980.dp else 720.dp).fillMaxSize(), contentAlignment = Alignment.TopStart, ) { AnimatedContent( targetState = nav.top ?: nav.tab, transitionSpec = { if (targetState is Route || initialState is Route) { (slideInHorizontally(tween(180)) { it / 4 } + fadeIn(tween(180))) togetherWith fadeOut(tween(120)) } else { EnterTransition.None togetherWith ExitTransition.None } }, label = "nav", contentKey = { it }, ) { page -> HammerRootContent(page) } } } } }
