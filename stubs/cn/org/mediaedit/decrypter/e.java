// Stand-in for the vendor's media decrypter SDK (cn.org.mediaedit.decrypter, not served; a native library):
// the decrypter base `e` with its error (a) and completion (b) listeners.
package cn.org.mediaedit.decrypter;

public abstract class e {
    public interface a {
        boolean a(e decrypter, int what, int extra);
    }

    public interface b {
        boolean a(e decrypter);
    }

    public abstract void release();
}
