/*
 * Skips playback 10 seconds ahead when the forward button's press animation ends, stopping at the
 * track's duration.
 */
package vault.timerlock;

import android.view.animation.Animation;

class ForwardListener implements Animation.AnimationListener
{
	final AudioPlayerAct activity;
	ForwardListener(AudioPlayerAct activity)
	{
		super();
		this.activity = activity;
	}

	public void onAnimationEnd(Animation animation)
	{
		int newPosition = (AudioPlayerAct.getMediaPlayer(activity).getCurrentPosition() + 10000);
		// Example: at 115000 ms of a 120000 ms track, the target 125000 is past the end, so it
		// seeks to 120000.
		if (newPosition <= AudioPlayerAct.getMediaPlayer(activity).getDuration())
		{
			AudioPlayerAct.getMediaPlayer(activity).seekTo(newPosition);
		}
		else
		{
			AudioPlayerAct.getMediaPlayer(activity).seekTo(AudioPlayerAct.getMediaPlayer(activity).getDuration());
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

}
