package com.example.studyandroid

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first; skipping it makes Android throw.
        super.onCreate(savedInstanceState)
        setContent {
            BodyTypeSelectScreen()
        }
    }
}
