/*
 * Scans the text for link markers, copies the plain text between them and appends each label with
 * a clickable span, so the markers never show in the result. In LINK, group 1 is the view, group 2
 * the label and group 3 the optional JSON params.
 */
package com.velrilia.util;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.velrilia.view.TipsDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a tip text with links, {[[route:<view>||<label>]]} or
 * {[[route:<view>||<label>||{json params}]]}, into text whose labels open their screens through
 * ShuoMClickableSpan. A tap also closes the tips dialog set here.
 */
public class TextParser {
	private static final Pattern LINK = Pattern
			.compile("\\{\\[\\[route:(.*?)\\|\\|(.*?)(?:\\|\\|(\\{.*?\\}))?\\]\\]\\}");

	private Activity activity;
	private TipsDialog tipsDialog;

	public TextParser(Activity activity) {
		this.activity = activity;
	}

	public void setTipsDialog(TipsDialog tipsDialog) {
		this.tipsDialog = tipsDialog;
	}

	public CharSequence parseText(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (text == null) {
			return builder;
		}
		Matcher m = LINK.matcher(text);
		int last = 0;
		while (m.find()) {
			builder.append(text.substring(last, m.start()));
			String label = m.group(2);
			JSONObject params = null;
			if (m.group(3) != null) {
				try {
					params = new JSONObject(m.group(3));
				} catch (JSONException e) {
					// Params that are not valid JSON still give a working link, just without
					// extras.
					params = null;
				}
			}
			int start = builder.length();
			builder.append(label);
			builder.setSpan(new ShuoMClickableSpan(m.group(1), activity, params) {
				@Override
				public void onClick(View widget) {
					// tipsDialog is read at tap time, so setTipsDialog may come after parseText;
					// the dialog closes before the new screen starts.
					if (tipsDialog != null) {
						tipsDialog.dismiss();
					}
					super.onClick(widget);
				}
			}, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			last = m.end();
		}
		// Adds the text after the last marker, or the whole text when no marker matched.
		builder.append(text.substring(last));
		return builder;
	}
}
