package com.velnovel.app.ui.lock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.platform.painterResource
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.PrimaryButton
import com.velnovel.app.ui.theme.Hammer

// First-run screen: lays out the logo, tagline, feature rows and the start button.
@Composable
fun OnboardingScreen(onStart: () -> Unit) {
    // fillMaxSize lets the background cover the whole screen; Center alignment centres the column
    // vertically when it is shorter than the screen.
    Box(Modifier.fillMaxSize().background(Hammer.colors.background), contentAlignment = Alignment.Center) {
        // Modifier order matters: status-bar padding comes before scrolling so content never
        // slides under the bar, scrolling keeps everything reachable on short screens, and the
        // 28dp padding sits inside the scrolled content.
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().verticalScroll(rememberScrollState()).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative, so no content description; the title text below names the app. Clipping
            // comes before background so the dark fill takes the rounded 28dp corners.
            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = null,
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(28.dp)).background(Color(0xFF070809)),
            )
            Text("Hammer Proxy", color = Hammer.colors.primaryText, fontWeight = FontWeight.Bold, fontSize = 30.sp,
                modifier = Modifier.padding(top = 18.dp))
            Text(stringResource(R.string.onboard_tagline), color = Hammer.colors.secondaryText,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))

            Spacer(Modifier.height(36.dp))
            Feature(Icons.Filled.Speed, stringResource(R.string.onboard_speed))
            Feature(Icons.Filled.Public, stringResource(R.string.onboard_servers))
            Feature(Icons.Filled.PrivacyTip, stringResource(R.string.onboard_privacy))

            Spacer(Modifier.height(36.dp))
            // The screen keeps no state; tapping only calls onStart, and the caller decides what
            // happens next.
            PrimaryButton(stringResource(R.string.onboard_start), Modifier.fillMaxWidth(), onClick = onStart)
            Text(stringResource(R.string.x_onboard_vpn_note), color = Hammer.colors.secondaryText,
                fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp))
        }
    }
}
