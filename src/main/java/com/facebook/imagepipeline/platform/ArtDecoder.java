package com.facebook.imagepipeline.platform;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.Pools;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.VisibleForTesting;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.streams.LimitedInputStream;
import com.facebook.common.streams.TailAppendingInputStream;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.memory.BitmapPool;
import com.facebook.imageutils.BitmapUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Decodes into bitmaps taken from bitmapPool. Each decode also uses one of the 16384-byte buffers
 * from decodeBuffers, or a freshly allocated one when none is available.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@ThreadSafe
public class ArtDecoder
implements PlatformDecoder {
    // Size of the temporary storage handed to BitmapFactory while decoding
    private static final int DECODE_BUFFER_SIZE = 16384;
    // JPEG end-of-image marker, appended when the encoded data is incomplete
    private static final byte[] EOI_TAIL = new byte[]{-1, -39};
    private final BitmapPool bitmapPool;
    @VisibleForTesting
    final Pools.SynchronizedPool<ByteBuffer> decodeBuffers;

    /**
     * Fills decodeBuffers with bufferCount buffers up front. A bufferCount of zero or less adds
     * none.
     */
    public ArtDecoder(BitmapPool bitmapPool, int bufferCount, Pools.SynchronizedPool bufferPool) {
        this.bitmapPool = bitmapPool;
        this.decodeBuffers = bufferPool;
        int index = 0;
        while (index < bufferCount) {
            this.decodeBuffers.release(ByteBuffer.allocate(DECODE_BUFFER_SIZE));
            ++index;
        }
    }

    /**
     * A bounds-only pass runs first so outWidth and outHeight are known before a target bitmap is
     * sized. It throws IllegalArgumentException when either dimension can't be read. The options
     * are then switched to a full, mutable decode in the requested config.
     */
    private static BitmapFactory.Options getDecodeOptionsForStream(EncodedImage encodedImage, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = encodedImage.getSampleSize();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(encodedImage.getInputStream(), null, options);
        if (options.outWidth == -1 || options.outHeight == -1) {
            throw new IllegalArgumentException();
        }
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPreferredConfig = config;
        options.inMutable = true;
        return options;
    }

    @Override
    public CloseableReference<Bitmap> decodeFromEncodedImage(EncodedImage encodedImage,
            Bitmap.Config config, Rect regionToDecode) {
        BitmapFactory.Options options = ArtDecoder.getDecodeOptionsForStream(encodedImage, config);
        // A failure in any other config is retried once in ARGB_8888. A failure in ARGB_8888 is
        // rethrown, so the recursion ends after one retry.
        boolean retryWithArgb = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
        try {
            return this.decodeStaticImageFromStream(encodedImage.getInputStream(), options);
        }
        catch (RuntimeException e) {
            if (!retryWithArgb) {
                throw e;
            }
            return this.decodeFromEncodedImage(encodedImage, Bitmap.Config.ARGB_8888,
                    regionToDecode);
        }
    }

    @Override
    public CloseableReference<Bitmap> decodeJPEGFromEncodedImage(EncodedImage encodedImage,
            Bitmap.Config config, Rect regionToDecode, int length) {
        boolean isComplete = encodedImage.isCompleteAt(length);
        BitmapFactory.Options options = ArtDecoder.getDecodeOptionsForStream(encodedImage, config);
        InputStream inputStream = encodedImage.getInputStream();
        Preconditions.checkNotNull(inputStream);
        InputStream limitedStream = inputStream;
        // The stream is cut at length only when the image holds more bytes than that.
        if (encodedImage.getSize() > length) {
            limitedStream = new LimitedInputStream(inputStream, length);
        }
        inputStream = limitedStream;
        // The marker is appended after the limit is applied, so it follows byte length directly
        // rather than the unread rest of the data.
        if (!isComplete) {
            inputStream = new TailAppendingInputStream(limitedStream, EOI_TAIL);
        }
        boolean retryWithArgb = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
        try {
            return this.decodeStaticImageFromStream(inputStream, options);
        }
        catch (RuntimeException e) {
            if (!retryWithArgb) {
                throw e;
            }
            return this.decodeFromEncodedImage(encodedImage, Bitmap.Config.ARGB_8888,
                    regionToDecode);
        }
    }

    protected CloseableReference<Bitmap> decodeStaticImageFromStream(InputStream inputStream, BitmapFactory.Options options) {
        Bitmap decodedBitmap;
        Preconditions.checkNotNull(inputStream);
        // The bitmap taken from bitmapPool must be big enough for the size found in the bounds pass.
        int sizeInBytes = BitmapUtil.getSizeInByteForBitmap(options.outWidth, options.outHeight,
                options.inPreferredConfig);
        Bitmap bitmap = this.bitmapPool.get(sizeInBytes);
        if (bitmap == null) {
            throw new NullPointerException("BitmapPool.get returned null");
        }
        options.inBitmap = bitmap;
        ByteBuffer tempBuffer = this.decodeBuffers.acquire();
        if (tempBuffer == null) {
            tempBuffer = ByteBuffer.allocate(DECODE_BUFFER_SIZE);
        }
        // On a throw the bitmap goes back to bitmapPool. tempBuffer is handed to
        // decodeBuffers.release in every case, including one allocated here.
        try {
            options.inTempStorage = tempBuffer.array();
            decodedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        }
        catch (RuntimeException e) {
            this.bitmapPool.release(bitmap);
            throw e;
        }
        finally {
            this.decodeBuffers.release(tempBuffer);
        }
        // BitmapFactory can decode into a new bitmap instead of inBitmap. That result is recycled,
        // the bitmap from bitmapPool is returned to it, and the call fails.
        if (bitmap != decodedBitmap) {
            this.bitmapPool.release(bitmap);
            decodedBitmap.recycle();
            throw new IllegalStateException();
        }
        return CloseableReference.of(decodedBitmap, this.bitmapPool);
    }
}
