/*
 * Hosts the Compose UI: the activity gets a SessionViewModel scoped to itself through viewModels()
 * and passes it to AppRoot as the root content.
 */
package com.dalnenex.profieldtech

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.dalnenex.profieldtech.session.SessionViewModel

class MainActivity : ComponentActivity() {

    private val session: SessionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot(session) }
    }
}
