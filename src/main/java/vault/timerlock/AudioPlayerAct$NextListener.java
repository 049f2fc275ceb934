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
					// nextInt(size - 1) gives 0 to size - 2. For example, with size 5 it picks 0
					// to 3, so the last entry never comes up here.
					v2 = activity.random.nextInt(AudioPlayerAct.playlist.size() - 1);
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
