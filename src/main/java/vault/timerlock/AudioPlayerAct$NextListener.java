package vault.timerlock;

import android.view.animation.Animation;

/**
 * After the button animation ends, this moves to the next track, wrapping to 0, or to a random
 * track when shuffle is on.
 */
class NextListener implements Animation.AnimationListener
{
		final AudioPlayerAct activity;
		NextListener(AudioPlayerAct actTwo)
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
				if (AudioPlayerAct.getCurrentIndex(activity) < (AudioPlayerAct.playlist.size() - 1))
				{
					activity.playTrack((AudioPlayerAct.getCurrentIndex(activity) + 1));
					AudioPlayerAct.setCurrentIndex(activity, AudioPlayerAct.getCurrentIndex(activity) + 1);
				}
				else
				{
					activity.playTrack(0);
					AudioPlayerAct.setCurrentIndex(activity, 0);
				}
			}
			}

		public void onAnimationRepeat(Animation p1) {
		}

		public void onAnimationStart(Animation p1) {
		}

}
