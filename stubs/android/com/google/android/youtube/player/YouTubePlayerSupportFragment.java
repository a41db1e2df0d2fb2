// Stand-in for the YouTube player API's support fragment (a video player service, not rebuilt here): a
// black view whose player loads a video by starting to play it, and keeps its full-screen state.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The real fragment binds to the YouTube service asynchronously and may report failure;
        // this one succeeds at once, ignores the key, and its player shows no video.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static class Player implements YouTubePlayer {
        private PlaybackEventListener listener;
        boolean fullscreen;
        String videoId;

        public void loadVideo(String videoId) {
            this.videoId = videoId;
            play();
        }

        public void play() {
            if (listener != null) listener.onPlaying();
        }

        public void release() {
            if (listener != null) listener.onStopped();
            listener = null;
        }

        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        public void setPlaybackEventListener(PlaybackEventListener listener) {
            this.listener = listener;
        }

        public void setPlayerStyle(PlayerStyle style) {
        }

        public void setShowFullscreenButton(boolean show) {
        }
    }
}
