/*
 * Moves to the previous track when the previous button's press animation ends. Under shuffle it
 * picks a random index exactly as NextListener does.
 */
package vault.timerlock;

import android.view.animation.Animation;

class PreviousListener implements Animation.AnimationListener
{
	final AudioPlayerAct activity;
	PreviousListener(AudioPlayerAct activity)
	{
		super();
		this.activity = activity;
	}

	public void onAnimationEnd(Animation animation)
	{

		if (AudioPlayerAct.isShuffle(activity))
		{
			// shuffle is on - play a random song
			int randomIndex;
			if (AudioPlayerAct.playlist.size() > 1)
			{
				randomIndex = activity.random.nextInt(AudioPlayerAct.playlist.size());
			}
			else
			{
				randomIndex = 0;
			}
			AudioPlayerAct.setCurrentIndex(activity, randomIndex);
			activity.playTrack(AudioPlayerAct.getCurrentIndex(activity));
		}
		else
		{
			// From index 0 it wraps to the last track; example with four tracks: index 0 goes to
			// 3.
			if (AudioPlayerAct.getCurrentIndex(activity) > 0)
			{
				activity.playTrack((AudioPlayerAct.getCurrentIndex(activity) -1));
				// The index is updated after playTrack, which was already given the target index
				// directly.
				AudioPlayerAct.setCurrentIndex(activity, AudioPlayerAct.getCurrentIndex(activity) - 1);
			}
			else
			{
				activity.playTrack((AudioPlayerAct.playlist.size()-1));
				AudioPlayerAct.setCurrentIndex(activity, AudioPlayerAct.playlist.size() - 1);
			}
		}

	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}	
}
