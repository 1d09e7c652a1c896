/*
 * Checks that the fixed stream screen gives its video view an HLS playlist address and, once the
 * view reports playing, has a positive duration and sits at 56 s.
 */
package com.velrilia.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;

import com.pili.pldroid.player.widget.VideoView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.VideoActivity;

/** The fixed test stream screen: its player gets the stream and plays from 56 s (nothing is fetched). */
public class VideoTest extends AppTest {

	@Test
	public void playerGetsTheStream() {
		VideoActivity a = Robolectric.buildActivity(VideoActivity.class, new Intent(app(), VideoActivity.class)).setup().get();
		VideoView v = (VideoView) a.findViewById(R.id.video_view);
		// Polls the view's isPlaying through a method reference.
		waitFor("prepared", v::isPlaying);
		String path = ReflectionHelpers.getField(v, "mPath");
		assertTrue(path, path.startsWith("http://") && path.contains(".m3u8"));
		assertTrue(v.getDuration() > 0);
		// Milliseconds divided by 1000, so any position from 56000 to 56999 passes.
		assertEquals(56, v.getCurrentPosition() / 1000);
	}
}
