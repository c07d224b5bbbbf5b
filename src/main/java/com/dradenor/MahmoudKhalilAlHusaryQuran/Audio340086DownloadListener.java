/*
 * Stream-info callback for Audio340086. onResult hands the item and result to showTrackInfo;
 * onError keeps the failing URL in lastLoadedUrl for codes -3 and -1 and ignores all other codes.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340086DownloadListener implements StreamInfoTask.DownloadListener {

            final Audio340086 audio;
                        final AudioItem item;

            Audio340086DownloadListener(Audio340086 audio, AudioItem item) {
             this.audio      = audio;
               this.item  = item;
            }

            @Override
            public final void onResult(DownloadResult result) {
               audio.showTrackInfo(item, result);
            }

            @Override
            public final void onError(String url, int code) {
                 // Both cases store the same URL into lastLoadedUrl; the default branch leaves the
                 // field as it was.
                 switch (code) {
                     case -3:
                         audio.lastLoadedUrl = url;
                         break;
                     case -1:
                         audio.lastLoadedUrl = url;
                         break;
                     default:
                    break;
                }
            }
        }
