/*
 * Receives WebRTC's microphone recording start and stop callbacks and only writes an info log
 * entry under the CallManager tag for each one.
 */
package de.obsavel.savechat.data.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

class MicStateCallback : JavaAudioDeviceModule.AudioRecordStateCallback {
    override fun onWebRtcAudioRecordStart() {
        Log.i("CallManager", "Mikrofon laeuft")
    }

    override fun onWebRtcAudioRecordStop() {
        Log.i("CallManager", "Mikrofon gestoppt")
    }
}
