/*
 * Moves playback 10 seconds back when the rewind button's press animation ends, never before the
 * start of the track.
 */
package vault.timerlock;

import android.view.animation.Animation;

class RewindListener implements Animation.AnimationListener
{
		final AudioPlayerAct activity;
		RewindListener(AudioPlayerAct activity)
		{
			super();
			this.activity = activity;
		}
		public void onAnimationEnd(Animation animation)
		{
			int newPosition = (AudioPlayerAct.getMediaPlayer(activity).getCurrentPosition() - 10000);
			// Example: at 4000 ms the target is -6000, so it seeks to 0 instead.
			if (newPosition >= 0)
			{
				AudioPlayerAct.getMediaPlayer(activity).seekTo(newPosition);
			}
			else
			{
				AudioPlayerAct.getMediaPlayer(activity).seekTo(0);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
}
