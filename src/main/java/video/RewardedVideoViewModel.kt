package video

import ad.RewardedVideoWithFallbackViewModel
import androidx.fragment.app.FragmentActivity

/** The rewarded video of a screen: starts loading on creation, its controller tells the outcome. */
class RewardedVideoViewModel(val activity: FragmentActivity) {
    val controller = RewardedVideoWithFallbackViewModel()

    init {
        controller.start()
    }

    fun cancel() = controller.cancel()

    fun dispose() = controller.dispose()
}
