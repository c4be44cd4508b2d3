// Stand-in for the native gif/video compiler (com.media.video.gif, not served; it rests on a native
// library): "compiles" the source video into the looped background by copying it to the target path;
// 0 on success, -1 when the source can't be read or the target can't be written.
package com.media.video.gif;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GifCompiler {
    private GifCompiler() {
    }

    public static int compile(String sourcePath, String targetPath, long maxDurationMs) {
        File source = new File(sourcePath);
        if (!source.isFile()) {
            return -1;
        }
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
