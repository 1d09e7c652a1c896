// Stand-in for ijkplayer (tv.danmaku.ijk.media.player), an outside video player library that no
// registry serves as a jar: a replacement written from this app's calls. The player itself is
// com.pili.pldroid.player.widget.VideoView's stand-in.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

	int MEDIA_INFO_BUFFERING_START = 701;
	int MEDIA_INFO_BUFFERING_END = 702;

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}
}
