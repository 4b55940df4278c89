/*
 * Clickable text span that, on click, normalizes its url with URLUtil.guessUrl, percent-encodes it
 * as the redirect query value of a fixed address, and opens that with ACTION_VIEW from the clicked
 * view's context.
 */
package com.ralvono.util;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.URLUtil;

public final class LinkSpan extends ClickableSpan {

	private String url;

	public LinkSpan() {
		super();
	}

	public LinkSpan(final String url) {
		super();
		this.url = url;
	}

	@Override
	public final void onClick(final View view) {
		String redirectUrl = "http://links.example/scan/?redirect=" + Uri.encode(URLUtil.guessUrl(url));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
		view.getContext().startActivity(intent);
	}
}
