/*
 * Defines the native module that exposes SubtitleListView to JavaScript under the name
 * "ViwaSubtitles". The definition built in n() declares the view's event names, six props whose
 * setters copy incoming values onto the view, a callback that calls commitProps, and two view
 * functions, setActive and scrollToOffset. Each prop and function argument gets a descriptor from
 * the map returned by qc.d_2.a(), keyed by class and nullability. On a miss, the descriptor is
 * built from the same class, the same flag and a small object that returns the matching KType.
 */
package app.subtitles

import android.view.View
import expo.modules.kotlin.views.c_2
import expo.modules.kotlin.views.p_2
import expo.modules.video.player.VideoPlayer
import expo.modules.viwasubtitles.SubtitleListView
import ec.n_2
import ec.t_2
import F3.a_2
import hc.e_2
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import qc.P_2

class SubtitleModule : hc.c_2() {
    /**
     * Returns what w() produces from the configured builder. The string given to a_2.c is the
     * runtime class name followed by ".ModuleDefinition". a_2.f sits in finally, so it runs after
     * that call whether building succeeds or throws.
     */
    override fun n(): e_2 {
        val traceBlockName = "${this.javaClass.toString()}.ModuleDefinition"
        a_2.c("[ExpoModulesCore] " + traceBlockName)
        try {
            return hc.d_2(this).apply {
                u("ViwaSubtitles")

                // The view class is described with nullability false, unlike the six props below,
                // which all use true.
                p_2(SubtitleListView::class, P_2(SubtitleListView::class, false, ViewClassProvider), o()).apply {
                        xc.b_2.g(this)
                        // All eleven event names are declared in one call. Nothing in this module
                        // emits them itself.
                        b("onSeekRow", "onWordTap", "onPanStart", "onPanEnd", "onPhrasesPress", "onLineMeaningPress", "onRepeatPress", "onListDragStart", "onListDragEnd", "onListMomentumEnd", "onHintRowRect")
                        // Each argument type comes from the shared cache, or is built lazily from its KType provider
                        i()["cuesJson"] = c_2("cuesJson", qc.d_2.a()[Pair(String::class, true)]
                    ?: qc.b_2(P_2(String::class, true, StringTypeProvider), null), CuesJsonSetter)
                        i()["addedJson"] = c_2("addedJson", qc.d_2.a()[Pair(String::class, true)]
                    ?: qc.b_2(P_2(String::class, true, StringTypeProviderB), null), AddedJsonSetter)
                        i()["configJson"] = c_2("configJson", qc.d_2.a()[Pair(String::class, true)]
                    ?: qc.b_2(P_2(String::class, true, StringTypeProviderC), null), ConfigJsonSetter)
                        // selectedGroupId is the only string prop whose setter passes null through
                        // unchanged instead of replacing it with an empty string.
                        i()["selectedGroupId"] = c_2("selectedGroupId", qc.d_2.a()[Pair(String::class, true)]
                    ?: qc.b_2(P_2(String::class, true, StringTypeProviderD), null), SelectedGroupIdSetter)
                        // loopingIndex is described as a nullable Int, so a cleared value reaches
                        // LoopingIndexSetter as null.
                        i()["loopingIndex"] = c_2("loopingIndex", qc.d_2.a()[Pair(Int::class, true)]
                    ?: qc.b_2(P_2(Int::class, true, IntegerTypeProvider), null), LoopingIndexSetter)
                        // The player prop is nullable, and PlayerSetter stores null as given.
                        i()["player"] = c_2("player", qc.d_2.a()[Pair(VideoPlayer::class, true)]
                    ?: qc.b_2(P_2(VideoPlayer::class, true, VideoPlayerTypeProvider), null), PlayerSetter)
                        // CommitPropsCaller casts whatever View it receives to SubtitleListView,
                        // so it works only for this view class.
                        l(CommitPropsCaller())
                        // A single value from h() is passed to all three argument descriptors of
                        // setActive. scrollToOffset fetches its own value into f_.
                        val f = h()
                        // setActive takes the view followed by two Ints. Its keys use false to
                        // match the non-nullable KTypes from ViewClassSupplier, IntTypeProvider
                        // and IntTypeProviderB.
                        g()["setActive"] = t_2("setActive", arrayOf<qc.b_2>(qc.d_2.a()[Pair(SubtitleListView::class, false)] ?: qc.b_2(P_2(SubtitleListView::class, false, ViewClassSupplier), f), qc.d_2.a()[Pair(Int::class, false)] ?: qc.b_2(P_2(Int::class, false, IntTypeProvider), f), qc.d_2.a()[Pair(Int::class, false)] ?: qc.b_2(P_2(Int::class, false, IntTypeProviderB), f)), ActiveFromJsCaller()).apply {
    n(n_2.MAIN)
}
                        val f_ = h()
                        // The argument order here, view then Double then Boolean, is the order
                        // SnapFromJsCaller reads from its array.
                        g()["scrollToOffset"] = t_2("scrollToOffset", arrayOf<qc.b_2>(qc.d_2.a()[Pair(SubtitleListView::class, false)] ?: qc.b_2(P_2(SubtitleListView::class, false, ViewInstanceClassProvider), f_), qc.d_2.a()[Pair(Double::class, false)] ?: qc.b_2(P_2(Double::class, false, DoubleTypeProvider), f_), qc.d_2.a()[Pair(Boolean::class, false)] ?: qc.b_2(P_2(Boolean::class, false, BooleanTypeProvider), f_)), SnapFromJsCaller()).apply {
    n(n_2.MAIN)
}
                        A(d())
                    }
            }.w()
        } finally {
            a_2.f()
        }
    }
    /**
     * Returns the non-null view type for the view registration. ViewInstanceClassProvider and
     * ViewClassSupplier return the same type for the first argument of each function.
     */
    private object ViewClassProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<SubtitleListView>()
        }
    }
    private object ViewInstanceClassProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<SubtitleListView>()
        }
    }
    private class CommitPropsCaller() : Function1<View, Unit> {
        fun applyCommitProps(view: View) {
            // The cast throws ClassCastException if a different View subclass is passed in.
            val typedView_ = view as SubtitleListView
            typedView_.commitProps()
        }
        override fun invoke(p1: View) {
            applyCommitProps(p1)
        }
    }
    /**
     * A null cuesJson is stored as an empty string, so the view's field never receives null from
     * this setter. AddedJsonSetter and ConfigJsonSetter follow the same rule.
     */
    private object CuesJsonSetter : Function2<SubtitleListView, String?, Unit> {
        fun applyCuesJson(view: SubtitleListView, value: String?) {
            view.cuesJson = value ?: ""
        }
        override fun invoke(p1: SubtitleListView, p2: String?) {
            applyCuesJson(p1, p2)
        }
    }
    private object AddedJsonSetter : Function2<SubtitleListView, String?, Unit> {
        fun applyAddedJson(view: SubtitleListView, value: String?) {
            view.addedJson = value ?: ""
        }
        override fun invoke(p1: SubtitleListView, p2: String?) {
            applyAddedJson(p1, p2)
        }
    }
    private object ConfigJsonSetter : Function2<SubtitleListView, String?, Unit> {
        fun applyConfigJson(view: SubtitleListView, value: String?) {
            view.configJson = value ?: ""
        }
        override fun invoke(p1: SubtitleListView, p2: String?) {
            applyConfigJson(p1, p2)
        }
    }
    private object SelectedGroupIdSetter : Function2<SubtitleListView, String?, Unit> {
        fun applySelectedGroupId(view: SubtitleListView, value: String?) {
            view.selectedGroupId = value
        }
        override fun invoke(p1: SubtitleListView, p2: String?) {
            applySelectedGroupId(p1, p2)
        }
    }
    /**
     * A null index is stored as -1. For example, clearing the prop gives -1, while 4 stays 4.
     */
    private object LoopingIndexSetter : Function2<SubtitleListView, Int?, Unit> {
        fun applyLoopingIndex(view: SubtitleListView, value: Int?) {
            view.loopingIndex = value ?: -1
        }
        override fun invoke(p1: SubtitleListView, p2: Int?) {
            applyLoopingIndex(p1, p2)
        }
    }
    private object PlayerSetter : Function2<SubtitleListView, VideoPlayer?, Unit> {
        fun applyPlayer(view: SubtitleListView, value: VideoPlayer?) {
            view.player = value
        }
        override fun invoke(p1: SubtitleListView, p2: VideoPlayer?) {
            applyPlayer(p1, p2)
        }
    }
    /**
     * Each string prop has its own provider object, although all four return the same nullable
     * String type that its true key describes.
     */
    private object StringTypeProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<String?>()
        }
    }
    private object StringTypeProviderB : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<String?>()
        }
    }
    private object StringTypeProviderC : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<String?>()
        }
    }
    private object StringTypeProviderD : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<String?>()
        }
    }
    private object IntegerTypeProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<Int?>()
        }
    }
    private object VideoPlayerTypeProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<VideoPlayer?>()
        }
    }
    private object ViewClassSupplier : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<SubtitleListView>()
        }
    }
    /**
     * Returns a non-null Int, matching the false key used for setActive's arguments.
     * IntegerTypeProvider returns the nullable form for the loopingIndex prop.
     */
    private object IntTypeProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<Int>()
        }
    }
    private object IntTypeProviderB : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<Int>()
        }
    }
    /**
     * Arguments are read by position: the view first, then two numbers. Each number is cast to
     * Number before toInt, so 3.0 becomes 3 and 2.9 becomes 2 because toInt truncates toward zero.
     * A non-Number value throws ClassCastException.
     */
    private class ActiveFromJsCaller() : Function1<Array<out Any?>, Unit> {
        fun applyActiveFromJs(args: Array<out Any?>) {
            val view = args[0] as SubtitleListView
            view.setActiveFromJs((args[1]as Number).toInt(), (args[2]as Number).toInt())
        }
        override fun invoke(p1: Array<out Any?>) {
            applyActiveFromJs(p1)
        }
    }
    /**
     * Both providers here return non-null types, matching the false keys used for scrollToOffset's
     * second and third arguments.
     */
    private object DoubleTypeProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<Double>()
        }
    }
    private object BooleanTypeProvider : Function0<KType> {
        override fun invoke(): KType {
            return typeOf<Boolean>()
        }
    }
    private class SnapFromJsCaller() : Function1<Array<out Any?>, Unit> {
        fun applySnapFromJs(args: Array<out Any?>) {
            val view = args[0] as SubtitleListView
            view.snapFromJs((args[1]as Number).toDouble(), args[2]as Boolean)
        }
        override fun invoke(p1: Array<out Any?>) {
            applySnapFromJs(p1)
        }
    }
}
