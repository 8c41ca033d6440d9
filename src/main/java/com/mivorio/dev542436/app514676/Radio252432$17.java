/*
 * Runnable that shows dialog 2 for the captured AudioItem with only its title and description
 * filled in and every other track field blank.
 */
package com.mivorio.dev542436.app514676;

final class Radio252432$17
    implements Runnable
{

    final AudioItem val$saveAudioItem;
    final Radio252432 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio252432.access$5200(this$0);
        // Unlike the details listener, access$5400 runs here before the fields are filled.
        Radio252432.access$5400(this$0);
        this$0.trackInfoTitle = val$saveAudioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$saveAudioItem.description;
        Radio252432.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio252432$17(Radio252432 radio, AudioItem item)
    {
        this$0 = radio;
        val$saveAudioItem = item;
    }
}
