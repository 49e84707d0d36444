/*
 * Fetches an offer wall from a server, downloads its featured banners, then fills a paged,
 * auto-scrolling banner area and a grid of offers. onCreateView binds the views and calls loadAd,
 * which sends a request only from the INIT state. The Retrofit callback parses the reply into the
 * model and downloads each featured banner with Glide. When all banners have arrived, it sets
 * LOADED and calls show, which draws nothing until the status is LOADED. Results go to the
 * optional AdListener, and a blocking progress dialog is dismissed on the callback's success and
 * failure paths.
 */
package com.caldaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldaza.ads.adapters.OfferWallAdapter;
import com.caldaza.ads.helper.autoscrollviewpager.AutoScrollViewPager;
import com.caldaza.ads.models.MOfferWall;
import com.caldaza.ads.models.MOfferWallItem;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.ExpandableHeightGridView;
import com.caldaza.ads.views.GifImageView;
import com.caldaza.ads.views.MobImageView;
import com.caldaza.ads.views.MobIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferWallFragment extends Fragment {
	/**
	 * Load state read by the isLoading, isLoaded and similar checks; it starts at INIT, and only
	 * that state lets loadAd send a request.
	 */
	protected Status adStatus = Status.INIT;
	/**
	 * Context for dialogs, network checks, Glide and inflation; the one-argument constructor sets
	 * it, and onCreate fills it otherwise.
	 */
	private Activity activity;
	/**
	 * Banners downloaded so far for the current reply; it is compared with the featured count to
	 * decide between PARTIAL_LOADED and LOADED.
	 */
	private int countLoadedBanner;
	public static String TAG = "OfferWallFragment";
	public static final long TIMEOUT = 30000;
	/**
	 * Codes passed to onAdLoadedError: ERROR_CONNECTION when there is no network or the request
	 * fails, ERROR_CORRUPTED when reading or parsing the reply throws, and ERROR_SERVER when the
	 * server status is 0 or a banner fails to download.
	 */
	public static final int ERROR_CONNECTION = 100;
	public static final int ERROR_CORRUPTED = 101;
	public static final int ERROR_EMPTY = 102;
	public static final int ERROR_SERVER = 103;

	/**
	 * Optional receiver of load results; each call site checks it for null, so loading also runs
	 * without one.
	 */
	protected AdListener adListener;
	/**
	 * Spinner dialog created by showProgress for a request; it is null before then, which
	 * dismissProgress checks.
	 */
	private ProgressDialog progress;

	private MobIndicator layoutIndicators;
	private ScrollView scrollView;
	private ExpandableHeightGridView gridView;
	private View layoutFeatured;
	private AutoScrollViewPager viewPager;
	private Button btnDownload;
	private TextView tvName;
	private TextView tvFree;
	private TextView tvNumber;
	private RelativeLayout layoutDownload;
	private Button btnDownloadCoin;
	
	/**
	 * Parsed server reply, set in onResponse and read by doShow and the pager setup.
	 */
	private MOfferWall model;
	/**
	 * Featured items in pager order; an index into this list is also the pager page and the
	 * indicator position.
	 */
	private ArrayList<MOfferWallItem> featureItems;

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	public OfferWallFragment() {
		activity = getActivity();
	}

	@SuppressLint("ValidFragment")
	public OfferWallFragment(Activity activity){
		this.activity = activity;
	}
	/**
	 * Uses the no-argument constructor and passes both strings as arguments, which onCreate copies
	 * into mParam1 and mParam2.
	 */
	public static OfferWallFragment newInstance(String param1, String param2) {
		OfferWallFragment fragment = new OfferWallFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		// The no-argument constructor (newInstance, or a re-creation by the system) runs before
		// the fragment is attached, so the activity field is filled here.
		if (activity == null) {
			activity = getActivity();
		}

	}

	/**
	 * Views of the featured area's download controls, bound in onCreateView; layoutButton and
	 * featuredInfo are also used by updateDownloadLayoutHeight.
	 */
	RelativeLayout layoutButton;
	TextView txtDownload;
	TextView txtCoin;
	LinearLayout layoutGameName;
	RelativeLayout featuredInfo;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.dialog_offerwall_, container, false);
		layoutFeatured =  view.findViewById(R.id.layout_featured);
		viewPager = (AutoScrollViewPager)view.findViewById( R.id.view_pager);
		gridView = (ExpandableHeightGridView) view.findViewById(R.id.spotsView);
		scrollView = (ScrollView)view.findViewById(R.id.sc_spots);
		btnDownloadCoin = (Button)view.findViewById(R.id.btn_coin);
		layoutIndicators = (MobIndicator)view.findViewById(R.id.layout_offerwall_indicators);
		featuredInfo = (RelativeLayout) view.findViewById(R.id.layout_featured_info);
		layoutButton = (RelativeLayout) view.findViewById(R.id.layout_button);
		layoutDownload = (RelativeLayout) view.findViewById(R.id.layout_game_download);
		btnDownload = (Button)view.findViewById(R.id.btn_download_now);
		txtCoin = (TextView)view.findViewById(R.id.txt_mobcoin);
		layoutGameName = (LinearLayout) view.findViewById(R.id.layout_game_name);
		tvFree = (TextView) view.findViewById(R.id.tv_free);
		tvNumber = (TextView) view.findViewById(R.id.tv_number);
		tvName = (TextView) view.findViewById(R.id.tv_name_game);
		txtDownload = (TextView)view.findViewById(R.id.txt_download);
		// loadAd starts the request. show draws only once the status is LOADED, so on a first
		// creation it normally does nothing, and the banner callback draws the wall later.
		loadAd();
		show();
		return view;
	}

	/**
	 * Forwards the uri to mListener; after onDetach clears it, the call does nothing.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * These checks only compare adStatus; PARTIAL_LOADED means at least one banner has arrived,
	 * but not all.
	 */
	public boolean isLoading() {
		return adStatus == Status.LOADING;
	}


	public boolean isPartialLoaded(){
		return adStatus == Status.PARTIAL_LOADED;
	}
	public boolean isLoaded() {
		return adStatus == Status.LOADED;
	}

	/**
	 * Load states in order of progress; ERROR can follow LOADING or PARTIAL_LOADED, and also
	 * LOADED when show finds no network.
	 */
	public enum Status {
		INIT, LOADING, PARTIAL_LOADED, LOADED, ERROR
	}
	protected boolean isInInitState() {
		return adStatus == Status.INIT;
	}

	/**
	 * Starts the offer wall request. With no network it sets ERROR and reports ERROR_CONNECTION at
	 * once. With a network it sends a request only from INIT, so repeated calls while loading or
	 * after a result do nothing.
	 */
	public void loadAd(){
		try {
			Log.i(TAG, "loadAd");
			if(Utils.isNetworkAvailable(activity)){
				if(isInInitState()){
					try {
						// The status changes before the request goes out, so a second loadAd call
						// cannot start another one.
						adStatus = Status.LOADING;
						showProgress();	
						// The server base comes from the caldaza.server system property, with a
						// built-in default; the reply arrives asynchronously in mResultListener.
						NetUtils.getAsyc(activity, System.getProperty("caldaza.server", "https://offerwall.example") + "/api/YOUR_APP_KEY", mResultListener, true);
					} catch (Exception e) {
						e.printStackTrace();
						if(adListener!=null){
							adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
						}
					}
				}
			}else{
				adStatus = Status.ERROR;
				if(adListener!=null){
					adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
				}
				dismissProgress();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no dialog has been created yet.
	 */
	private void dismissProgress() {
		if(progress!=null){
			progress.dismiss();
		}
	}
	/**
	 * Creates a new non-cancelable spinner on each call; a failure to show it is only logged, and
	 * loading goes on without a dialog.
	 */
	private void showProgress() {
		try {
			progress = new ProgressDialog(activity);
			progress.setMessage("Loading ...");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback invoked when the offer wall data has been loaded from the server;
	 * downloads the featured banners and shows the offer wall once all are ready.
	 */
	private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {
		private String jsonString;

		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
			try {
				// Any exception from reading the body, parsing it or starting the banner loop is
				// caught below and reported as ERROR_CORRUPTED.
				jsonString = response.body().string();
				LogUtils.log( activity, TAG, "onPostExecute:" + jsonString);
				model = new MOfferWall(jsonString);
				featureItems = model.getFeaturedItems();
				// A server status of 0 means failure. The server's own message is used when
				// present, otherwise a generic one. The status is set before the listener runs, so
				// a listener that checks isLoaded sees ERROR.
				if (model.getStatus() == 0) {
					adStatus = Status.ERROR;
					// Server error
					if (adListener != null) {
						String error = "Error!!!";
						if (model.hasError()) {
							error = model.getError();
						}
						adListener.onAdLoadedError(ERROR_SERVER, error);
					}
					dismissProgress();
					return;
				} else if (model.getFeaturedItems().size() == 0){
					adStatus = Status.LOADED;
					if (adListener != null) {
						adListener.onAdLoaded();
					}
					dismissProgress();
					show();
				} 
				// Banners download in parallel and each success increments this counter. The
				// status becomes LOADED, and the wall is shown, only when the counter equals the
				// featured count. With three banners, the first two completions give
				// PARTIAL_LOADED and the third gives LOADED. A banner that fails to download sets
				// ERROR and is reported.
				countLoadedBanner = 0;
				for(int i=0; i<model.getFeaturedItems().size(); i++){
					final MOfferWallItem item = model.getFeaturedItems().get(i);
					String bannerUrl = item.getBannerUrl();
					// Each banner is fetched as raw bytes so the pager can decide later whether it
					// is a GIF; the request uses the application context.
					Glide.with(activity.getApplicationContext())
					.as(byte[].class)
					.load(bannerUrl)
					.into(new SimpleTarget<byte[]>(){

						@Override
						public void onResourceReady(byte[] resource,
								Transition<? super byte[]> transition) {
							// The bytes are stored on the item, where the pager adapter reads them
							// when it builds the page.
							item.setBannerData(resource);
							countLoadedBanner++;
							if ( countLoadedBanner == model
									.getFeaturedItems().size()) {
								adStatus = Status.LOADED;
								if (adListener != null) {
									adListener.onAdLoaded();
								}
								dismissProgress();

								show();
							} else if(countLoadedBanner >=1 ){
								adStatus = Status.PARTIAL_LOADED;
							}
						}

						@Override
						public void onLoadFailed(Drawable errorDrawable) {
							// After one failed banner the counter can never reach the featured
							// count, so this reply never leads to show.
							adStatus = Status.ERROR;
							if (adListener != null) {
								adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
							}
							dismissProgress();
						}
					});
				}

			} catch (Exception e) {

				e.printStackTrace();

				adStatus = Status.ERROR;
				if (adListener != null) {
					adListener.onAdLoadedError(
							ERROR_CORRUPTED,
							"Malform JSON data");
				}
				if(progress.isShowing()){
					progress.dismiss();
				}
			}

		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t) {
			try {
				Log.d(TAG, "request faild");
				adStatus = Status.ERROR;
				if (adListener != null) {
					adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
				}
				if(progress.isShowing()){
					progress.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Draws the wall only when the status is LOADED; with no network it turns any status into
	 * ERROR instead. In other states the call does nothing, which is why both onCreateView and the
	 * last banner callback can call it.
	 */
	public void show() {
		try {
			if (!Utils.isNetworkAvailable(activity)) {
				adStatus = Status.ERROR;
				if (adListener != null) {
					adListener.onAdLoadedError(ERROR_CONNECTION, "please check your network!");
				}
				dismissProgress();
				return;
			} else {
				if(isLoaded()){
					doShow();
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the views from model: the indicator count and pager when there are featured items,
	 * then the grid of all offers, whose selections launch the chosen app. It needs the views
	 * bound by onCreateView and model set; any exception is only logged.
	 */
	public void doShow(){
		try {
			LogUtils.log(activity, "doShow");
			layoutIndicators.setNumberOfItem(featureItems.size());
			if(model.hasFeaturedItems()){
				initViewMultiFeatured(layoutIndicators);
			}else{
				layoutFeatured.setVisibility(View.GONE);
			}
			// The grid sits inside scrollView; it is expanded and made non-focusable, and the
			// scroll view is then moved back to the top.
			gridView.setExpanded(true);
			gridView.setFocusable(false);
			OfferWallAdapter adapter = new OfferWallAdapter( activity, model.getItems());
			gridView.setAdapter(adapter);
			adapter.setListener(mOnSelectItemListener);
			scrollView.smoothScrollTo(0, 0);
			updateDownloadLayoutHeight();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives layoutButton the height featuredInfo has after layout, because the measured height is
	 * only known after a layout pass. The listener removes itself after its first run, so each
	 * call resizes the layout once.
	 */
	private void updateDownloadLayoutHeight() {
		try {
			if(layoutButton==null)return;
			featuredInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi") @Override
				public void onGlobalLayout() {
					int height = featuredInfo.getMeasuredHeight();
					RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
					// horizontal middle
					if(DeviceUtils.getScreenOrientation(activity)== Configuration.ORIENTATION_LANDSCAPE){
						lParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}

					lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					LogUtils.log(activity, "height: "+ height);
					// set layout params and re-layout
					layoutButton.setLayoutParams(lParam);
					layoutButton.requestLayout();

					// Below Jelly Bean only the older removal method exists, so the API level
					// chooses between the two.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						featuredInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						featuredInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the name, the download count and the download controls for the selected page. In
	 * portrait it shows either the plain download button (coin 0 or less) or the coin button
	 * labelled like "+5". In landscape it sets the coin text and makes layoutDownload the
	 * clickable area. Only i equal to position acts, so an out-of-range position changes nothing.
	 */
	private void updateFeatureTitle(int position){
		try {
			int size = featureItems.size();
			// The listener captures this position, so a click launches the item that was on screen
			// when the page was selected.
			View.OnClickListener listener = onClick(position, featureItems);
			for (int i=0; i<size; i++){
				if(i==position){
					MOfferWallItem itemInfo = featureItems.get(i);
					tvName.setText(itemInfo.getName());
					tvNumber.setText(itemInfo.getCountDownloaded());
					int coin = itemInfo.getCoin();
					int orientation = DeviceUtils.getScreenOrientation(activity);
					if(orientation==Configuration.ORIENTATION_PORTRAIT){
						if(coin <= 0){
							btnDownloadCoin.setVisibility(View.INVISIBLE);
							btnDownload.setVisibility(View.VISIBLE);
						}else{
							btnDownload.setVisibility(View.INVISIBLE);
							btnDownloadCoin.setVisibility(View.VISIBLE);
							btnDownloadCoin.setText("+"+ coin);
							btnDownloadCoin.setOnClickListener(listener);
						}
						
					}else{
						txtCoin.setText("+"+ coin);
						txtCoin.setVisibility(coin <= 0 ? View.INVISIBLE : View.VISIBLE);
					}
					if(orientation==Configuration.ORIENTATION_PORTRAIT){
						btnDownload.setOnClickListener(listener);
					}else{
						layoutDownload.setOnClickListener(listener);
					}
				}   
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void updateIndicators(int position) {
		layoutIndicators.updatePosition(position);
	}

	/**
	 * Sets up the featured pager. Touches on the text, info and indicator views are forwarded to
	 * the pager, so swipes there also move the banners. Auto-scroll starts when the model gives a
	 * positive slide time. The first item's controls and title are set here because onPageSelected
	 * fires only on later page changes.
	 */
	@SuppressLint("ClickableViewAccessibility") private void initViewMultiFeatured(MobIndicator indicators) {
		try {
			
			View.OnTouchListener listener = new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						viewPager.dispatchTouchEvent(event);
					} catch (Exception e) {
					}
			        // Returning false leaves the event to the touched view as well, after the
			        // pager has seen it.
			        return false;
				}
			};
			tvName.setOnTouchListener(listener);
			tvNumber.setOnTouchListener(listener);
			tvFree.setOnTouchListener(listener);
			indicators.setOnTouchListener(listener);
			featuredInfo.setOnTouchListener(listener);
			if(layoutGameName!=null){
				layoutGameName.setVisibility(View.GONE);
			}
			viewPager.setAdapter(new OfferWallFeatureAdapter(featureItems, true));
			viewPager.setStopScrollWhenTouch(true);
			// A slide time of 0 or less leaves the pager static.
			if(model.getAutoSlideTime() > 0)  {
				viewPager.setInterval(model.getAutoSlideTime());
				viewPager.startAutoScroll();
			}
			indicators.setVisibility(View.VISIBLE);
			indicators.initialize();
			for(int i=0; i<featureItems.size();i++){
				// Only the first page's controls are set here; onPageSelected sets them for the others.
				if(i != 0) continue;
				MOfferWallItem itemInfo = featureItems.get(i);
				View.OnClickListener clickListener = onClick(i, featureItems);
				int orientation = DeviceUtils.getScreenOrientation(activity);
				int coin = itemInfo.getCoin();
				if(coin <= 0){
					if(orientation == Configuration.ORIENTATION_PORTRAIT){
						btnDownload.setVisibility(View.VISIBLE);
						btnDownload.setOnClickListener(clickListener);
						btnDownloadCoin.setVisibility(View.INVISIBLE);
					}else{
						layoutDownload.setVisibility(View.VISIBLE);
						layoutDownload.setOnClickListener(clickListener);
						txtCoin.setVisibility(View.INVISIBLE);
					}
				}else{
					if(orientation == Configuration.ORIENTATION_PORTRAIT){
						btnDownload.setVisibility(View.INVISIBLE);
						btnDownloadCoin.setText("+"+coin);
						btnDownloadCoin.setVisibility(View.VISIBLE);
						btnDownloadCoin.setOnClickListener(clickListener);
					}else{
						txtCoin.setText("+"+coin);
						txtCoin.setVisibility(View.VISIBLE);
						layoutDownload.setVisibility(View.VISIBLE);
						layoutDownload.setOnClickListener(clickListener);
						// Extra right padding on the download text is added only in this landscape
						// case with a coin.
						updateDownloadButtonPadding();
					}
				
				}

			}
			// The title fields start with the first item, to match the pager's first page.
			tvName.setText(featureItems.get(0).getName());
			tvNumber.setText(featureItems.get(0).getCountDownloaded());
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					updateIndicators(position);
					updateFeatureTitle(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds 20 dp of right padding to the download text in landscape; in portrait it returns
	 * without changes.
	 */
	private void updateDownloadButtonPadding() {
		try {
			int orientation = DeviceUtils.getScreenOrientation(activity);
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				return;
			}
			int padding = Utils.dpToPx(activity, 20);
			txtDownload.setPadding(0, 0, padding, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Pager adapter that builds one page per featured item from the downloaded banner bytes and
	 * launches the item's app on a tap. Each page view is also its key object, which
	 * isViewFromObject compares by identity.
	 */
	class OfferWallFeatureAdapter extends PagerAdapter{
		private String TAG = "OfferWallFeatureAdapter";
		private boolean isEncrypted;
		private ArrayList<MOfferWallItem> items;
		private int position;
		/**
		 * Set once the first still banner has sized the pager, so later pages leave its size
		 * alone.
		 */
		private boolean changeSized = false;

		public OfferWallFeatureAdapter(ArrayList<MOfferWallItem> items,
				boolean isEncrypted) {
			this.items = items;
			this.isEncrypted = isEncrypted;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@SuppressLint("InflateParams") @Override
		public Object instantiateItem(ViewGroup container, final  int position) {
			this.position = position;
			View view = LayoutInflater.from(activity).inflate( R.layout.item_image_feature, null);
			try {
				MobImageView imageView = (MobImageView)view.findViewById(R.id.image_display);
				byte[] data = items.get(position).getBannerData();
				// Returns the scaled size for a still image, and {0,0} for a GIF or on error.
				float[] size = loadBytesToGifImageView(activity, data, imageView);
				// The pager is sized once, from the first still banner built (a GIF gives no size).
				// Its width is the real screen width and its height keeps the banner's aspect ratio.
				// For example, a 640x320 banner on a 1080-pixel-wide screen gives a height of
				// 1080 * (320 / 640) = 540.
				if(!changeSized && size[0] > 0){
					ViewGroup.LayoutParams params = viewPager.getLayoutParams();
					params.width= DeviceUtils.getRealScreenWidthInPixels(activity);
					params.height = (int) (((float)params.width) * (size[1]/size[0]));
					viewPager.setLayoutParams(params);
					changeSized = true;
				}
				// call click 
				imageView.setViewListener(new MobImageView.ImageViewListener() {

					@Override
					public void onScroll() {
						
					}

					@Override
					public void onHoldRelease() {
						
					}

					@Override
					public void onHold() {
						
					}

					@Override
					public void onClick(View v) {
						// Uses the position this page was built for, not the adapter's position
						// field, which changes as other pages are built.
						postBackHandler(position);
					}

					@Override
					public void onLongPress(View v) {
						
					}
				});

				// The page is added to the container only if the setup above did not throw; the
				// view is returned either way.
				container.addView(view);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
		
		private void postBackHandler(int position) {
			try {
				Utils.launchApplication(activity, items.get(position).getPackageName(), items.get(position).getOpenUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				container.removeView((View) object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			try {
				return items.size();
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		
		/**
		 * Set bytes to image view. Non-gif images are scaled to a proper size,
		 * which is returned; otherwise {0, 0} is returned.
		 * 
		 * @param context
		 * @param data
		 * @param imageView
		 */
		private float[] loadBytesToGifImageView(Context context, byte[] data, GifImageView imageView){
			// Any decode or scaling failure also gives {0,0}, so the caller never sizes the pager
			// from a bad banner.
			try {
				if(!GifUtils.isGif(data)){ // non gif, resize using bitmap
					Bitmap bitmap = Utils.getBitmapfromBytes(data);
					float[] size = Utils.getProperSizeForIntertitialImage(context, bitmap);
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)size[0], (int)size[1], true);
					imageView.setImageBitmap(bitmap);
					return size;
				}else{ // gif, animated by the view
					imageView.setBytes(data);
					imageView.startAnimation();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new float[]{0,0};
			}
			return new float[]{0,0};
		}
		
		/**
		 * Sends the url through NetUtils.postAsyc with an "installed" flag of "1" or "0". The flag
		 * is added only when a package name is given; an empty or null name sends no parameters.
		 * Errors are only logged.
		 */
		protected void postBack( Activity context, String url, String packageName, boolean asyncPost) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				if( ! TextUtils.isEmpty(packageName)) {
					String isInstalled = "0";
					if(Utils.isPackageInstalled(context, packageName)){
						isInstalled = "1";
					}
					params.put("installed", isInstalled);
				}
				NetUtils.postAsyc(context, url, params, null, asyncPost);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds a click listener bound to one featured index; the click goes through
	 * mOnSelectItemListener, the same path as grid selections.
	 */
	private View.OnClickListener onClick(final int index, final ArrayList<MOfferWallItem> featureItems) {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					mOnSelectItemListener.onItemSelected(index, featureItems.get(index));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * Shared selection handler for grid items and featured buttons; it passes the item's package
	 * name and open URL to Utils.launchApplication.
	 */
	private OfferWallAdapter.Listener mOnSelectItemListener = new OfferWallAdapter.Listener() {

		@Override
		public void onItemSelected(int position, MOfferWallItem information) {
			try {
				Utils.launchApplication(activity, information.getPackageName(), information.getOpenUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	

	};
	
	/**
	 * Returns true for every long click, consuming it without any action.
	 */
	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};
	
	/**
	 * Unlike the adapter's method, this always sends the installed flag, even without a package
	 * name, and uses NetUtils.putAsyc instead of postAsyc.
	 */
	public void postBack(Activity context,String url,String packageName, boolean asyncPost) {
		try {
			String isInstalled = "0";
			if(Utils.isPackageInstalled(context, packageName)){
				isInstalled = "1";
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("installed", isInstalled);
			NetUtils.putAsyc(context, url, params, null, asyncPost);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Follows Fragment.isVisible: true only while the fragment is added, not hidden and has a view
	 * attached to a window.
	 */
	public boolean isShowing(){
		return OfferWallFragment.this.isVisible();
	}
	public void close() {
		// Removes this fragment in a new transaction; commit schedules the removal rather than
		// running it at once.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

}
