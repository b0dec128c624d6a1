// Stand-in for expo-video's VideoThumbnail: a frame's size and the two times it carries, in ms.
package expo.modules.video

class VideoThumbnail(val width: Int, val height: Int, val title: Long, val albumArt: Long)
