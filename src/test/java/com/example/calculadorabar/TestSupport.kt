package com.example.calculadorabar

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** A database URL where nothing listens: the app's "database can't be reached" case. */
const val OFFLINE_DB_URL = "jdbc:mariadb://localhost:1/calculadorabar"

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Gives this test's terminal a licence key of its own, so rows of other tests and runs stay apart. */
fun useFreshLicenseKey(): String = "TEST-${UUID.randomUUID()}".uppercase().also { key ->
    appContext.getSharedPreferences("bar_calculadora_prefs", Context.MODE_PRIVATE).edit().putString("license_key", key).commit()
}

/** Runs the main looper until the condition holds: the app's remote work runs on Dispatchers.IO. */
fun waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(50)
    }
}

/** createComposeRule() hosts its content in a ComponentActivity, which the app's manifest does not declare. */
fun registerComposeHostActivity() {
    shadowOf(appContext.packageManager).addActivityIfNotPresent(ComponentName(appContext, ComponentActivity::class.java))
}
