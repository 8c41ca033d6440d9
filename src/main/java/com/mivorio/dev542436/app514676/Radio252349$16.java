package com.mivorio.dev542436.app514676;

/**
 * Shows the received track information in the track info dialog.
 */
    final class Radio252349$16 implements TrackInfoListener {
        final Radio252349 outer;
        final AudioItem item;

        Radio252349$16(Radio252349 outer, AudioItem audioItem) {
            super();
            this.outer = outer;
            item = audioItem;
        }

        /**
         * Show the track information; empty fields are shown if none was received.
         *
         * @param trackInfo Received track information, or null
         *
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and old values are cleared first, so nothing from an earlier
            // track shows up in dialog 2.
            outer.removeDialog(3);
            Radio252349.clearTrackInfo(outer);
            // Title and description always come from the item. Only artist, album and year come
            // from trackInfo.
            outer.trackInfoTitle = item.title;
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // No Shoutcast data is filled in by this listener, so the field is always empty.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio252349.refreshTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            Radio252349.prepareTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }
