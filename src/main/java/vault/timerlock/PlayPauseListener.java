/*
 * Toggles the player of an AudioPlayerAct once a button animation finishes, so the press only
 * takes effect after the animation has run. It reaches the activity's media player and play button
 * through its static accessors. The start and repeat callbacks do nothing.
 */
package vault.timerlock;

import android.view.animation.Animation;

class PlayPauseListener implements Animation.AnimationListener
{
	final AudioPlayerAct activity;
	PlayPauseListener(AudioPlayerAct activity)
	{
		super();
		this.activity = activity;
	}

	/**
	 * This toggles playback. The screen stays on only while playing, and the icon switches to
	 * match the new state.
	 */
	public void onAnimationEnd(Animation animation)
	{
		// The current playing state picks the branch. A playing player is paused, and any other
		// state is started.
		if (AudioPlayerAct.getMediaPlayer(activity).isPlaying())
		{
			if (AudioPlayerAct.getMediaPlayer(activity) != null)
			{
				AudioPlayerAct.getMediaPlayer(activity).pause();
				AudioPlayerAct.getPlayButton(activity).setKeepScreenOn(false);
				AudioPlayerAct.getPlayButton(activity).setImageResource(DrawableIds.viewerPlay);
			}
		}
		else
		{
			if (AudioPlayerAct.getMediaPlayer(activity) != null)
			{
				AudioPlayerAct.getMediaPlayer(activity).start();
				AudioPlayerAct.getPlayButton(activity).setImageResource(DrawableIds.viewerPause);
				AudioPlayerAct.getPlayButton(activity).setKeepScreenOn(true);
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
