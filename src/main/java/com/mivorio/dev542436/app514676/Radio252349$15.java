package com.mivorio.dev542436.app514676;

/**
 * Receives the downloaded stream data used as track information.
 */
    final class Radio252349$15 implements StreamDownloader.DownloadListener2 {
        /**
         * The activity and the item are kept so both callbacks act on the track this download was
         * started for.
         */
        final Radio252349 outer;
        final AudioItem item;

        Radio252349$15(Radio252349 outer, AudioItem audioItem) {
            super();
            this.outer = outer;
            item = audioItem;
        }

        /**
         * Show the downloaded stream data as track information.
         *
         * @param streamStats Downloaded data clip or stream metadata
         *
         */
        @Override
        public final void onComplete(StreamStats streamStats) {
            Radio252349.showTrackInfo(outer, item, streamStats);
        }

        /**
         * Called when the download failed.
         *
         * @param s URL of the stream.
         * @param i Error code.
         *
         */
        @Override
        public final void onError(String s, int i) {
            // Only error codes -3 and -1 store the URL in lastBadUrl. Any other code is ignored
            // and nothing is shown.
            if (i == -3 || i == -1) {
                // remember the URL that failed
                outer.lastBadUrl = s;
            }
        }
    }
