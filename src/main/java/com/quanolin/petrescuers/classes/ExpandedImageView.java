package com.quanolin.petrescuers.classes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that stretches its image to the full width it is given, with the height following
 * the image's aspect ratio.
 */
public class ExpandedImageView extends ImageView {

	public ExpandedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable image = getDrawable();
		if (image == null || image.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width * image.getIntrinsicHeight() / image.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
