/*
 * Runs on its own thread and either sums the sizes of the given files (mode 4096) or deletes them
 * recursively, then posts message 1 to a Handler on the main looper. That handler calls the
 * Callback's onComplete with the request code and then onFinish, both on the main thread. The
 * volatile done flag is shared by the worker, cancel and the handler: once it is set, recursion
 * stops and no completion is delivered.
 */
package com.belrefen.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrefen.common.util.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 后台删除文件，完成后发消息通知
 */
public class FileCleaner extends Thread{

    protected volatile boolean done = false;
    public long totalSize = 0;
    public boolean success = true;
    private File[] files;
    private int mode;
    private Callback callback;
    private short requestCode;
    private Handler handler;

    /**
     * 删除文件
     * @param code : 模式，也是request code
     */
    public FileCleaner(File[] file, short code, Callback listener) {
        callback = listener;
        requestCode = code;
        // The handler holds the callback only weakly; the callback field is the strong reference
        // until releaseCallback clears it.
        handler = new CompletionHandler(Looper.getMainLooper(), callback);
        files = file;
        mode = code;
    }

    private final boolean deleteRecursive(File dir) {
        boolean result = false;
        // Null, missing or cancelled gives false without touching anything; the check runs on each
        // call, so cancel stops the walk at the next entry.
        if (dir != null && dir.exists() && !done) {
            if (dir.isFile()) {
                result = dir.delete();
            } else if (".".equals(dir.getName()) || "..".equals(dir.getName())) {
                result = false;
            } else {
                // listFiles gives null on an I/O error, which is handled like an empty folder.
                File[] files = dir.listFiles();
                if (files == null || files.length == 0) {
                    dir.delete();
                } else {
                    // Children go first because a folder that still has entries cannot be deleted;
                    // their results are not collected.
                    for (File child : files) {
                        deleteRecursive(child);
                    }
                    dir.delete();
                }
                // 目录本身删除失败不影响结果
                result = true;
            }
        }
        return result;
    }

    /**
     * 取消
     */
    public void cancel() {
        done = true;
        releaseCallback();
        // Runs onFinish on the caller's thread; the handler will not run it again because done is
        // already set.
        onFinish();
    }

    /**
     * 释放引用资源
     */
    public final void releaseCallback() {
        callback = null;
    }

    /**
     * 结束时调用
     */
    public void onFinish() {
    }

    /**
     * 模式 4096 时统计大小，否则删除
     */
    protected void deleteFiles() {
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (mode == 4096) {
                    totalSize += FileUtil.getFolderSize(f);
                } else {
                    // Any false result clears success for good; it starts true and, like
                    // totalSize, is never reset.
                    success &= deleteRecursive(f);
                }
            }
        }
    }

    private class CompletionHandler extends Handler {

        private WeakReference<FileCleaner.Callback> listenerRef;

        public CompletionHandler(Looper mainLooper, FileCleaner.Callback listener) {
            super(mainLooper);
            listenerRef = new WeakReference<FileCleaner.Callback>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignored after cancel or after a first delivery, so onComplete and onFinish run at
            // most once from here.
            if (msg.what == 1 && !done) {
                done = true;
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onComplete(requestCode);
                    // The reference is dropped after use so the handler no longer points at the
                    // callback.
                    listenerRef.clear();
                    listenerRef = null;
                }
                onFinish();
            }
        }
    }

    /**
     * 删除完成后回调
     */
    public interface Callback {

        void onComplete(short requestCode);
    }

    @Override
    public final void run() {
        deleteFiles();

        // Sent in both modes, so a size count also ends with onComplete.
        handler.sendEmptyMessage(1);
    }

}
