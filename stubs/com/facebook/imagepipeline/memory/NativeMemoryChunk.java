// Replacement of Fresco 1.9's NativeMemoryChunk (outside code): the served class keeps image bytes in
// native memory through the imagepipeline .so, which does not load on the JVM, so every image request
// stalled. This one keeps them in a Java array with the same bounds, copy and close rules; its
// "pointer" is a unique number, which Fresco only compares to order locks.
package com.facebook.imagepipeline.memory;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicLong;

public class NativeMemoryChunk implements Closeable {
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);
    private final long mNativePtr;
    private final int mSize;
    private final byte[] mData;
    private boolean mClosed;

    public NativeMemoryChunk(int size) {
        if (size <= 0) throw new IllegalArgumentException("size " + size);
        mSize = size;
        mData = new byte[size];
        mNativePtr = NEXT_PTR.getAndIncrement();
        mClosed = false;
    }

    public NativeMemoryChunk() {
        mSize = 0;
        mData = new byte[0];
        mNativePtr = 0;
        mClosed = true;
    }

    @Override
    public synchronized void close() {
        // Only the flag changes here; the library's close also frees the native block, while this
        // array stays until the chunk itself is garbage-collected.
        mClosed = true;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    public int getSize() {
        return mSize;
    }

    public synchronized int write(int memoryOffset, byte[] byteArray, int byteArrayOffset, int count) {
        ensureValid();
        int actual = adjustByteCount(memoryOffset, count);
        checkBounds(memoryOffset, byteArray.length, byteArrayOffset, actual);
        System.arraycopy(byteArray, byteArrayOffset, mData, memoryOffset, actual);
        return actual;
    }

    public synchronized int read(int memoryOffset, byte[] byteArray, int byteArrayOffset, int count) {
        ensureValid();
        int actual = adjustByteCount(memoryOffset, count);
        checkBounds(memoryOffset, byteArray.length, byteArrayOffset, actual);
        System.arraycopy(mData, memoryOffset, byteArray, byteArrayOffset, actual);
        return actual;
    }

    public synchronized byte read(int offset) {
        ensureValid();
        // An offset out of range throws ArrayIndexOutOfBoundsException here, where the library's
        // argument checks throw IllegalArgumentException.
        if (offset < 0 || offset >= mSize) throw new ArrayIndexOutOfBoundsException(offset);
        return mData[offset];
    }

    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        if (other.mNativePtr == mNativePtr) throw new IllegalArgumentException("copy to itself");
        // Locks in pointer order, as the original does, so two opposite copies can't deadlock.
        NativeMemoryChunk first = other.mNativePtr < mNativePtr ? other : this;
        NativeMemoryChunk second = first == this ? other : this;
        synchronized (first) {
            synchronized (second) {
                ensureValid();
                other.ensureValid();
                int actual = adjustByteCount(offset, count);
                checkBounds(offset, other.mSize, otherOffset, actual);
                System.arraycopy(mData, offset, other.mData, otherOffset, actual);
            }
        }
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    private void ensureValid() {
        if (mClosed) throw new IllegalStateException("closed");
    }

    private int adjustByteCount(int offset, int count) {
        return Math.max(0, Math.min(count, mSize - offset));
    }

    private void checkBounds(int myOffset, int otherLength, int otherOffset, int count) {
        // Bad offsets or counts throw ArrayIndexOutOfBoundsException here, where the library's
        // argument checks throw IllegalArgumentException.
        if (count < 0 || myOffset < 0 || otherOffset < 0 || myOffset + count > mSize || otherOffset + count > otherLength) {
            throw new ArrayIndexOutOfBoundsException("offset " + myOffset + "/" + otherOffset + " count " + count);
        }
    }
}
