/*
 * Shows a full-screen, portrait-locked walkthrough of eight help images that the user swipes
 * through, with a row of dots marking the current page. onCreate builds every page view up front:
 * each image is scaled to the screen size and put in a DragImageView inside its own LinearLayout.
 * The pages are kept in pageViews, which the adapter only adds to and removes from the pager. The
 * page-change listener shares dotImageViews with onCreate and redraws the dots on each page
 * change.
 */
package com.garlario.aqdimm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;
import java.util.List;

public class Help extends Activity {
	private Context thisContext = null;

	private ViewGroup viewDots;
	private ViewPager viewPager;

	private List<View> pageViews;
	private ImageView[] dotImageViews;

	private ViewGroup viewMain;
	private ImageView dotImageView;

	/**
	 * Display size in pixels, read once in onCreate and used as the target size for every help
	 * bitmap.
	 */
	private int verticalWidth, verticalHeight;

	/**
	 * Array order sets page order, and its length sets both the page count and the dot count.
	 */
	private int mainImageViewsID[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		thisContext = this;

		DisplayMetrics displaysMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		verticalWidth = displaysMetrics.widthPixels;
		verticalHeight = displaysMetrics.heightPixels;

		mainImageViewsID = new int[]{ R.drawable.helppage01,
				R.drawable.helppage02,
				R.drawable.helppage03,
				R.drawable.helppage04,
				R.drawable.helppage05,
				R.drawable.helppage06,
				R.drawable.helppage07,
				R.drawable.helppage08 };

		LayoutInflater inflater = getLayoutInflater();

		pageViews = new ArrayList<View>();

		for (int i = 0; i < mainImageViewsID.length; i++) {
			LinearLayout linearLayout = new LinearLayout(thisContext);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			DragImageView dragImageView = new DragImageView(thisContext);

			// Scale each help page to the screen size
			Bitmap bitmap = BitmapUtil.ReadBitmapById(thisContext, mainImageViewsID[i], verticalWidth,
					verticalHeight);

			dragImageView.setImageBitmap(bitmap);
			dragImageView.setmActivity(this);

			// FILL_PARENT in both directions makes each image fill its page.
			linearLayout.addView(dragImageView, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			pageViews.add(linearLayout);
		}

		viewMain = (ViewGroup) inflater.inflate(R.layout.help, null);

		viewDots = (ViewGroup) viewMain.findViewById(R.id.viewGroup);

		viewPager = (ViewPager) viewMain.findViewById(R.id.guidePages);

		// One dot per page, indexed the same as pageViews.
		dotImageViews = new ImageView[pageViews.size()];

		for (int i = 0; i < pageViews.size(); i++) {
			// LayoutParams take raw pixels, so each dot is 18x18 px with a 2 px gap to its right.
			LayoutParams linerParams = new LayoutParams(18, 18);
			linerParams.setMargins(0, 0, 2, 0);

			dotImageView = new ImageView(thisContext);
			dotImageView.setLayoutParams(linerParams);
			dotImageViews[i] = dotImageView;

			// The pager opens on page 0, so only the first dot starts out focused.
			if (i == 0) {
				dotImageViews[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				dotImageViews[i]
						.setBackgroundResource(R.drawable.page_indicator);
			}

			viewDots.addView(dotImageViews[i]);
		}

		setContentView(viewMain);

		viewMain.setBackgroundColor(thisContext.getResources().getColor(
				R.color.greenBeanPaste));

		GuidePageAdapter adapter = new GuidePageAdapter();
		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(new GuidePageChangeListener());

	}

	/**
	 * Serves the views prebuilt in onCreate instead of creating them. instantiateItem returns the
	 * page view itself, so isViewFromObject can compare by identity.
	 */
	private class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * The view leaves the pager but stays in pageViews, so instantiateItem can add the same
		 * object again when the user swipes back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no state of its own.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	private class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Example: selecting page 2 of 8 marks dot 2 focused and resets dots 0, 1 and 3 to 7
			// to plain. Dot 2 is skipped by the inner check, so it keeps its focused background.
			for (int i = 0; i < dotImageViews.length; i++) {

				dotImageViews[position]
						.setBackgroundResource(R.drawable.page_indicator_focused);

				if (position != i) {
					dotImageViews[i]
							.setBackgroundResource(R.drawable.page_indicator);
				}
			}
		}
	}

}
