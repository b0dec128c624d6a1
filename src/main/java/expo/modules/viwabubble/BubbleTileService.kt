package expo.modules.viwabubble

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick settings tile: shows whether the bubble is on, and a tap turns it on or off. */
class BubbleTileService : TileService() {
  override fun onStartListening() {
    super.onStartListening()
    current = this
    updateTile()
  }

  override fun onStopListening() {
    if (current === this) current = null
    super.onStopListening()
  }

  override fun onClick() {
    super.onClick()
    if (BubbleService.isServiceRunning) {
      BubbleService.stopService(this, "tile")
    } else {
      BubbleService.startService(this, "tile")
    }
    updateTile()
  }

  private fun updateTile() {
    val tile = qsTile ?: return
    tile.state = if (BubbleService.isServiceRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    tile.updateTile()
  }

  companion object {
    // The tile that is listening, if any; the system binds at most one.
    private var current: BubbleTileService? = null

    /** Brings the listening tile up to date with the service. */
    fun refresh() {
      current?.updateTile()
    }
  }
}
