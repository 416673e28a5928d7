package com.facebook.imagepipeline.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.memory.BitmapPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The decoder is the one Fresco's pipeline built at App start. Robolectric's default (legacy)
 * graphics ignore inBitmap and return a bitmap of their own, which ArtDecoder rejects with
 * IllegalStateException. So each test records the passes BitmapFactory makes over the encoded
 * bytes: how far each read, and how many bytes of Fresco's bitmap pool were in use as it began
 * (a full decode pass runs while ArtDecoder holds a bitmap from the pool).
 */
@RunWith(RobolectricTestRunner.class)
public class ArtDecoderTest {

    private final PlatformDecoder decoder = Fresco.getImagePipelineFactory().getPlatformDecoder();
    private final List<Integer> bytesRead = new ArrayList<>();
    private final List<Integer> poolBytesInUse = new ArrayList<>();
    private BitmapPool pool;
    private byte[] data;

    @Before
    public void findPool() throws Exception {
        Field config = ImagePipelineFactory.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        ImagePipelineConfig pipelineConfig = (ImagePipelineConfig) config.get(Fresco.getImagePipelineFactory());
        pool = pipelineConfig.getPoolFactory().getBitmapPool();
    }

    @Test
    public void decodesTheImageIntoABitmapFromThePool() {
        assertSame(ArtDecoder.class, decoder.getClass());
        EncodedImage image = jpeg4x3();
        assertThrows(IllegalStateException.class,
                () -> decoder.decodeFromEncodedImage(image, Bitmap.Config.ARGB_8888, null));
        int n = data.length;
        assertEquals(List.of(n, n), bytesRead);
        assertEquals(List.of(0, 48), poolBytesInUse);
        assertEquals(0, (int) pool.getStats().get("used_bytes"));
    }

    @Test
    public void retriesOnceInArgb8888() {
        EncodedImage image = jpeg4x3();
        assertThrows(IllegalStateException.class,
                () -> decoder.decodeFromEncodedImage(image, Bitmap.Config.RGB_565, null));
        int n = data.length;
        assertEquals(List.of(n, n, n, n), bytesRead);
        assertEquals(List.of(0, 24, 0, 48), poolBytesInUse);
    }

    @Test
    public void cutShortJpegIsDecodedUpToTheLength() {
        EncodedImage image = jpeg4x3();
        int length = data.length - 2;
        assertFalse(image.isCompleteAt(length));
        assertThrows(IllegalStateException.class,
                () -> decoder.decodeJPEGFromEncodedImage(image, Bitmap.Config.ARGB_8888, null, length));
        assertEquals(List.of(data.length, length), bytesRead);
        assertEquals(List.of(0, 48), poolBytesInUse);
    }

    /** A 4x3 JPEG in a pooled buffer that records each pass read from its start. */
    private EncodedImage jpeg4x3() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        data = out.toByteArray();
        EncodedImage image = new EncodedImage(CloseableReference.of(new PooledByteBuffer() {
            public int size() { return data.length; }
            public byte read(int offset) { return data[offset]; }
            public int read(int offset, byte[] buffer, int bufferOffset, int length) {
                if (offset == 0) {
                    poolBytesInUse.add(pool.getStats().get("used_bytes"));
                    bytesRead.add(0);
                }
                System.arraycopy(data, offset, buffer, bufferOffset, length);
                bytesRead.set(bytesRead.size() - 1, offset + length);
                return length;
            }
            public long getNativePtr() { return 0; }
            public void close() { }
            public boolean isClosed() { return false; }
        }));
        image.parseMetaData();
        bytesRead.clear();
        poolBytesInUse.clear();
        return image;
    }
}
