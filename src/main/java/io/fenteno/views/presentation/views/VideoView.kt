/*
 * Plays the Video component in the platform VideoView. setup picks a URL and starts playback once
 * the video is prepared, and onDestroy stops playback.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import io.fenteno.ext.ComponentState
import io.fenteno.internal.presentation.models.Video

/**
 * Plays a video component's URL with the platform video view, muted and looping as the component
 * says.
 */
internal class VideoView(
    override val context: Context,
    override val component: Video,
) : FentenoView<Video>(context, component) {

    override val componentView = android.widget.VideoView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // The selected URL counts only in the selected state. A null falls back to videoUrl, and
        // with neither URL setup returns.
        val url = (if (component.state == ComponentState.selected) component.selectedVideoUrl() else null)
            ?: component.videoUrl()
            ?: return
        // Looping and muting need the prepared MediaPlayer, so they are set here before playback
        // starts.
        componentView.setOnPreparedListener { player ->
            player.isLooping = component.repeat
            if (component.isMuted) player.setVolume(0f, 0f)
            componentView.start()
        }
        componentView.setVideoURI(Uri.parse(url))
    }

    override fun onDestroy() {
        componentView.stopPlayback()
    }
}
