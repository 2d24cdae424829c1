/*
 * Full-screen viewer for the private images that starts at the row passed in the intent and moves
 * one row forward or back on horizontal flings, wrapping at both ends. Two ImageViews in a
 * ViewFlipper take turns: showPic decodes the row at _position into the view named by
 * _isShowImage1 after recycling that view's previous bitmap, and the flipper then animates to it.
 * The cursor opened in onCreate is closed, along with both bitmaps, in onDestroy.
 */
package com.galmera.security2.strongbox.photo;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;
import com.galmera.util.BitmapUtil;

import java.io.IOException;

public class SlideShow extends Activity {
	/**
	 * A fling counts only with more than 120 px horizontal travel, at most 250 px vertical drift
	 * and a horizontal speed above 200 px/s.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String POSITION = "pos";
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	ViewFlipper viewFlipper;
	ImageView _image1, _image2;
	private int _position;
	private Bitmap _b1 = null, _b2 = null;
	Cursor _cursor = null;
	/**
	 * Chooses which view, and which of _b1/_b2, the next showPic fills; it flips after each
	 * successful load.
	 */
	boolean _isShowImage1 = true;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow);
		Runtime.getRuntime().gc();
		viewFlipper = (ViewFlipper) this.findViewById(R.id.flipper);
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideRightIn = AnimationUtils
				.loadAnimation(this, R.anim.slide_right_in);
		slideLeftOut = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_out);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		// Gesture detection
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		_cursor = PrivateMediaDBHelper.fetchPrivateMediaItemCursor();
		// Without the extra the show starts at row 0.
		_position = this.getIntent().getIntExtra(POSITION, 0);
		_image1 = (ImageView) findViewById(R.id.pic1);
		_image2 = (ImageView) findViewById(R.id.pic2);
		showPic(_isShowImage1 ? _image1 : _image2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event reaches the child views first and then the detector, so flings are seen over
		// the images too; the detector's result is returned.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Example: with 5 rows, position 4 wraps to 0; with an empty cursor the modulo
					// throws and the catch below swallows it.
					_position = (_position + 1) % _cursor.getCount();
					showPic(_isShowImage1 ? _image1 : _image2);
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (_position == 0) {
						// Going back from row 0 wraps to the last row.
						_position = _cursor.getCount() - 1;
					} else {
						_position--;
					}
					showPic(_isShowImage1 ? _image1 : _image2);
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideRightOut);
					viewFlipper.showPrevious();
				}
			} catch (Exception e) {
			}
			// Always false, whether or not a swipe was handled.
			return false;
		}

	}

	private void showPic(ImageView image) {
		Runtime.getRuntime().gc();
		// If the position cannot be reached, neither bitmap nor flag changes.
		if (_cursor.moveToPosition(_position)) {
			PrivateMediaItem item = PrivateMediaDBHelper
					.buildPrivateMediaItem(_cursor);
			// Frees the bitmap this view showed two pictures ago before replacing it.
			recycle(_isShowImage1 ? _b1 : _b2);
			if (_isShowImage1) {
				try {
					_b1 = BitmapUtil.getCompressBitmapFromFile(item.path);
				} catch (IOException e) {
					// A decode failure leaves the view with no image.
					_b1 = null;
				}
				image.setImageBitmap(_b1);
			} else {
				try {
					_b2 = BitmapUtil.getCompressBitmapFromFile(item.path);
				} catch (IOException e) {
					_b2 = null;
				}
				image.setImageBitmap(_b2);
			}
			_isShowImage1 = !_isShowImage1;
		}
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle(_b1);
		recycle(_b2);
		_cursor.close();
	}

	private void recycle(Bitmap b) {
		if (b != null) {
			LoggerFactory.logger.error(getClass(), "recycle");
			b.recycle();
		}
	}

}
