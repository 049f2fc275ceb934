package vault.timerlock;

import android.view.animation.Animation;

/**
 * After the button animation ends, this moves to the previous track, or to a random one when
 * shuffle is on.
 */
class PreviousListener implements Animation.AnimationListener
{
	final AudioPlayerAct activity;
	PreviousListener(AudioPlayerAct actTwo)
	{
		super();
		activity = actTwo;
	}

	public void onAnimationEnd(Animation p1)
	{

		if (AudioPlayerAct.isShuffle(activity))
		{
			// shuffle is on - play a random song
			int v2;
			if (AudioPlayerAct.playlist.size() > 1)
			{
				v2 = activity.random.nextInt(AudioPlayerAct.playlist.size());
			}
			else
			{
				v2= 0;
			}
			AudioPlayerAct.setCurrentIndex(activity, v2);
			activity.playTrack(AudioPlayerAct.getCurrentIndex(activity));
		}
		else
		{
			if (AudioPlayerAct.getCurrentIndex(activity) > 0)
			{
				activity.playTrack((AudioPlayerAct.getCurrentIndex(activity) -1));
				AudioPlayerAct.setCurrentIndex(activity, AudioPlayerAct.getCurrentIndex(activity) - 1);
			}
			else
			{
				// From the first entry, this wraps to the last. For example, with a size of 5 it
				// plays index 4.
				activity.playTrack((AudioPlayerAct.playlist.size()-1));
				AudioPlayerAct.setCurrentIndex(activity, AudioPlayerAct.playlist.size() - 1);
			}
		}

	}

	public void onAnimationRepeat(Animation p1) {
	}

	public void onAnimationStart(Animation p1) {
	}	
}
