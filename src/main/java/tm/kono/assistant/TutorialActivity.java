/*
 * Shows a four-page tutorial pager over a horizontal background strip, with four page dots and two
 * buttons that both open SignUpActivity and finish the tutorial. The pager's listener drives two
 * things: onPageSelected updates the dot highlights through updatePagerDot, and onPageScrolled
 * nudges the background strip in the swipe direction. The background ignores touches, so it moves
 * only in step with the pager. The offset fields carry the last swipe offset from one
 * onPageScrolled call to the next.
 */
package tm.kono.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

public class TutorialActivity extends Activity {

	private Context mContext;

	private ViewPager mViewPager;

	private TutorialPagerAdapter mViewPagerAdapter;

	private HorizontalScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		setContentView(R.layout.activity_tutorial);

		mScrollView = (HorizontalScrollView) findViewById(R.id.scrollview); 

		// Block manual scrolling; the background only moves with the pager
		mScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch stops the strip from being scrolled by hand.
				return true;
			}
		});

		setViewPager();

		setSignInButtons();

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			// Both buttons run the same steps: open SignUpActivity and finish this screen.
			case R.id.button_kono_user:
			{
				Intent intent = new Intent();
				intent.setClass(mContext, SignUpActivity.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.button_new_to_kono:
			{
				Intent intent = new Intent();
				intent.setClass(mContext, SignUpActivity.class);
				startActivity(intent);
				finish();
				break;
			}

			}
		}
	};

	private void setSignInButtons() {

		findViewById(R.id.button_kono_user).setOnClickListener(mOnClickListener);
		findViewById(R.id.button_new_to_kono).setOnClickListener(mOnClickListener);
	}

	private void setViewPager() {

		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		mViewPagerAdapter = new TutorialPagerAdapter(mContext);

		mViewPager.setAdapter(mViewPagerAdapter);

		// Highlights the first dot before any page change has happened.
		updatePagerDot(0);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updatePagerDot(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

				mCurrentOffSet = positionOffsetPixels;

				int scrollX = 0;
				
				// Nudge the background scroll view along with the pager swipe
				if (Math.abs(mCurrentOffSet - mPreviousOffSet) > 5) {
					if (mCurrentOffSet > mPreviousOffSet) {
						scrollX = 3;
					}else if (mCurrentOffSet < mPreviousOffSet) {
						scrollX = -3;
					}
					
					int x = mScrollView.getScrollX();
					mScrollView.scrollTo(x +scrollX, 0);
				}

				// Recorded on every call, even below the threshold, so the next comparison is
				// always against the latest offset.
				mPreviousOffSet = mCurrentOffSet;
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private int mPreviousOffSet = 0;
	private int mCurrentOffSet = 0;

	private void updatePagerDot(int position) {

		ImageView pagerDot0 = (ImageView) findViewById(R.id.pager_dot_0);
		ImageView pagerDot1 = (ImageView) findViewById(R.id.pager_dot_1);
		ImageView pagerDot2 = (ImageView) findViewById(R.id.pager_dot_2);
		ImageView pagerDot3 = (ImageView) findViewById(R.id.pager_dot_3);

		// Only the selected dot and its direct neighbours are set. For example, position 2 fades
		// dots 1 and 3 and lights dot 2, but leaves dot 0 as it was.
		if (position == 0) {

			pagerDot0.setBackground(getResources().getDrawable(R.drawable.pager_dot_white));
			pagerDot1.setBackground(getResources().getDrawable(R.drawable.pager_dot_white_alpha));

		}else if (position == 1) {

			pagerDot0.setBackground(getResources().getDrawable(R.drawable.pager_dot_white_alpha));
			pagerDot1.setBackground(getResources().getDrawable(R.drawable.pager_dot_white));
			pagerDot2.setBackground(getResources().getDrawable(R.drawable.pager_dot_white_alpha));

		}else if (position == 2) {

			pagerDot1.setBackground(getResources().getDrawable(R.drawable.pager_dot_white_alpha));
			pagerDot2.setBackground(getResources().getDrawable(R.drawable.pager_dot_white));
			pagerDot3.setBackground(getResources().getDrawable(R.drawable.pager_dot_white_alpha));

		}else if (position == 3) {

			pagerDot2.setBackground(getResources().getDrawable(R.drawable.pager_dot_white_alpha));
			pagerDot3.setBackground(getResources().getDrawable(R.drawable.pager_dot_white));

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private class TutorialPagerAdapter extends PagerAdapter {

		public TutorialPagerAdapter(Context context) {

		}

		@Override
		public int getCount() {

			// Fixed at four pages to match the four dots handled in updatePagerDot.
			return 4;
		}

		@Override
		public Object instantiateItem(View pager, int position) {

			// Every page inflates the same layout, and the position is not used.
			View view = LayoutInflater.from(mContext).inflate(R.layout.view_tutorial_pager_item, null);

			((ViewPager) pager).addView(view);

			return view;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {

			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			// Compares by identity against the view that instantiateItem returned for that page.
			return pager == obj;
		}

	}
}
