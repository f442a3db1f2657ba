package de.obsavel.savechat.ui.call

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The context calls use: ServiceLocator, and so CallManager, keeps the one of the class's first test. */
private val callContext: Context
    get() = CallManager::class.java.getDeclaredField("context").apply { isAccessible = true }.get(ServiceLocator.calls) as Context

/** A front ("0") and a back camera ("1"). */
internal fun cameras() {
    val manager = callContext.getSystemService(CameraManager::class.java)!!
    if (manager.cameraIdList.isNotEmpty()) return
    listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(manager).addCamera(id, c)
    }
}

/** Makes the devices of [types] (AudioDeviceInfo.TYPE_*) those a call can talk through; returns their AudioManager. */
internal fun useDevices(vararg types: Int): AudioManager {
    val audio = callContext.getSystemService(AudioManager::class.java)!!
    shadowOf(audio).setAvailableCommunicationDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    return audio
}
