/*
 * Lists the device's media-store images as a grid of thumbnails and opens a tapped image full
 * screen. LoadImagesTask queries the media store before it runs, builds thumbnails in the
 * background while updating a progress dialog, then installs a BitmapListAdapter or shows the
 * no-images text. A tap decodes a downscaled, EXIF-rotated copy of the file into a
 * FullscreenImageFragment laid over the activity content, and showGrid removes it again. After
 * each such change, and after each load, the activity is told to sync its scraper state.
 * thumbnailOptions is shared by thumbnail loading and full-size decoding.
 */
package com.lantarex.android.scc.ui.fragments;

import android.Manifest;
import android.content.CursorLoader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.scc.ui.BitmapListAdapter;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.android.ui.base.BaseFragment;
import com.lantarex.android.ui.dialog.ProgressDialogFragment;
import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.Dimens;
import com.lantarex.android.util.Logger;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.thinclient.android.R;

import java.io.File;
import java.io.IOException;

public class GalleryFragment extends BaseFragment<SccSessionManager, MainActivity> {
	private GridView gridView;
	private BitmapListAdapter adapter;
	/**
	 * Shared decode options. decodeScaledBitmap sets inSampleSize only for its own decode and
	 * restores it to 1, so thumbnail loads are not downsampled.
	 */
	private BitmapFactory.Options thumbnailOptions;
	private TextView noImagesError;
	private MenuItem refreshMenuItem;
	/**
	 * The running load, kept so a new load or onDestroy can cancel it; showResults clears it.
	 */
	private AsyncTask loadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery, container, false);
		gridView = (GridView) view.findViewById(R.id.gallery_grid_view);
		noImagesError = (TextView) view.findViewById(R.id.gallery_no_images_error);
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		thumbnailOptions = new BitmapFactory.Options();
		thumbnailOptions.inDither = false;
		thumbnailOptions.inPurgeable = true;
		thumbnailOptions.inInputShareable = true;
		// Integer division truncates, so leftover width is dropped rather than giving a partial
		// column.
		gridView.setNumColumns(DeviceInfo.getRawDisplaySize(getActivity()).x / (Dimens.DIP_30 + 96)); // TODO Why 96?
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// adapter stays null until a load finishes with at least one image.
				if (adapter != null) {
					String file = adapter.getPath(position);
					// The path can be stale if the file was deleted after the load, so existence
					// is checked before decoding.
					if (file != null && new File(file).exists()) {
						Bitmap bitmap = decodeScaledBitmap(file);
						if (bitmap != null) {
							bitmap = rotateBitmap(file, bitmap);
							FullscreenImageFragment fragment = new FullscreenImageFragment();
							fragment.setBitmap(bitmap);
							// INVISIBLE rather than GONE, so the grid keeps its layout under the
							// overlay.
							gridView.setVisibility(View.INVISIBLE);
							// showGrid looks this fragment up by this tag to remove it. Executing
							// pending transactions right away makes the add take effect before the
							// activity is notified.
							getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "fullscreen_fragment").commit();
							getFragmentManager().executePendingTransactions();
							notifyActivity();
						}
					}
				}
			}
		});
		loadImages();
	}

	public void showGrid() {
		// Expects the full-screen fragment to be attached; it is found by the same tag used when
		// it was added.
		getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("fullscreen_fragment")).commit();
		getFragmentManager().executePendingTransactions();
		notifyActivity();
		gridView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLifecycleReady(EnvironmentListener listener) {
		// Not used
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputed here because the display width changes with rotation.
		gridView.setNumColumns(DeviceInfo.getRawDisplaySize(getActivity()).x / (Dimens.DIP_30 + 96)); // TODO Why 96?
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_gallery, menu);
		refreshMenuItem = menu.findItem(R.id.menu_gallery_refresh_images);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_gallery_refresh_images) {
			// Refresh starts a new load, which cancels any running one.
			loadImages();
		}
		return true;
	}

	/**
	 * Applies the EXIF orientation of filePath to the given bitmap and returns the result. When
	 * the tag is absent, normal, unreadable or any value other than the three rotations, the
	 * matrix stays identity.
	 */
	private Bitmap rotateBitmap(String filePath, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
		}
		catch (IOException e) {
			Logger.logWarning(this, e);
		}

		// If createBitmap returns the same object, which can happen with an identity matrix, that
		// object must not be recycled. So the input is recycled only when a new bitmap was made.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private void notifyActivity() {
		activity.syncScraperState();
	}

	/**
	 * Reads only the image bounds first. It then decodes with the smallest power-of-two sample
	 * size that brings both sides to 3072 or below. For example, 8000x6000 tries scale 1 (8000),
	 * then 2 (4000), then 4, and decodes at 2000x1500.
	 */
	private Bitmap decodeScaledBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int height = options.outHeight;
		int width = options.outWidth;
		int scale = 1;
		while (width / scale > 3072 || height / scale > 3072) {
			scale *= 2;
		}
		thumbnailOptions.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, thumbnailOptions);
		// Reset because the same options object is used for thumbnails.
		thumbnailOptions.inSampleSize = 1;
		return bitmap;
	}

	public void loadImages() {
		// Without read-storage permission nothing loads; the permission is requested and the grid
		// stays as it was.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new LoadImagesTask().execute();
		} else {
			ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, }, 3);
		}
	}

	/**
	 * Runs in three stages. onPreExecute hides the grid, disables refresh, shows or reuses the
	 * progress dialog and loads the cursor. doInBackground builds the thumbnails. onPostExecute
	 * shows the outcome and re-enables refresh.
	 */
	private class LoadImagesTask extends AsyncTask<Void, Integer, Integer> {
		private final String[] projection = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID,};
		private String sortOrder = MediaStore.Images.ImageColumns._ID;
		private Cursor cursor;
		private Bitmap[] thumbnails;
		private String[] paths;

		@Override
		protected Integer doInBackground(Void... arg0) {
			return queryThumbnails(arg0);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgressDialog(values);
		}

		@Override
		protected void onPreExecute() {
			gridView.setVisibility(View.GONE);
			noImagesError.setVisibility(View.GONE);
			if (refreshMenuItem != null) {
				setMenuItemEnabled(refreshMenuItem, false);
			}
			// Looking the dialog up by tag first reuses one that is already showing, so repeated
			// loads do not stack dialogs.
			ProgressDialogFragment progress = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("loading_dialog");
			if (progress == null) {
				progress = new ProgressDialogFragment();
				progress.setTitle(getString(R.string.company)).setMessage(getResources().getString(R.string.loading_images)).setProgress(0).setCancelableOutside(false).show(getChildFragmentManager(), "loading_dialog");
			}
			// loadInBackground is called directly, so the query runs synchronously here and the
			// cursor is ready before doInBackground reads it.
			cursor = new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder).loadInBackground();
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResults(result);
		}

		/**
		 * Returns null when there is no cursor; otherwise returns the count of rows whose
		 * thumbnail loaded. Both arrays are sized to the row count and indexed by row, so rows
		 * without a thumbnail leave null entries between filled ones. The adapter receives the
		 * arrays together with that count.
		 */
		protected Integer queryThumbnails(Void... arg0) {
			Integer photoCount = null;
			if (cursor != null) {
				int photoColIndex, dataColIndex, id, photoPos;
				photoCount = 0;
				int tryPhotos = cursor.getCount();
				if (tryPhotos > 0) {
					photoColIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
					thumbnails = new Bitmap[tryPhotos];
					paths = new String[tryPhotos];

					for (int i = 0; i < tryPhotos; i++) {
						// Cancellation stops at the next row; the cursor is still closed below.
						if (isCancelled()) {
							break;
						}
						cursor.moveToPosition(i);
						id = cursor.getInt(photoColIndex);
						dataColIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

						Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, thumbnailOptions);

						if (thumb != null) {

							++photoCount;
							paths[i] = cursor.getString(dataColIndex);
							thumb = rotateBitmap(paths[i], thumb);
							thumbnails[i] = thumb;

							photoPos = i;
							// The percentage uses the row index, so row 5 of 20 reports 25 and the
							// last row reports just under 100.
							float progress = ((float) photoPos / (float) tryPhotos) * 100;
							publishProgress((int) progress);
						}
					}
				}
				cursor.close();
			}
			return photoCount;
		}

		protected void updateProgressDialog(Integer... values) {
			ProgressDialogFragment progress = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("loading_dialog");
			if (progress != null) {
				progress.setProgress(values[0]);
			}
		}

		/**
		 * A null count and a zero count both end at the no-images text. Clearing loadTask at the
		 * end marks that no load is running.
		 */
		protected void showResults(Integer photoCount) {
			if (photoCount == null || photoCount <= 0) {
				gridView.setVisibility(View.GONE);
				noImagesError.setVisibility(View.VISIBLE);
			} else {
				noImagesError.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				adapter = new BitmapListAdapter(getActivity(), thumbnails, paths, photoCount);
				gridView.setAdapter(adapter);
			}
			if (refreshMenuItem != null) {
				setMenuItemEnabled(refreshMenuItem, true);
			}
			ProgressDialogFragment progress = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("loading_dialog");
			if (progress != null) {
				progress.dismiss();
			}
			GalleryFragment.this.notifyActivity();
			loadTask = null;
		}
	}

}
