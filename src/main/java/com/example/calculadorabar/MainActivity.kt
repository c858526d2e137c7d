package com.example.calculadorabar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Faz a aplicação desenhar por trás das barras do sistema
        enableEdgeToEdge()

        // The activity only hosts MainNavigation, which holds all screen routing.
        setContent {
            MainNavigation()
        }
    }
}
