package com.example.calculadorabar

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import org.robolectric.Shadows.shadowOf

private const val DB_URL = "calculadorabar.db.url"
private val configuredDbUrl: String? = System.getProperty(DB_URL)

/** Points the app at a port where nothing listens: its "database can't be reached" case. */
fun useOfflineDatabase() {
    System.setProperty(DB_URL, "jdbc:mariadb://localhost:1/calculadorabar")
}

/** Points the app back at the database the run was given (MySqlDatabaseHelper's default when none). */
fun useConfiguredDatabase() {
    configuredDbUrl?.let { System.setProperty(DB_URL, it) } ?: System.clearProperty(DB_URL)
}

/** A JDBC connection with the app's settings, for reading what it wrote. */
fun openDatabase(): Connection = DriverManager.getConnection(
    System.getProperty(DB_URL, "jdbc:mariadb://localhost:3306/calculadorabar"),
    System.getProperty("calculadorabar.db.user", "calculadorabar"),
    System.getProperty("calculadorabar.db.password", "calculadorabar")
)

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
