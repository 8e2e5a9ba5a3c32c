// Stand-in for the maker's bonus kit (com.elvavia.bonuskit): audio bonuses, played with MediaPlayer.
package com.elvavia.bonuskit.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.elvavia.bonuskit.BonusController

class AudioBonusController : BonusController("audio") {
    private var player: MediaPlayer? = null

    override fun perform(bonus: Map<String, Any>, context: Context) {
        val url = bonus["url"] as? String ?: return
        stop()
        player = MediaPlayer().apply {
            setDataSource(context, Uri.parse(url))
            setOnPreparedListener { it.start() }
            prepareAsync()
        }
    }

    private fun stop() {
        player?.release()
        player = null
    }

    override fun close() {
        super.close()
        stop()
    }
}
