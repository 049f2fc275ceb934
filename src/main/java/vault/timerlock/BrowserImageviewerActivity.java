/*
 * Shows one image, named by the intent's "filePath" extra, in a zoomable PhotoView loaded through
 * Glide with a placeholder and a cross-fade, and titles the action bar with the file name. When
 * the "faceDown" preference is on, it listens to the accelerometer between onStart and onStop. The
 * first time the device is turned face down, it sends the user to the home screen.
 */
package vault.timerlock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import io.getstream.photoview.PhotoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;


public class BrowserImageviewerActivity extends AppCompatActivity 
{
	SensorManager sensorManager;
	Sensor sensor;

	boolean sentHome;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout's root view must be a PhotoView, because it is cast and used as the whole
		// content view.
		PhotoView photoView = (PhotoView) getLayoutInflater().inflate(ResourceIdsSetTwo.activityBrowserImageviewer, null);
		setContentView(photoView);
		if (this.getSupportActionBar() != null)
		{
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		String pPath = this.getIntent().getStringExtra("filePath");
		File fPicture = new File(pPath);
        getSupportActionBar().setTitle(fPicture.getName());

		// Loading with the application context ties the image request to the app rather than to
		// this activity.
		Glide.with(getApplicationContext()).load(pPath).placeholder(DrawableIds.icTypePhoto).transition(DrawableTransitionOptions.withCrossFade()).into(photoView);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	try
	{ 
		// Sensor setup is skipped unless the preference is on; any exception, such as an empty
		// accelerometer list, is swallowed.
		if (prefs.getBoolean("faceDown", false))
		{
		    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		    sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		}
	}
	catch (Exception e) {}
}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() ==  android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private final SensorEventListener faceDownListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		public void onSensorChanged(SensorEvent event) {

			try {

				// values[2] is acceleration out of the screen; between -10 and -9 the device is
				// lying face down.
				float z = event.values[2];

				// Screen facing down: send the user to the home screen once
				if (z > 9 && z < 10) {

				} else if (z > -10 && z < -9) {
					// Only the first face-down reading for each instance launches the home screen.
					if (sentHome)
						return;
					sentHome = true;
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

				// Paired with the unregister in onStop, so readings arrive only while the activity
				// is visible.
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
