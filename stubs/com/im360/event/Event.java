// Stand-in for the com.im360 360-degree video renderer SDK, which no registry serves. It draws
// nothing: it plays through android.media.MediaPlayer and keeps only what the app calls.
package com.im360.event;

public class Event {
}
