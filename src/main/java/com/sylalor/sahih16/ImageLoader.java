/*
 * Shows a drawable resource as an image view's picture, looked up by its id.
 */
package com.sylalor.sahih16;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader {
	private ImageLoader() {
	}

	static void loadBackground(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
