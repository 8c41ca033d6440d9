package com.mivorio.dev542436.app514676;

/**
 * Listener for the stream results of an audio item.
 */
final class Radio252354$15 implements StreamDownloader.DownloadListener2 {
  final AudioItem item;
  final Radio252354 outer;

  Radio252354$15(Radio252354 main, AudioItem item2) {
    outer = main; 
    item = item2;
  }

  @Override
  public final void onStreamStats(StreamStats stats) {
    outer.handleStreamStats(item, stats);
  }

  @Override
  public final void onMetadata(String metadataHtml, int firstM3uRes) {
    // The metadata HTML is stored only when firstM3uRes is -3 or -1. Any other value leaves
    // badMetadataHtml unchanged.
    if ((firstM3uRes == -3) || (firstM3uRes == -1)) {
      outer.badMetadataHtml = metadataHtml;
    }
  }
  
}
