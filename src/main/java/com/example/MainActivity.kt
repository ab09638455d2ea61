/*
 * Starts the app's UI by switching the window to edge-to-edge drawing with transparent system
 * bars, then handing all content to the orange theme wrapped around the navigation graph.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the status and navigation bars use the light style, so their icons stay dark in
        // every system mode, and transparent scrims let the content show behind them.
        enableEdgeToEdge(
            SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT
            ),
            SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT
            )
        )
        setContent {
            MyApplicationTheme {
                HiddenToolsNavGraph()
            }
        }
    }
}
