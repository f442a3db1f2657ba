/*
 * Keeps the app's PIN lock as Compose-observable state backed by private shared preferences. init
 * must run first, because every other call uses the context it stores. The PIN is kept only as a
 * salted SHA-256 hash, and check rehashes the input with the stored salt. onBackground and
 * onForeground measure time away and relock once it reaches the timeout. A biometric prompt can
 * unlock instead of the PIN.
 */
package de.obsavel.savechat.ui.lock

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom

object AppLock {
    private const val PREFS = "app_lock"

    private lateinit var appContext: Context
    /**
     * Zero means nothing is pending, so onForeground returns early; it is reset to zero after each
     * check.
     */
    private var backgroundSince = 0L

    var locked by mutableStateOf(false)
        private set
    var enabled by mutableStateOf(false)
        private set
    var biometric by mutableStateOf(false)
        private set
    var timeoutSec by mutableStateOf(0)
        private set

    private fun prefs() =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(context: Context) {
        appContext = context.applicationContext
        val preferences = prefs()
        // The lock counts as enabled exactly when a hash is stored, and the app starts locked if
        // so.
        enabled = preferences.getString("hash", null) != null
        biometric = preferences.getBoolean("biometric", false)
        timeoutSec = preferences.getInt("timeout", 0)
        locked = enabled
    }

    /**
     * Needs API 28 or higher and a secure keyguard; an exception during the query counts as
     * unavailable.
     */
    val biometricAvailable: Boolean
        get() {
            if (Build.VERSION.SDK_INT < 28) return false
            return runCatching {
                val km = appContext.getSystemService(KeyguardManager::class.java)
                km != null && km.isDeviceSecure
            }.getOrDefault(false)
        }

    // Hex-encoded SHA-256 of "salt:pin"
    private fun hash(pin: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun setPin(pin: String) {
        // 16 random bytes give a 32-character hex salt, drawn fresh each time the PIN is set.
        val saltBytes = ByteArray(16)
        SecureRandom().nextBytes(saltBytes)
        val salt = saltBytes.joinToString("") { "%02x".format(it) }
        prefs().edit().putString("salt", salt).putString("hash", hash(pin, salt)).apply()
        enabled = true
        locked = false
    }

    fun disable() {
        // Removes salt, hash, biometric and timeout together, so a later init sees the lock as
        // disabled.
        prefs().edit().clear().apply()
        enabled = false
        biometric = false
        timeoutSec = 0
        locked = false
    }

    fun useBiometric(on: Boolean) {
        prefs().edit().putBoolean("biometric", on).apply()
        biometric = on
    }

    fun setTimeout(sec: Int) {
        prefs().edit().putInt("timeout", sec).apply()
        timeoutSec = sec
    }

    fun check(pin: String): Boolean {
        val preferences = prefs()
        val salt = preferences.getString("salt", null) ?: return false
        return hash(pin, salt) == preferences.getString("hash", null)
    }

    fun tryUnlock(pin: String): Boolean {
        return if (check(pin)) {
            locked = false
            true
        } else {
            false
        }
    }

    fun unlockedByBiometric() {
        locked = false
    }

    fun onBackground() {
        backgroundSince = System.currentTimeMillis()
    }

    fun onForeground() {
        if (!enabled) return
        if (backgroundSince == 0L) return
        val away = System.currentTimeMillis() - backgroundSince
        // With a 30-second timeout, 45,000 ms away relocks and 20,000 ms does not; with timeout 0,
        // every return relocks.
        if (away >= timeoutSec * 1000L) {
            locked = true
        }
        backgroundSince = 0L
    }

    fun promptBiometric(context: Context) {
        if (Build.VERSION.SDK_INT < 28) return
        val builder = BiometricPrompt.Builder(context)
            .setTitle("SentChat entsperren")
            .setSubtitle("Mit Fingerabdruck oder Gesicht")
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        }
        // The negative button has no action, and only a successful callback unlocks, so dismissing
        // the prompt keeps the app locked for PIN entry.
        builder.setNegativeButton("SentChat-PIN", context.mainExecutor) { _, _ -> }
        // Any failure while building or starting the prompt is discarded.
        runCatching {
            builder.build().authenticate(
                CancellationSignal(),
                context.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                        unlockedByBiometric()
                    }
                }
            )
        }
    }
}
