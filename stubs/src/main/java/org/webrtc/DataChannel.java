/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

public class DataChannel {
}
