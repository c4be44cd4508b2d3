// Stand-in for the vendor's preloader (com.ss.ttpreloader, not served): its listener.
package com.ss.ttpreloader.listener;

public interface TTAVPreloaderListener {
    void onLogInfo(int code, int type, String info);

    void onFinishTask(int what, long taskId);
}
