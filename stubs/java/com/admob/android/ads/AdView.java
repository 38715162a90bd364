/*
 * Stand-in for the ad service's banner view (com.admob.android.ads.AdView). The ad service is
 * not rebuilt here: this is a plain View that the layouts place and that takes requestFreshAd()
 * calls. It shows nothing and takes no room.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	public void requestFreshAd() {
	}
}
