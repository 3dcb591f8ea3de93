package com.pelvenia.color.paint.filto.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.media.thumbnail.AppUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Scans files through one media scanner connection, queueing paths until it connects.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
  public MediaScannerConnection connection;
  public HashMap<String, Runnable> callbacks = new HashMap<>();

  public List<String> pendingPaths = new LinkedList<>();
  public MediaScanFinishListener listener;

  public SingleMediaScanner(Context context) {
    connection = new MediaScannerConnection(context, this);
    connection.connect();
  }

  /**
   * Disconnects from the media scanner if connected
   */
  public void disconnect() {
    if (connection.isConnected()) {
      connection.disconnect();
    }
  }

  /**
   * Schedules a new path for scan
   * 
   * @param path file to scan
   * @param callback run once the scan of the path completes, may be null
   */
  public synchronized void scan(String path, Runnable callback) {
    // Stored before the scan starts, so a scan that completes at once still finds it. A later
    // callback for the same path replaces the earlier one.
    if(callback!=null)
      callbacks.put(path, callback);
    if (connection.isConnected()) {
      connection.scanFile(path, AppUtils.getMimeType(path));
    } else {
      // Held until onMediaScannerConnected scans it; removed only when its scan completes.
      pendingPaths.add(path);
    }
  }

  /**
   * Invoked immediately after connection is done
   */
  @Override
  public synchronized void onMediaScannerConnected() {
    // scan the paths queued before the connection was ready
    for (int i = 0; i < pendingPaths.size(); ++i) {
      // Paths stay in the list during this loop and are removed in onScanCompleted, so a reconnect
      // before completion rescans them.
      connection.scanFile(pendingPaths.get(i), AppUtils.getMimeType(pendingPaths.get(i)));
    }
  }

  @Override
  public synchronized void onScanCompleted(String path, Uri uri) {
    // Removes one matching entry, so a path queued twice stays queued once.
    pendingPaths.remove(path);
    if(callbacks.containsKey(path)){
      Runnable runnable = callbacks.get(path);
      if(runnable!=null)
        runnable.run();
      // The callback runs at most once per registration; a repeat scan of the path without a new
      // callback runs nothing.
      callbacks.remove(path);
    }
    AppUtils.logDefault("scanComplete=="+path+"=="+uri);
    // The listener fires for every completed scan, including paths with no callback.
    if(listener!=null)
      listener.onScanFinished(uri);
  }

  public void setMediaScanFinishListener(MediaScanFinishListener listener) {
    this.listener = listener;
  }

  public interface MediaScanFinishListener{
    public void onScanFinished(Uri uri);
  }
}
