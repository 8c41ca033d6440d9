/*
 * Fills the radio's track-info fields from the audio item alone, setting title and description and
 * blanking the rest. It then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoTask implements Runnable
{
    final Radio252444 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio252444 radio, AudioItem item)
    {
        this.radio = radio; 
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.removeTrackInfoUpdater();
        radio.updateShowTrackInfoFlag();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateStreamInfoUi();
        // The flag is set before showDialog, after updateShowTrackInfoFlag has already run.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}//class ShowTrackInfoTask
