/*
 * Defines the native module that exposes SubtitleListView to JavaScript under the name
 * "ViwaSubtitles". The definition declares the view's event names, six props whose setters copy
 * incoming values onto the view, a callback that calls commitProps, and two view functions,
 * setActive and scrollToOffset.
 */
package app.subtitles

import android.view.View
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.video.player.VideoPlayer
import expo.modules.viwasubtitles.SubtitleListView

class SubtitleModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ViwaSubtitles")

        View(SubtitleListView::class) {
            // All eleven event names are declared in one call. Nothing in this module
            // emits them itself.
            Events("onSeekRow", "onWordTap", "onPanStart", "onPanEnd", "onPhrasesPress", "onLineMeaningPress", "onRepeatPress", "onListDragStart", "onListDragEnd", "onListMomentumEnd", "onHintRowRect")
            Prop("cuesJson", CuesJsonSetter)
            Prop("addedJson", AddedJsonSetter)
            Prop("configJson", ConfigJsonSetter)
            // selectedGroupId is the only string prop whose setter passes null through
            // unchanged instead of replacing it with an empty string.
            Prop("selectedGroupId", SelectedGroupIdSetter)
            // loopingIndex is described as a nullable Int, so a cleared value reaches
            // LoopingIndexSetter as null.
            Prop("loopingIndex", LoopingIndexSetter)
            // The player prop is nullable, and PlayerSetter stores null as given.
            Prop("player", PlayerSetter)
            // CommitPropsCaller casts whatever View it receives to SubtitleListView,
            // so it works only for this view class.
            OnViewDidUpdateProps(CommitPropsCaller())
            // Each number arrives as the declared Int, so 3.0 becomes 3 and 2.9 becomes 2
            // because toInt truncates toward zero.
            AsyncFunction("setActive") { view: SubtitleListView, playback: Int, manualIndex: Int ->
                view.setActiveFromJs(playback, manualIndex)
            }.runOnQueue(Queues.MAIN)
            AsyncFunction("scrollToOffset") { view: SubtitleListView, offsetDp: Double, animated: Boolean ->
                view.snapFromJs(offsetDp, animated)
            }.runOnQueue(Queues.MAIN)
        }
    }
    private class CommitPropsCaller() : Function1<View, Unit> {
        fun applyCommitProps(view: View) {
            // The cast throws ClassCastException if a different View subclass is passed in.
            (view as SubtitleListView).commitProps()
        }
        override fun invoke(view: View) {
            applyCommitProps(view)
        }
    }
    /**
     * A null cuesJson is stored as an empty string, so the view's field never receives null from
     * this setter. AddedJsonSetter and ConfigJsonSetter follow the same rule.
     */
    private object CuesJsonSetter : Function2<SubtitleListView, String?, Unit> {
        fun applyCuesJson(view: SubtitleListView, value: String?) {
            view.setCuesJson(value ?: "")
        }
        override fun invoke(view: SubtitleListView, value: String?) {
            applyCuesJson(view, value)
        }
    }
    private object AddedJsonSetter : Function2<SubtitleListView, String?, Unit> {
        fun applyAddedJson(view: SubtitleListView, value: String?) {
            view.setAddedJson(value ?: "")
        }
        override fun invoke(view: SubtitleListView, value: String?) {
            applyAddedJson(view, value)
        }
    }
    private object ConfigJsonSetter : Function2<SubtitleListView, String?, Unit> {
        fun applyConfigJson(view: SubtitleListView, value: String?) {
            view.setConfigJson(value ?: "")
        }
        override fun invoke(view: SubtitleListView, value: String?) {
            applyConfigJson(view, value)
        }
    }
    private object SelectedGroupIdSetter : Function2<SubtitleListView, String?, Unit> {
        fun applySelectedGroupId(view: SubtitleListView, value: String?) {
            view.setSelectedGroupId(value)
        }
        override fun invoke(view: SubtitleListView, value: String?) {
            applySelectedGroupId(view, value)
        }
    }
    /**
     * A null index is stored as -1. For example, clearing the prop gives -1, while 4 stays 4.
     */
    private object LoopingIndexSetter : Function2<SubtitleListView, Int?, Unit> {
        fun applyLoopingIndex(view: SubtitleListView, value: Int?) {
            view.setLoopingIndex(value ?: -1)
        }
        override fun invoke(view: SubtitleListView, value: Int?) {
            applyLoopingIndex(view, value)
        }
    }
    private object PlayerSetter : Function2<SubtitleListView, VideoPlayer?, Unit> {
        fun applyPlayer(view: SubtitleListView, value: VideoPlayer?) {
            view.setPlayer(value)
        }
        override fun invoke(view: SubtitleListView, value: VideoPlayer?) {
            applyPlayer(view, value)
        }
    }
}
