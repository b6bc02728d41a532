package com.pelvedex.android.mediaexplorer;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Interface of the playback service's binder. Each method runs the PlaybackService method of the
 * same name; pause, next and previous run pausePlayback, playNext and playPrevious, and
 * getDataPath returns null.
 */
public interface IPlaybackService {

	boolean isPlaying() throws RemoteException;

	long seekTo(long whereto) throws RemoteException;

	int getAudioSessionId() throws RemoteException;

	float getFileSize() throws RemoteException;

	boolean rewindIfPastThreshold() throws RemoteException;

	void stopPlayback() throws RemoteException;

	void pause() throws RemoteException;

	void reloadPlaylist() throws RemoteException;

	void next() throws RemoteException;

	void previous() throws RemoteException;

	void play() throws RemoteException;

	int getPlaylistSize() throws RemoteException;

	int getPlaylistPosition() throws RemoteException;

	int getAlbumId() throws RemoteException;

	int getCurrentTrackId() throws RemoteException;

	String getAlbumArt() throws RemoteException;

	String getAlbumTitle() throws RemoteException;

	String getArtistName() throws RemoteException;

	String getCurrentPath() throws RemoteException;

	String getDataPath() throws RemoteException;

	long getPosition() throws RemoteException;

	long getDuration() throws RemoteException;

	String getTrackTitle() throws RemoteException;

	String getMimeType() throws RemoteException;

	/**
	 * The service's binder. The service runs in the app's process, so the binder handed to a
	 * connection is the object itself.
	 */
	abstract class PlaybackServiceStub extends Binder implements IPlaybackService {

		/**
		 * Only a binder living in this process is an IPlaybackService. A proxy from another
		 * process gives null, as null does, so callers must check before use.
		 */
		public static IPlaybackService asInterface(IBinder obj) {
			if (obj instanceof IPlaybackService) {
				return (IPlaybackService) obj;
			}
			return null;
		}
	}
}
