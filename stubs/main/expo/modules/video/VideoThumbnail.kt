// Stand-in for expo-video's VideoThumbnail: a frame's size and the two times it carries.
package expo.modules.video

import kotlin.time.Duration

class VideoThumbnail(val width: Int, val height: Int, val requestedTime: Duration, val actualTime: Duration)
