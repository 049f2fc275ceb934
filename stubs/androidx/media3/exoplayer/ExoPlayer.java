package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;

/**
 * Stands in for androidx.media3's ExoPlayer (see androidx.media3.common.MediaItem): Builder
 * gives a player that keeps the playlist, position and play state and runs the clock of the
 * main looper, without decoding.
 */
public interface ExoPlayer extends Player {

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new StandInPlayer(context);
        }
    }
}
