/*
 * Starts and binds the playback service and keeps its remote interface in the static
 * playbackService field. bindPlayback starts the service, then binds through a wrapper that stores
 * the interface before forwarding callbacks to the caller's connection. Connections are remembered
 * per context, so unbindPlayback can undo a bind and clear the field once no context remains
 * bound.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.pelvedex.android.mediaexplorer.IPlaybackService;

import java.util.HashMap;


public class PlaybackUtil {

    public static IPlaybackService playbackService;

    /**
     * Keyed by the binding context. unbindPlayback removes only its context's entry.
     */
    private static HashMap<Context, ServiceConnection> connectionMap = new HashMap<Context, ServiceConnection>(1);

    private static class ServiceConnectionWrapper implements ServiceConnection {

        ServiceConnection delegate;

        ServiceConnectionWrapper(ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before forwarding, so the delegate can already use playbackService inside its
            // callback.
            playbackService = IPlaybackService.PlaybackServiceStub.asInterface(service);

            if (delegate != null) {
                delegate.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (delegate != null) {
                delegate.onServiceDisconnected(name);
            }
            playbackService = null;
        }

    }

    public static void unbindPlayback(Context context,
                                      ServiceConnection connection) {
        ServiceConnection c = connectionMap.get(context);
        if (c == null) {
            // A context that never bound, or has already unbound, is ignored.
            return;
        }
        try {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered; it is logged and the entry is still removed.
            context.unbindService(c);
        } catch (IllegalArgumentException e) {
            Logger.e("PlaybackUtil", "IllegalArgumentException :" + e.getMessage());
            e.printStackTrace();
        }
        connectionMap.remove(context);
        // The service handle is dropped once no context is bound any more.
        if (connectionMap.isEmpty()) {
            playbackService = null;
        }
    }

    public static boolean bindPlayback(Context context,
                                       Intent serviceIntent,
                                       ServiceConnection connection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        ServiceConnectionWrapper wrapper = new ServiceConnectionWrapper(
                connection);

        // A second bind from the same context replaces its stored wrapper, so only the latest one
        // is unbound later; the entry is stored even if bindService returns false.
        connectionMap.put(context, wrapper);
        // Flags 0 omit BIND_AUTO_CREATE, so the bind relies on the service started above.
        return context.bindService(serviceIntent, wrapper, 0);
    }
}
