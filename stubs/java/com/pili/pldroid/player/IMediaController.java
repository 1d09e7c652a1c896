// Stand-in for PLDroidPlayer (com.pili.pldroid.player), an outside video player library that no
// registry serves as a jar: a replacement written from this app's calls. The app's
// com.velrilia.view.MediaController implements this interface.
package com.pili.pldroid.player;

import android.view.View;

/** The playback controls a VideoView shows over itself. */
public interface IMediaController {

	/** What the controls drive: the VideoView. Positions are in milliseconds. */
	interface MediaPlayerControl {
		void start();

		void pause();

		long getDuration();

		long getCurrentPosition();

		void seekTo(long pos);

		boolean isPlaying();
	}

	void setMediaPlayer(MediaPlayerControl player);

	void show();

	void hide();

	boolean isShowing();

	void setAnchorView(View view);

	void setEnabled(boolean enabled);
}
