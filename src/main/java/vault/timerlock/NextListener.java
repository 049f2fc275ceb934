/*
 * Picks and starts the next track when the next button's press animation ends: a random index from
 * the activity's shared Random under shuffle, otherwise the following playlist index.
 */
package vault.timerlock;

import android.view.animation.Animation;

class NextListener implements Animation.AnimationListener
{
		final AudioPlayerAct activity;
		NextListener(AudioPlayerAct activity)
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
				// With a single track the random draw is skipped and index 0 is used directly.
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
				// Sequential mode wraps past the last index; example with four tracks: index 3
				// goes to 0.
				if (AudioPlayerAct.getCurrentIndex(activity) < (AudioPlayerAct.playlist.size() - 1))
				{
					activity.playTrack((AudioPlayerAct.getCurrentIndex(activity) + 1));
					// The index is advanced after playTrack, which was already given the new value
					// directly.
					AudioPlayerAct.setCurrentIndex(activity, AudioPlayerAct.getCurrentIndex(activity) + 1);
				}
				else
				{
					activity.playTrack(0);
					AudioPlayerAct.setCurrentIndex(activity, 0);
				}
			}
			}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

}
