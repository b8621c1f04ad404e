/*
 * Hosts the app: the activity-scoped StudioModel from viewModels() outlives configuration changes,
 * onCreate draws TelrinorApp edge to edge with it, and each onStop tells the model it went to the
 * background.
 */
package com.telrinor.karaoke

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.telrinor.karaoke.ui.TelrinorApp

/** 应用入口：取得 StudioModel 并显示根界面。 */
class MainActivity : ComponentActivity() {
    private val model: StudioModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TelrinorApp(model) }
    }

    override fun onStop() {
        super.onStop()
        model.onBackground()
    }
}
