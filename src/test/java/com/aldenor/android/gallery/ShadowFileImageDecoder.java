/*
 * Routes ImageDecoder's descriptor-based native creation, on SDK 31 and up, through the shadow's
 * stream-based creation, so a picture opened from a file descriptor decodes from a stream over
 * that descriptor.
 */
package com.aldenor.android.gallery;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/** Robolectric's image decoder does not read a file picture (ImageView.setImageURI) from its descriptor on
 *  SDK 35: it reads it as a stream. */
@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        // The stream reads from the descriptor's current position, through a 16 KiB buffer.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
