// Stand-in for the Baidu ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.baidu.mobads;

public class VideoAdRequest {
    public static class Builder {
        public Builder setVideoDuration(VideoAdView.VideoDuration duration) {
            return this;
        }

        public Builder setVideoSize(VideoAdView.VideoSize size) {
            return this;
        }

        public Builder isShowCountdown(boolean show) {
            return this;
        }

        public VideoAdRequest build() {
            return new VideoAdRequest();
        }
    }
}
