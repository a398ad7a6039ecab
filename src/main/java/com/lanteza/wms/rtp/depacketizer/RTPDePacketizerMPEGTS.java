/*
 * Holds MPEG-TS stream type constants and maps a stream type to a codec id by scanning two lookup
 * tables of {streamType, codec} rows.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPDePacketizerMPEGTS {
    static public final int STREAMTYPE_VIDEO1_MPEG2 = 2;
    static public final int STREAMTYPE_VIDEO2_MPEG2 = 128;
    static public final int STREAMTYPE_VIDEO_MPEG4 = 16;
    static public final int STREAMTYPE_VIDEO_H264 = 27;

    static public final int STREAMTYPE_AUDIO_MP3_1 = 3;
    static public final int STREAMTYPE_AUDIO_MP3_2 = 4;
    static public final int STREAMTYPE_AUDIO_AAC_1 = 15;
    static public final int STREAMTYPE_AUDIO_AAC_2 = 17;
    static public final int STREAMTYPE_AUDIO_AC3_ATSC = 129;
    static public final int STREAMTYPE_AUDIO_EAC3_ATSC = 135;
    static public final int STREAMTYPE_PRIVATE_DATA = 6;

    /**
     * Each row is read as a pair: index 0 holds the stream type to match, index 1 the codec id
     * returned for it.
     */
    static public final int[][] STREAMTYPES_VIDEO = {};
    static public final int[][] STREAMTYPES_AUDIO = {};

    /**
     * Scans the audio table in order and returns the codec of the first row whose stream type
     * matches, so an earlier duplicate row wins; -1 means no row matched.
     */
    static public int streamTypeToAudioCodec(int streamType) {
        for (int i = 0; i < STREAMTYPES_AUDIO.length; i++) {
            if (streamType == STREAMTYPES_AUDIO[i][0]) {
                return STREAMTYPES_AUDIO[i][1];
            }
        }
        return -1;
    }

    /**
     * Same first-match scan as the audio lookup, run over the video table, with -1 when nothing
     * matches.
     */
    static public int streamTypeToVideoCodec(int streamType) {
        for (int i = 0; i < STREAMTYPES_VIDEO.length; i++) {
            if (streamType == STREAMTYPES_VIDEO[i][0]) {
                return STREAMTYPES_VIDEO[i][1];
            }
        }
        return -1;
    }

}
