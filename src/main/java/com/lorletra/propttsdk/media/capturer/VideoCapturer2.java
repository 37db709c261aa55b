/*
 * Declares an empty public class in this package, with no members.
 */
package com.lorletra.propttsdk.media.capturer;

public class VideoCapturer2 {
}
