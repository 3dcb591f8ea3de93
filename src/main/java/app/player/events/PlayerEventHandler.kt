/*
 * Routes editor events by their exact name string, either to the player wrapper or to the fragment
 * listener. Both targets are nullable properties assigned from outside, so events arriving before
 * assignment are silently dropped. Unknown names are ignored.
 */
package app.player.events

import androidx.appcompat.app.AppCompatActivity

import com.pelvenia.color.paint.filto.bean.MediaClip
import com.pelvenia.color.paint.filto.component.ExoPlayerWrapper

import app.editor.fragment.BaseFragment
import app.editor.viewmodel.EventViewModel

class PlayerEventHandler(val activity: AppCompatActivity) {

    // 播放器实例
    var player: ExoPlayerWrapper? = null

    var playerListener: BaseFragment? = null

    // 事件分发方法
    fun dispatchEvent(eventData: EventViewModel.EventData) {
        when (eventData.eventName) {
            "event_clip_touch_end" -> {
                val clipData = eventData.data
                // Payloads that are not a MediaClip are ignored.
                if (clipData is MediaClip) {
                    player?.onClipTouchEnd(clipData)
                }
            }
            "event_pause_media","event_clip_touch_start" -> {
                player?.pause()  // 暂停播放
            }
            "event_clip_apply" -> {
                player?.applyClip()
            }
            "event_clip_cancel" -> {
                player?.cancelClip()
            }
            "event_effect_begin" -> {
                player?.beginEffect()
            }
            "event_media_end" -> { // 获取事件的数据
                // Only a Long payload is forwarded as the seek position.
                val seekPosition = eventData.data // 确保数据类型匹配
                if (seekPosition is Long) {// 通知监听器
                    playerListener?.onSeek(seekPosition)
                }
            }
            "event_media_seek" ->{
                // This always rewinds to position 0 and ignores any payload.
                player?.seekTo(0)
            }
            "event_media_effect_pause" ->{
                playerListener?.onReset()
            }
        }
    }
}
