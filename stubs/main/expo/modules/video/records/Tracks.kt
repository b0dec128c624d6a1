// Stand-in for expo-video's track records (what JS gets for a video's audio and subtitle tracks).
package expo.modules.video.records

class AudioTrack

class SubtitleTrack
