/*
 * Implements every WebRTC SDP callback as a no-op, so subclasses override only what they need, and
 * unhandled failures are silently dropped.
 */
package de.obsavel.savechat.data.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Basis für SdpObserver mit Standard-No-Ops. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}
