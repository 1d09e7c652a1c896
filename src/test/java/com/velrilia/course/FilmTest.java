package com.velrilia.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.FilmActivity;
import com.velrilia.activity.FilmFinishActivity;

/** Uploading an expert move (FilmActivity, as the settings tab opens it) and sharing it. */
public class FilmTest extends AppTest {

	@Test
	public void uploadWaitsForTheFilmAndShares() throws Exception {
		loggedIn("fa@example.com", "Fa", "secret1");
		FilmActivity a = Robolectric.buildActivity(FilmActivity.class, new Intent(app(), FilmActivity.class)).setup().get();
		type(a, R.id.ed_url, "http://www.meipai.com/media/123");
		click(a, R.id.btn_submit);
		assertEquals("绝招标题不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.ed_title, "平板支撑");
		type(a, R.id.ed_content, "腰背挺直");
		click(a, R.id.btn_submit);

		// the server answers "processing" first; the app asks again two seconds later
		Intent done = nextStarted("the finished film");
		assertTrue(a.isFinishing());
		assertEquals(FilmFinishActivity.class.getName(), done.getComponent().getClassName());
		JsonObject film = server.state().films.get(0);
		assertEquals("平板支撑", film.get("title").getAsString());
		assertEquals("腰背挺直", film.get("desc").getAsString());
		assertEquals("http://www.meipai.com/media/123", film.get("reference").getAsString());
		assertEquals(film.get("id").getAsString(), done.getStringExtra("id"));
		assertEquals("平板支撑", done.getStringExtra("title"));

		FilmFinishActivity f = Robolectric.buildActivity(FilmFinishActivity.class, done).setup().get();
		assertEquals("创建成功", CourseTest.text(f, R.id.tv_public_title));
		click(f, R.id.btn_haoyou);
		// no WeChat is installed here: the stand-in refuses and the app says so
		waitFor("the share", () -> "未安装微信或者版本太低".equals(ShadowToast.getTextOfLatestToast()));
	}
}
