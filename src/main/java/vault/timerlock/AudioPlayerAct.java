/*
 * Plays audio files in a full-screen player: either one file passed by path when opened from the
 * browser, or entries of the shared static playlist chosen by index. playTrack resets the single
 * MediaPlayer, starts the file and schedules a 100 ms loop that updates the seek bar and time
 * labels. Track completion, the shuffle and repeat menu toggles and the animated buttons decide
 * which index plays next. The button animation listeners read and change this activity's private
 * state through its static accessors. Optional face-down detection sends the user home, and an ad
 * area shows either a banner or a native ad depending on remote config.
 */
package vault.timerlock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.precacheAds.AdManager;
import com.precacheAds.DeferredAction;
import com.precacheAds.NativeAdViews;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class AudioPlayerAct extends AppCompatActivity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener
{

	private ImageButton playButton;
    private final int skipForwardMs = 10000;
    private final int skipBackMs = 10000;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    /**
     * Index into playlist of the playing track; ignored when fromBrowser is set, because playTrack
     * then reads the intent path instead.
     */
    private int currentIndex = 0;
    private boolean shuffle = false;
    /**
     * When set, completion replays the same index; onCompletion checks it before shuffle.
     */
    private boolean repeatOne = false;
    private MediaPlayer mediaPlayer;
    private FileUtils timeUtils;
 
    /**
     * Set on the first face-down reading, so the home screen is launched only once per activity
     * instance.
     */
    boolean sentHome;
    /**
     * Guards showBanner, because the layout listener that calls it is never removed and runs on
     * every layout pass.
     */
    private boolean adShown;

	private final Handler handler = new Handler();
	ImageView coverImage;
	SensorManager sensorManager;
	Sensor sensor;

	Random random;
	/**
	 * Paths of the playable tracks, filled before this activity starts; the next, previous and
	 * completion arithmetic wraps within its size.
	 */
	public static ArrayList<String> playlist;
	/**
	 * True when started with a single "filePath" extra; next and previous are then hidden and
	 * completion does nothing.
	 */
	boolean fromBrowser;
	SharedPreferences prefs;

	@Override
	public void finish()
	{
		super.finish();
		AdManager.showInterstitialWithInterval(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 100 is handled; its "songIndex" extra becomes the current index
		// and playback restarts there.
		if (resultCode== 100)
		{
			Bundle extras = data.getExtras();
			int songIndex = extras.getInt("songIndex");
			currentIndex = songIndex;
			playTrack(songIndex);
		}
	}


	@Override
    public void onCompletion(MediaPlayer player)
	{
		//PRECONDITION: The current track finished playing.
		//POSTCONDITION: If it must, it will play the next track.
		if (fromBrowser)
		{
			return;
		}
		
		// The order sets priority: repeat wins over shuffle, and shuffle wins over sequential
		// advance. Example with five tracks: index 2 moves to 3, and index 4 wraps to 0.
		if (repeatOne)
		{
			playTrack(currentIndex);
		}
		else if (shuffle)
		{
			// Any index may be drawn, including the one that just ended.
			int index = new Random().nextInt(playlist.size());
			currentIndex = index;
			playTrack(index);
		}
		else if (currentIndex < (playlist.size() - 1))
		{
			playTrack((currentIndex + 1));
			currentIndex += 1;
		}
		else
		{
			playTrack(0);
			currentIndex = 0;
		}

        }

	private void animateNext(View button)
	{
		// Each control plays the same press animation and acts only when it ends, through the
		// listener attached here; the five helpers differ only in that listener.
		Animation press = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.viewerButtonPress);
		press.setAnimationListener(new NextListener(this));
		button.startAnimation(press);
	}

	private void animatePrevious(View button) {
		Animation press = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.viewerButtonPress);
		press.setAnimationListener(new PreviousListener(this));
		button.startAnimation(press);
	}

	private void animatePlayPause(View button) {
		Animation press = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.viewerButtonPress);
		press.setAnimationListener(new PlayPauseListener(this));
		button.startAnimation(press);
	}

	private void animateForward(View button) {
		Animation press = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.viewerButtonPress);
		press.setAnimationListener(new ForwardListener(this));
		button.startAnimation(press);
	}

	private void animateRewind(View button) {
		Animation press = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.viewerButtonPress);
		press.setAnimationListener(new RewindListener(this));
		button.startAnimation(press);
	}

	private void showBanner(boolean isCollapsible, FrameLayout container)
	{
		if (adShown)
		{
			return;
		}
		adShown = true;
		AdManager.loadBanner(this, isCollapsible, container);
	}

	private static void markAdShown()
	{
		MyApplication.adShown = true;
	}

	private void showNativeAd(FrameLayout container,
							   NativeAd nativeAd, DeferredAction action)
	{
		View adView = NativeAdViews.inflateNativeAdWithMedia(
				this, nativeAd);
		AdManager.attachView(container, adView);
		// The native ad view is attached immediately; the deferred action receives a callback that
		// sets the app-wide MyApplication.adShown flag when AdManager runs it.
		action.setAction(() -> markAdShown());
	}

	/**
	 * These static accessors let the animation listener classes read and write the activity's
	 * private player state.
	 */
	static ImageButton getPlayButton(AudioPlayerAct activity)
	{
		return activity.playButton;
	}

	static int getCurrentIndex(AudioPlayerAct activity)
	{
		return activity.currentIndex;
	}

	static boolean isShuffle(AudioPlayerAct activity)
	{
		return activity.shuffle;
	}

	static MediaPlayer getMediaPlayer(AudioPlayerAct activity)
	{
		return activity.mediaPlayer;
	}

	static void setCurrentIndex(AudioPlayerAct activity, int value)
	{
		activity.currentIndex = value;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(ResourceIdsSetTwo.activityAudioPlayer);
		// Read first because it decides below whether next and previous get listeners or are
		// hidden.
		fromBrowser = getIntent().getBooleanExtra("fromBrowser", false);
		Toolbar toolbar = (Toolbar) this.findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		coverImage = (ImageView) findViewById(ViewIds.audioCover);
        if (getSupportActionBar() != null)
		{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		playButton = (ImageButton) findViewById(ViewIds.audioPlayPause);
		ImageButton forwardButton = (ImageButton) findViewById(ViewIds.audioForward);
		ImageButton rewindButton = (ImageButton) findViewById(ViewIds.audioRewind);
		ImageButton nextButton = (ImageButton) findViewById(ViewIds.audioNext);
		ImageButton previousButton = (ImageButton) findViewById(ViewIds.audioPrevious);
		if (fromBrowser)
		{
			nextButton.setVisibility(View.GONE);
			previousButton.setVisibility(View.GONE);
		}
		else
		{
			nextButton.setOnClickListener(this::animateNext);
			previousButton.setOnClickListener(this::animatePrevious);
		}

		Drawable thumb = ContextCompat.getDrawable(this, DrawableIds.viewerSeekThumb);
		seekBar = (SeekBar) findViewById(ViewIds.audioSeekBar);
		seekBar.setThumb(thumb);
		positionText = (TextView) findViewById(ViewIds.audioPosition);
		durationText = (TextView) findViewById(ViewIds.audioDuration);
		mediaPlayer = new MediaPlayer();
		timeUtils = new FileUtils();

		seekBar.setOnSeekBarChangeListener(this);
		// The completion listener is set before the first playTrack, so the first track's end is
		// handled.
		mediaPlayer.setOnCompletionListener(this);
		random = new Random();
		// Playback starts at the "position" extra, which defaults to 0.
		currentIndex = getIntent().getIntExtra("position", 0);//============= Song Index would be here.
		playTrack(currentIndex);


		playButton.setOnClickListener(this::animatePlayPause);
		forwardButton.setOnClickListener(this::animateForward);
		rewindButton.setOnClickListener(this::animateRewind);
	try
	{ 
		// The accelerometer is looked up only when the "faceDown" preference is on. Any exception
		// is swallowed and onCreate continues, and onStart registers the listener only if
		// sensorManager is non-null.
		if (prefs.getBoolean("faceDown", false))
		{
		    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		    sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		}
	}
	catch (Exception e) {}

	FrameLayout frameLayout = (FrameLayout) this.findViewById(ViewIds.audioAdContainer);
	// Ads require the app-wide switch to be on and no purchase; otherwise the container is hidden.
	if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased())
	{
		boolean hasBanner = FirebaseRemoteConfig.getInstance().getBoolean("MusicHasBanner");

		if (hasBanner)
		{
			boolean isCollapsible = FirebaseRemoteConfig.getInstance().getBoolean("doesMusicCollapse");
			// The banner loads from a layout callback so the container has been laid out first;
			// showBanner's flag stops repeat loads.
			frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
			() -> showBanner(isCollapsible, frameLayout));
		}
		else
		{
			// Reserves 130 dp so the controls do not shift when the native ad arrives.
			frameLayout.setMinimumHeight(FileUtils
										 .dpToPx(this, 130));
			boolean started = AdManager.requestNativeAd(
			this,
			(nativeAd, action) -> showNativeAd(frameLayout, nativeAd, action));

			// A request that did not start will not deliver an ad, so the reserved space is
			// removed.
			if (!started)
			{
				frameLayout.setVisibility(View.GONE);
			}
		}
	} 
	else
	{
		frameLayout.setVisibility(View.GONE);
	}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(ResourceIdsSetThree.menuAudioPlayer, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDestroy()
	{
        super.onDestroy();
		if (handler != null)
		{
			// Stopping the progress loop first keeps it from querying the player after release.
			handler.removeCallbacks(progressRunnable);
		}
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
		}
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
		}
		else if (id == ViewIds.actionShuffle)
		{
			// Each toggle flips its flag, shows a toast and swaps the menu icon to match the new
			// state.
			if (shuffle)
			{
				shuffle = false;
				Toast.makeText(getApplicationContext(), StringRes.shuffleOffMessage, Toast.LENGTH_SHORT).show();
				item.setIcon(DrawableIds.viewerShuffleOff);
			}
			else
			{
				shuffle = true;
				Toast.makeText(getApplicationContext(), StringRes.shuffleOnMessage, Toast.LENGTH_SHORT).show();
				item.setIcon(DrawableIds.viewerShuffleOn);
			}
		}
		else if (id == ViewIds.actionRepeat)
		{
			if (repeatOne)
			{
				repeatOne = false;
				Toast.makeText(getApplicationContext(), StringRes.repeatOffMessage, Toast.LENGTH_SHORT).show();
				item.setIcon(DrawableIds.viewerRepeatOff);
			}
			else
			{
				repeatOne = true;
				Toast.makeText(getApplicationContext(), StringRes.repeatOnMessage, Toast.LENGTH_SHORT).show();
				item.setIcon(DrawableIds.viewerRepeatOn);
			}
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Starts track n of the playlist, or the intent file when fromBrowser is set, in which case n
	 * is ignored. A null path, or any argument, state or I/O error, makes it return without
	 * updating the UI. On success the title becomes the file name, the pause icon shows, the seek
	 * bar restarts at 0 of 100, the progress loop is scheduled and Glide loads a cover image from
	 * the same path.
	 */
	public void playTrack(int n)
	{
		String songFilePath = null;
		try
		{

			if (fromBrowser)
			{
				songFilePath = getIntent().getStringExtra("filePath");
			}
			else
			{
				songFilePath = playlist.get(n);
			}
			
			if (songFilePath == null)
			{
				return;
			}
				
			// reset returns the player to the idle state, which setDataSource requires even while
			// another track is loaded.
			mediaPlayer.reset();

            mediaPlayer.setDataSource(songFilePath);

            // prepare blocks until the file is ready, so start can follow directly.
            mediaPlayer.prepare();

            mediaPlayer.start();

			playButton.setKeepScreenOn(true);
            File fSong = new File(songFilePath);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle(fSong.getName());
            }
			playButton.setImageResource(DrawableIds.viewerPause);
			seekBar.setProgress(0);
			seekBar.setMax(100);
			scheduleProgressUpdate();
			Glide.with(this).load(songFilePath).centerCrop().into(coverImage);
		}
		catch (IllegalArgumentException | IllegalStateException | IOException p1e)
		{
			return;
		}
	}
	
	public void scheduleProgressUpdate()
	{
		handler.postDelayed(progressRunnable, 100);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}
	/**
	 * Runs every 100 ms on the main handler. It formats duration and position with FileUtils, sets
	 * the seek bar from percentComplete of those two values, then reposts itself.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			long duration = mediaPlayer.getDuration();
			long position = mediaPlayer.getCurrentPosition();

			durationText.setText(""+ timeUtils
							.formatDuration(duration));
			positionText.setText(""+ timeUtils
							.formatDuration(position));
			int progress = timeUtils
			.percentComplete(position, duration);

			seekBar.setProgress(progress);

			handler.postDelayed(this, 100);
		}
	};

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops updates while the user drags, so the loop does not move the thumb away from the
		// finger.
		handler.removeCallbacks(progressRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removed again so that the reschedule below leaves one pending callback.
		handler.removeCallbacks(progressRunnable);

		int duration = mediaPlayer.getDuration();
		// The seek bar's progress, whose maximum playTrack sets to 100, is converted back into
		// milliseconds of the duration before seeking.
		int seekPosition = timeUtils.scaleByPercent(seekBar.getProgress(), duration);
		
		mediaPlayer.seekTo(seekPosition);

		scheduleProgressUpdate();
	}

	@Override
	protected void onPause()
	{
		// Pauses only a playing track and clears keep-screen-on so the display can sleep while the
		// activity is hidden.
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				playButton.setKeepScreenOn(false);
				playButton.setImageResource(DrawableIds.viewerPlay);
			}
		}
		super.onPause();
	}
	private final SensorEventListener faceDownListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		public void onSensorChanged(SensorEvent event) {

			try {

				// values[2] is acceleration along the axis out of the screen; a value near -9.8
				// m/s² means gravity points out of the screen's front, so the device lies face
				// down.
				float z = event.values[2];

				// Screen facing down: send the user to the home screen once
				if (z > 9 && z < 10) {

				} else if (z > -10 && z < -9) {
					if (sentHome)
						return;
					sentHome = true;
					// Going home pauses this activity, and onPause then pauses playback.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}


			} catch (Exception e) {
			}

		}

	};

	@Override
	protected void onStart()
	{
		try
		{ 
			if (sensorManager != null) {

				// Registered in onStart and removed in onStop, so readings arrive only while the
				// activity is visible.
				sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e) {}
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		try
		{ 
			if (sensorManager != null) {

				sensorManager.unregisterListener(faceDownListener);
			}
		}
		catch (Exception e) {}
		super.onStop();
	}
	
}
