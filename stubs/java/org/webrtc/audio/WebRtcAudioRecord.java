// Stand-in for org.webrtc.audio.WebRtcAudioRecord: the served WebRTC build keeps this class
// package-private and needs native libraries. The app only passes it (always null) to the engine,
// so it has no members.
package org.webrtc.audio;

/**
 * An audio recorder handed to the engine with a stream; SenderService never makes one.
 */
public class WebRtcAudioRecord {
}
