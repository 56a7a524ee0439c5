/*
 * Shows one bitmap full screen. The caller must pass it through setBitmap before the view is
 * created, since onCreateView reads the field once.
 */
package com.lantarex.android.scc.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantarex.thinclient.android.R;

public class FullscreenImageFragment extends Fragment {
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the bitmap field across configuration changes, as the
		// bitmap is held only in memory and not in arguments.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fullscreen, container, false);

		ImageView imageView = (ImageView) view.findViewById(R.id.fullscreen_image);
		imageView.setImageBitmap(bitmap);

		return view;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
