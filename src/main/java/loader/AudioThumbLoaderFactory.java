/*
 * Plugs into Glide as a loader from String paths to ByteBuffer. handles accepts a model only when
 * FileUtils.isAudioFile says it is audio, and buildLoadData keys the cache by the path string.
 * CoverFetcher reads the embedded picture synchronously and wraps its bytes, leaving their
 * decoding to Glide's ByteBuffer decoders.
 */
package loader;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.nio.ByteBuffer;

import vault.timerlock.FileUtils;

/**
 * Glide loader for the cover art embedded in an audio file: a String model that names an audio
 * file is read with MediaMetadataRetriever, and the embedded picture is handed on as bytes.
 */
public class AudioThumbLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {
    private final Context context;

    public AudioThumbLoaderFactory(Context context) {
        // The application context is kept so that a factory held by Glide cannot keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<String, ByteBuffer>() {
            @Override
            public LoadData<ByteBuffer> buildLoadData(String model, int width, int height, Options options) {
                // The cache key is the path string alone, so loads of the same path share one
                // cached result whatever the requested size.
                return new LoadData<>(new ObjectKey(model), new CoverFetcher(model));
            }

            @Override
            public boolean handles(String model) {
                return FileUtils.isAudioFile(context, model);
            }
        };
    }

    @Override
    public void teardown() {
    }

    static class CoverFetcher implements DataFetcher<ByteBuffer> {
        private final String path;

        CoverFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super ByteBuffer> callback) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                byte[] picture = retriever.getEmbeddedPicture();
                // A file with no embedded art fails the load with an IOException, so Glide goes on
                // to its error handling.
                if (picture == null) {
                    callback.onLoadFailed(new IOException("No embedded picture in " + path));
                } else {
                    callback.onDataReady(ByteBuffer.wrap(picture));
                }
            } catch (Exception e) {
                // Any other failure, such as an unreadable path in setDataSource, is reported as
                // the load failure instead of being thrown.
                callback.onLoadFailed(e);
            } finally {
                try {
                    // release runs on every path, and its own exceptions are dropped so they
                    // cannot replace the result already sent.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * There is nothing to stop, because loadData does all its work in one blocking call.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
