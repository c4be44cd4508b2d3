// Stand-in for the vendor's media decrypter SDK (not served; a native library): it copies the source file
// to the target (no cipher runs here) and reports completion, or an error when the copy fails.
package cn.org.mediaedit.decrypter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AVDecrypterClient extends e {
    private a errorListener;
    private b completedListener;
    private String source;
    private String target;

    public void setErrorListener(a listener) {
        errorListener = listener;
    }

    public void setCompletedListener(b listener) {
        completedListener = listener;
    }

    public void open(String sourcePath, String targetPath, String key) {
        source = sourcePath;
        target = targetPath;
    }

    public void start() {
        new Thread(() -> {
            try {
                Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (completedListener != null) completedListener.a(this);
            } catch (Exception ex) {
                if (errorListener != null) errorListener.a(this, -1, 0);
            }
        }, "decrypter").start();
    }

    @Override
    public void release() {
        errorListener = null;
        completedListener = null;
    }
}
