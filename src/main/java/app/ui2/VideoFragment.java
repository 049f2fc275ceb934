/*
 * Plays the video at the "url" argument in a VideoView with a media controller, and hides the
 * progress bar once the player is prepared. The video view, progress bar and root view are static,
 * so the static callbacks and playVideo act on the most recently created fragment. On completion,
 * or when playVideo is called, the video URI is cleared and both views are hidden. Creating the
 * view also sets the main activity's fullscreen flag.
 */
package app.ui2;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import ellanex.surfer.Acts.BrowMainAct;

import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;

public class VideoFragment extends Fragment
{
    static VideoView videoView;
    static ProgressBar progressBar;
    public static View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needs arguments that contain "url"; getArguments() is dereferenced with no check.
        String url = this.getArguments().getString("url");


        rootView = inflater.inflate(ResourceIdsSetTwo.fragmentVideo, container, false);

        // Set to true here; nothing in this file resets it.
        BrowMainAct.instance.fullscreenFlag = true;

        progressBar = rootView.findViewById(ViewIds.videoProgress);
        
        rootView.findViewById(ViewIds.videoContainer).setOnClickListener((View.OnClickListener)v -> onVideoTap(v));

        videoView = (VideoView) rootView.findViewById(ViewIds.videoView);

        Uri videoUri = Uri.parse(url);
        videoView.setVideoURI(videoUri);

        videoView.setMediaController(new MediaController(getActivity()));
        videoView.setOnPreparedListener((MediaPlayer.OnPreparedListener) mp -> onPrepared(mp));
        videoView.setOnCompletionListener((MediaPlayer.OnCompletionListener) mp -> onCompletion(mp));
        videoView.setOnErrorListener((MediaPlayer.OnErrorListener) (mp, what, extra) -> onError(mp, what, extra));
        // VideoView holds this start request until the source is prepared, when onPrepared hides
        // the spinner.
        videoView.start();


        return rootView;
    }

    private static void onVideoTap(View v)
    {

    }

    private static void onPrepared(MediaPlayer mp)
    {
        progressBar.setVisibility(View.GONE);
    }

    private static void onCompletion(MediaPlayer mp)
    {
        // Clearing the URI stops the current source before both views are hidden.
        videoView.setVideoURI(null);
        videoView.start();

        rootView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
    }

    private boolean onError(MediaPlayer mp, int what, int extra)
    {
        Toast.makeText(getActivity(), StringRes.videoErrorMessage, Toast.LENGTH_SHORT).show();
        // Returning false makes VideoView call the completion listener next, so after an error
        // onCompletion also hides the player.
        return false;
    }

    public static void playVideo(){

        // Performs the same teardown as onCompletion, for callers outside this fragment.
        videoView.setVideoURI(null);
        videoView.start();

        rootView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
    }
}
