/*
 * Starts the app's only activity: it enables edge-to-edge drawing and gives the whole window to
 * the VChatRoot composable.
 */
package com.meldatra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            VChatRoot()
        }
    }
}
