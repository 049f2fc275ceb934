package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in player behind ExoPlayer.Builder: a playlist with a position that advances with
 * SystemClock while playing; at the end of an item it moves on to the next one. The duration is
 * what MediaMetadataRetriever reports (0 when it reports nothing).
 */
final class StandInPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private final Runnable endOfItem = this::onItemEnded;
    private int index;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private long basePosition;
    private long playingSince;
    private long duration;

    StandInPlayer(Context context) {
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        List<MediaItem> list = new ArrayList<>();
        list.add(mediaItem);
        setMediaItems(list, 0, 0L);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        items.clear();
        items.addAll(mediaItems);
        moveTo(Math.max(0, Math.min(startIndex, items.size() - 1)), startPositionMs, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    @Override
    public void prepare() {
        if (state != STATE_IDLE || items.isEmpty()) {
            return;
        }
        Uri uri = getCurrentMediaItem().localConfiguration == null ? null : getCurrentMediaItem().localConfiguration.uri;
        if (uri == null || (uri.getScheme() == null || "file".equals(uri.getScheme())) && !new File(uri.getPath()).exists()) {
            PlaybackException error = new PlaybackException("Source not found: " + uri, null,
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            for (Listener l : new ArrayList<>(listeners)) {
                l.onPlayerError(error);
            }
            return;
        }
        state = STATE_READY;
        updatePlaying();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        basePosition = Math.max(0L, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        playingSince = SystemClock.uptimeMillis();
        if (state == STATE_ENDED) {
            state = STATE_READY;
        }
        scheduleEnd();
    }

    @Override
    public boolean hasNextMediaItem() {
        return index + 1 < items.size();
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return index > 0;
    }

    @Override
    public void seekToNextMediaItem() {
        if (hasNextMediaItem()) {
            moveTo(index + 1, 0L, MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
    }

    @Override
    public void seekToPreviousMediaItem() {
        if (hasPreviousMediaItem()) {
            moveTo(index - 1, 0L, MEDIA_ITEM_TRANSITION_REASON_SEEK);
        } else {
            seekTo(0L);
        }
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return index;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return items.isEmpty() ? null : items.get(index);
    }

    @Override
    public long getCurrentPosition() {
        long position = basePosition + (playing ? SystemClock.uptimeMillis() - playingSince : 0L);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void stop() {
        basePosition = getCurrentPosition();
        state = STATE_IDLE;
        updatePlaying();
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        handler.removeCallbacks(endOfItem);
    }

    private void moveTo(int newIndex, long positionMs, int reason) {
        boolean changed = newIndex != index || reason == MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED;
        index = newIndex;
        duration = readDuration(getCurrentMediaItem());
        if (state == STATE_ENDED) {
            state = STATE_READY;
        }
        seekTo(positionMs);
        if (changed) {
            for (Listener l : new ArrayList<>(listeners)) {
                l.onMediaItemTransition(getCurrentMediaItem(), reason);
            }
        }
    }

    private void onItemEnded() {
        if (hasNextMediaItem()) {
            moveTo(index + 1, 0L, MEDIA_ITEM_TRANSITION_REASON_AUTO);
        } else {
            basePosition = duration;
            state = STATE_ENDED;
            updatePlaying();
        }
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now == playing) {
            return;
        }
        if (now) {
            playingSince = SystemClock.uptimeMillis();
        } else {
            basePosition = getCurrentPosition();
        }
        playing = now;
        scheduleEnd();
        for (Listener l : new ArrayList<>(listeners)) {
            l.onIsPlayingChanged(now);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfItem);
        if (playing && duration > 0) {
            handler.postDelayed(endOfItem, Math.max(0L, duration - getCurrentPosition()));
        }
    }

    private static long readDuration(MediaItem item) {
        if (item == null || item.localConfiguration == null) {
            return 0L;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = item.localConfiguration.uri;
            retriever.setDataSource(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0L : Long.parseLong(value);
        } catch (Exception e) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
