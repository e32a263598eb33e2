/*
 * Wraps a native classifier. The constructor loads the round6 library and opens the weights asset.
 * score passes the asset's descriptor, offset and length to native code together with the token
 * ids and option markers. score and close both synchronize on this object, and calling score after
 * close throws IllegalStateException.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

final class Round6Runtime implements AutoCloseable {
    private AssetFileDescriptor asset;

    Round6Runtime(Context context) throws IOException {
        try {
            System.loadLibrary("round6");
        } catch (UnsatisfiedLinkError exception) {
            throw new IOException("无法加载本机 AI 分类模块", exception);
        }
        asset = context.getAssets().openFd("round6/weights.bin");
    }

    synchronized float[] score(int[] ids, int[] markers) {
        if (asset == null) throw new IllegalStateException("分类模型已关闭");
        return infer(asset.getParcelFileDescriptor().getFd(),
                asset.getStartOffset(), asset.getLength(), ids, markers);
    }

    @Override public synchronized void close() throws IOException {
        if (asset != null) {
            asset.close();
            asset = null;
        }
    }

    private static native float[] infer(int fd, long offset, long length,
            int[] ids, int[] markers);
}
