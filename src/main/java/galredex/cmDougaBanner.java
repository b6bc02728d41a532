/*
 * Shows a tappable ad banner that fetches its settings and image in the background, then draws the
 * image scaled to fit, or a pulsing "Image Loading" screen while waiting. configure stores the
 * activity, ad id and target class and starts AdFetchTask. That task fills the view's ad fields
 * and bitmapCache, and sets loaded or loadFailed. A 100 ms timer keeps invalidating the view so
 * onDraw can pick up the image as soon as it is cached. Taps, surface creation and surface changes
 * retry after a failure; once loaded, a tap opens the video activity or the link, depending on
 * adType.
 */
package galredex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class cmDougaBanner  
	  		extends SurfaceView 
	  		implements SurfaceHolder.Callback
					 , View.OnClickListener
{
	/**
	 * 
	 * Constructor with Context
	 * 
	 * @param context
	 */
	public cmDougaBanner(Context context)
	{
		super(context);	
		initView();
	}

	/**
	 * 
	 * bitmapCache
	 * 
	 * @param url
	 * @param bm
	 */
	private synchronized void cacheBitmap(String url, Bitmap bm)
	{
		// Reached from the background task, while getCachedBitmap runs on the UI thread during
		// onDraw, so both methods lock on this view.
		bitmapCache.put(url, bm);
	}

	/**
	 * 
	 * getCachedBitmap
	 * 
	 * @param url
	 * @return
	 */
	private synchronized Bitmap getCachedBitmap(String url)
	{
		if(bitmapCache.containsKey(url))
			return bitmapCache.get(url);
		else
			return null;
	}
	
	/** load failed flag */
	private boolean loadFailed = false;
	/** loaded flag */
	private boolean loaded = false;
	/** Activity */
	private Activity activity = null;
	/** Ad ID */
	private String adId = null;
	/** target class */
	private Class targetClass = null;
	/** Ad url */
	private String adUrl = "";
	/** ad slot */
	private String adSlot;
	/** ad type */
	private String adType = null;
	/** Banner image url */
	private String imageUrl = null;
	/** movie url */
	private  String movieUrl = null;
	/** link url */
	private  String linkUrl = null;
	/** close flag */
	private boolean closable;
	
	/** URL command of PV counter */
	private String pvUrl;
	/** PV counter extention parameter */
	private String prgCode;
	/** PV counter extention parameter */
	private String sitCode;
	/** dialog title */
	private String dialogTitle;
	
	/** timer */
	private Timer timer = null;
	/** handler */
	private Handler handler = new Handler();
	/** bitmapCache */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	/** loadingFrame */
	private int loadingFrame = 0; 
	/** frame num per 1 sec */
	private final static int CARTON_FRAME_RATE = 10;	
	
	/**
	 * 
	 * initView
	 * 
	 */
	private void initView()
	{
		// SurfaceView skips onDraw by default; without this line neither the banner nor the
		// loading animation would ever be drawn.
		setWillNotDraw(false);		
		setFocusable(true);
		requestFocus();
		setOnClickListener(this);
		getHolder().addCallback(this);
		
		// A daemon timer fires every 1000/10 = 100 ms. Handler was created on the constructing
		// thread, so invalidate is posted back there rather than called from the timer thread.
		timer = new Timer(true);
		// redraw periodically for the loading animation
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						invalidate();
					}
				});
			}
		}, 0, 1000/CARTON_FRAME_RATE);
	}

	/**
	 * 
	 * Ad Fetch
	 * 
	 */
	private void fetchAd()
	{
		// Returns quietly until configure has supplied both a target class and an ad id, so no
		// task starts without them.
		if ( targetClass == null ){
			return;
		}
		if ( adId == null ){
			return;
		}
		AdFetchTask task = new AdFetchTask(this);
		task.execute();
	}

	/**
	 * 
	 * retry to get ad
	 * 
	 */
	private void retryLoad()
	{
		// The flag is cleared before fetching, so repeated taps or surface callbacks start only
		// one new task per recorded failure.
		if(loadFailed){
			loadFailed = false;
			fetchAd();
		}
	}
	
	/**
	 * 
	 * configure
	 * 
	 * @param act activity
	 * @param ad_id 
	 * @param cls 
	 */
	public void configure(Activity act,String ad_id, Class cls)
	{
		this.activity = act;
		this.targetClass = cls;
		this.adId = ad_id;
		
		// The fetch starts at once, even if the view is not yet attached or its surface not yet
		// created.
		this.fetchAd();
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// After a failure, a tap only retries; the ad opens on a later tap once loading has
		// succeeded.
		if(this.loadFailed){
			// retry load ad
			this.retryLoad();
			return;
		}

		if ( ! this.loaded ){
			// if Ad not loaded
			return;
		}
		// Only "AM01" and "AS01" act; any other adType makes a loaded banner ignore taps.
		if ("AM01".equalsIgnoreCase(adType)){
			// video player in sdk
			Intent intent = new Intent(this.activity,this.targetClass);
			// ad id
			intent.putExtra("id", this.adId);
			// type
			intent.putExtra("type", 8);
			// video media url
			intent.putExtra("src", this.movieUrl);
			
			this.activity.startActivity(intent);
		}
		if ("AS01".equalsIgnoreCase(adType)){
			// open link url
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
			this.getContext().startActivity(intent);
		}
		
	}

	/**
	 * draw
	 * progress img
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		
		// Ad img drawing
		Bitmap bm = null;
		// The image is drawn only after the task has cached it under the current imageUrl. Until
		// then the loading screen shows, unless loading has failed.
		if((bm = this.getCachedBitmap(this.imageUrl)) != null){
			// fit to view, keeping aspect ratio
			Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
			// Fits to width first. A 600x300 bitmap in a 300x300 clip gives 300x150, which is then
			// offset by (0, 75) to centre it.
			Rect dst = new Rect(0, 0, 
					canvas.getClipBounds().width(),
					canvas.getClipBounds().width() * bm.getHeight() / bm.getWidth());
			// If the width-fitted height is too tall, it fits to height instead. A 200x200 bitmap
			// in a 400x100 clip becomes 100x100, offset by (150, 0).
			if(canvas.getClipBounds().height() < dst.bottom){
				dst.set(0, 0, 
						canvas.getClipBounds().height() * bm.getWidth() / bm.getHeight(),
						canvas.getClipBounds().height());
			}
			// to center
			dst.offset((canvas.getClipBounds().width() - dst.width()) / 2, (canvas.getClipBounds().height() - dst.height()) / 2);
	        canvas.drawBitmap(bm, src, dst, paint);
		}
		else if(!this.loadFailed){
			// The loading screen uses the same fit-and-centre steps with a fixed 300:225 shape.
			// The rectangle is never drawn, because drawColor fills the whole canvas.
			Rect dst = new Rect(0, 0, 
					canvas.getClipBounds().width(),
					canvas.getClipBounds().width() * 225 / 300);
			if(canvas.getClipBounds().height() < dst.bottom){
				dst.set(0, 0, 
						canvas.getClipBounds().height() * 300 / 225,
						canvas.getClipBounds().height());
			}
			dst.offset((canvas.getClipBounds().width() - dst.width()) / 2, (canvas.getClipBounds().height() - dst.height()) / 2);

			paint.setStyle(Paint.Style.FILL);
			// Alpha rises and falls as loadingFrame runs from 0 to 19. Frame 0 gives 100, frame 10
			// gives 170, and frame 15 gives 100 + 5*7 = 135.
			paint.setARGB(100 + ((this.loadingFrame > CARTON_FRAME_RATE * 1 ? CARTON_FRAME_RATE * 2 - this.loadingFrame : this.loadingFrame)) * 7, 0, 0, 0);
			canvas.drawColor(paint.getColor());
			
			paint.setAntiAlias(true);
			paint.setTextSize(12.0f);
			paint.setARGB(255, 255, 255, 255);
			String loadingText = "Image Loading";
			// Appends loadingFrame % 5 dots, so the text cycles through zero to four dots.
			for(int i = 0; i < this.loadingFrame % 5; i++){
				loadingText += ".";
			}
			// Each draw advances the frame, so the animation speed follows both the 100 ms timer
			// and any other redraws.
			this.loadingFrame++;
			if (this.loadingFrame == CARTON_FRAME_RATE * 2) this.loadingFrame = 0;
			// X is centred on the text without its dots, so the words stay still while the dots
			// grow. Y places the text block around the vertical middle.
			canvas.drawText(loadingText, 
					(canvas.getClipBounds().width() - paint.measureText("Image Loading")) / 2,  
					(canvas.getClipBounds().height() + paint.getFontMetrics().ascent - paint.getFontMetrics().descent) / 2 + paint.getTextSize(),
							      paint);
		}
	}

	/*
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// A surface change or creation doubles as a retry point, and does nothing unless the last
		// load failed.
		this.retryLoad();
	}

	/*
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		this.retryLoad();
	}

	/*
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){/*dummy*/}

	/*
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		// Cancelling stops the periodic invalidation. The timer is created only in the
		// constructor, so it does not restart if the view is attached again.
		super.onDetachedFromWindow();
		// stop the loading animation's redraw timer
		timer.cancel();
	}

	/**
	 * 
	 * Ad Fetch
	 * 
	 */
	private class AdFetchTask extends AsyncTask<String, Void, Integer>
	{
		private cmDougaBanner owner = null;
		public AdFetchTask(cmDougaBanner owner)
		{
			this.owner = owner;
		}
		
		/*
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		// Ad fetch on a Thread
		@Override
		protected Integer doInBackground(String... params)
		{
			// The ad settings are fetched only once. A retry after they have loaded goes straight
			// to the image download.
			if (!this.owner.loaded) {
				this.owner.adUrl = "http://banners.example/ad.php?ad_f=" + 
					this.owner.adId + "&f=1&pv=1";
				BufferedReader br = null;
				try { 
					URLConnection urlCon = new URL(this.owner.adUrl).openConnection(); 
					urlCon.setRequestProperty("USER-AGENT", "Android/cmDougaSDK/1.0/" + Build.MODEL); 
					urlCon.connect(); 
					br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					String s;
					String[] ad; 
					while ((s = br.readLine()) != null) { 
						// Spaces and tabs are stripped, and the line is split at the first "="
						// only. For example, "type = AM01" becomes key "type" and value "AM01".
						ad = s.replaceAll(" ", "").replaceAll("\t", "").replaceAll("\n", "").split("=", 2); 
						if (ad[0].equals("ad_s")) {
							this.owner.adSlot = ad[1]; 
						} else if (ad[0].equals("type")) {
							this.owner.adType = ad[1]; 
						} else if (ad[0].equals("image_url")) {
							this.owner.imageUrl = ad[1]; 
						} else if (ad[0].equals("movie_url")) {
							this.owner.movieUrl = ad[1]; 
						} else if (ad[0].equals("link_url")) {
							this.owner.linkUrl = ad[1]; 
						} else if (ad[0].equals("close")) {
							// Any value other than exactly "false" makes the banner closable.
							this.owner.closable = !ad[1].equals("false"); 
						} else if (ad[0].equals("pv_url")) {
							this.owner.pvUrl = ad[1]; 
						} else if (ad[0].equals("prg_code")) {
							this.owner.prgCode = ad[1]; 
						} else if (ad[0].equals("sit_code")) {
							this.owner.sitCode = ad[1]; 
						} else if (ad[0].equals("dialog_title")) {
							// Spaces were stripped above, so a title carries them as the
							// two-character escape "\s". This turns each escape into a space, and
							// the next line turns any remaining whitespace into a plain space.
							ad[1] = ad[1].replaceAll("\\\\s","\\ ");
							this.owner.dialogTitle = ad[1].replaceAll("\\s", " "); 
						}
					}
					br.close(); 
					this.owner.loaded = true;

				} catch (Exception e) { 
					try { if (br != null) br.close(); } catch (Exception ignored) { }
					// A network, read or parse exception leaves loaded false, so the next retry
					// repeats the whole settings request.
					this.owner.loadFailed = true;
					return 0;
				}
			}
			// load banner image if not cached yet
			if (this.owner.getCachedBitmap(this.owner.imageUrl) == null) {
				try {
					Bitmap bm =  BitmapFactory.decodeStream(
							new URL(this.owner.imageUrl).openStream());
					// A successful decode returns here and skips the failure flag below.
					this.owner.cacheBitmap(this.owner.imageUrl, bm);
					return 0;
				} catch (Exception e) {
				}
			}
			// Reached when the image was already cached or its download threw. Either way
			// loadFailed is set, so the next tap or surface callback runs fetchAd again.
			this.owner.loadFailed = true;
			return 0;
		}
		
		/*
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
		}

	}
	
}
