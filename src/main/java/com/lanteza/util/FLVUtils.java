package com.lanteza.util;

import android.util.Log;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;

/**
 * utility class for FLV
 */
public class FLVUtils {

    // define variable used for tracing and exceptions
    public static final String TAG = "";

    // define constants related to video key frames
    public static final int FLV_UFRAME = 0x0; // undefined frame
    public static final int FLV_KFRAME = 0x1; // key frame
    public static final int FLV_PFRAME = 0x2;  // predicted frame
    public static final int FLV_DFRAME = 0x3; // disposable interframe

    // define timecode index constants
    public static final int FLV_TCINDEXAUDIO = 0x0; // audio timecode index
    public static final int FLV_TCINDEXVIDEO = 0x1; // video timecode index
    public static final int FLV_TCINDEXDATA = 0x2; // data timecode index

    // define values used for chunk header
    public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
    public static final int FLV_CHUNKHEADER_HEADERSIZE = FLV_CHUNKHEADER_BUFFERSIZE - 2;
    public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
    public static final int FLV_CHUNKHEADER_SECONDBYTE = (FLV_CHUNKHEADER_FIRSTBYTE + 1);

    public static final int FLV_CHUNKHEADER_ITYPE = 0;
    public static final int FLV_CHUNKHEADER_ISIZE = 1;
    public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
    public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

    /**
     * convert audio codec id to string
     *
     * @param audioCodecId audio codec id
     */

    public static String audioCodecToString(int audioCodecId) {
        String codecStr = replace(164, "") + audioCodecId + "";

        switch (audioCodecId) {
            case 0x00:
                codecStr = replace(55, "");
                break;

            case 0x01:
                codecStr = replace(3, "");
                break;

            case 0x02:
                codecStr = replace(-103, "");
                break;

            case 0x03:
                codecStr = replace(5, "");
                break;

            case 0x04:
                codecStr = Base64.split("", -111);
                break;

            case 0x05:
                codecStr = replace(49, "");
                break;

            case 0x06:
                codecStr = Base64.split("", 1785);
                break;

            case 0x07:
                codecStr = replace(5, "");
                break;

            case 0x08:
                codecStr = replace(4, "");
                break;

            case 0x09:
                codecStr = replace(495, "");
                break;

            case 0x0A:
                codecStr = Base64.split("", 3);
                break;

            case 0x0B:
                codecStr = Base64.split("", 6);
                break;

            case 0x0F:
                codecStr = replace(3, "");
                break;
        }

        return codecStr;
    }

    /**
     * convert video codec id to string
     *
     * @param videoCodecId video codec id
     */

    public static String videoCodecToString(int videoCodecId) {
        String codecStr = Base64.split("", -48) + videoCodecId + "";

        switch (videoCodecId) {
            case 0x02:
                codecStr = Base64.split("", 19);
                break;

            case 0x03:
                codecStr = replace(6, "");
                break;

            case 0x04:
                codecStr = Base64.split("", 13);
                break;

            case 0x05:
                codecStr = replace(3, "");
                break;

            case 0x06:
                codecStr = replace(147, "");
                break;

            case 0x07:
                codecStr = replace(3, "");
                break;

            case 0x08:
                codecStr = Base64.split("", 3);
                break;

            case 0x09:
                codecStr = Base64.split("", 1045);
                break;
            case 0x0A:
                codecStr = replace(22, "");
                break;
            case 0x0B:
                codecStr = Base64.split("", 6);
                break;
        }

        return codecStr;
    }

    /**
     * extract onMetaData AMFPacket
     *
     * @param amfPacket AMFPacket
     */

    public static AMFDataMixedArray extractDataFromOnMetaData(AMFPacket amfPacket) {
        AMFDataMixedArray onMetaDataInfo = null;

        try {
            byte[] data = amfPacket.getData();
            if (data != null && data.length > 0) {
                // skip a leading zero byte
                int cursor = (data[0] == 0x00 ? 1 : 0);

                AMFDataList parms = new AMFDataList(data, cursor, data.length - cursor);
                if (parms.size() > 1) {
                    // if we encounter a string, it will be a name for onMetaData call
                    // if it matches, remove it from head of list
                    if (parms.get(0).getType() == AMFData.DATA_TYPE_STRING) {
                        if (parms.getString(0).equals(replace(37, ""))) {
                            parms.remove(0);
                        }
                    }

                    // take the mixed array that follows the matching name
                    if (parms.size() > 1 && (parms.get(0).getType() == AMFData.DATA_TYPE_STRING && parms.getString(0).equalsIgnoreCase(replace(3481, "")) && parms.get(1).getType() == 8)) {
                        onMetaDataInfo = (AMFDataMixedArray) parms.get(1);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(replace(105, ""),Base64.split("", 52) + e.toString());
        }

        return onMetaDataInfo;
    }

    /**
     * check whether an AMFPacket is an onMetaData packet
     *
     * @param amfPacket AMFPacket
     */

    public static boolean isOnMetadataPacket(AMFPacket amfPacket) {
        boolean isMetadata = false;

        int amfType = amfPacket.getType();

        if (amfType == 18 || amfType == 15) {
            byte[] data = amfPacket.getData();
            if (data != null && data.length > 0) {
                // skip a leading zero byte
                int cursor = (data[0] == 0x00 ? 1 : 0);

                AMFDataList parms = new AMFDataList(data, cursor, data.length - cursor);
                if (parms.size() > 1 && parms.get(0).getType() == AMFData.DATA_TYPE_STRING) {
                    // if we encounter a string, it will be a name for onMetaData call
                    int namePos = 0;
                    if (parms.getString(0).equals(replace(51, "")))
                        namePos++;

                    if (parms.size() > namePos + 1 && parms.get(namePos).getType() == AMFData.DATA_TYPE_STRING && parms.getString(namePos).equalsIgnoreCase(replace(20, "")))
                        isMetadata = true;
                }
            }
        }

        return isMetadata;
    }

    /**
     * return video key frame
     *
     * @param buffer chunk buffer
     */

    public static boolean isVideoKeyFrame(int[] buffer) {
        boolean isKeyFrame = false;
        if (buffer[FLV_CHUNKHEADER_ITYPE] == 9) {
            isKeyFrame = (getFrameType(buffer) == FLVUtils.FLV_KFRAME);

            if (isKeyFrame) {
                int seqFrameMarker = (buffer[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF);

                // check for AVC end of sequence frame
                if (getVideoCodec(buffer[FLV_CHUNKHEADER_FIRSTBYTE]) == 0x07 && seqFrameMarker != 1) {
                    isKeyFrame = false;
                }
            }
        }

        return isKeyFrame;
    }

    /**
     * is video key frame
     *
     * @param amfPacket AMFPacket
     */

    public static boolean isVideoKeyFrame(AMFPacket amfPacket) {
        boolean isKeyFrame = false;
        int amfPktType = amfPacket.getType();
        if (amfPktType == 9 && amfPacket.getSize() >= 2) {
            int dataByte1 = amfPacket.getFirstByte();
            int dataByte2 = amfPacket.getSecondByte();
            isKeyFrame = (getFrameType(dataByte1) == FLVUtils.FLV_KFRAME);

            if (isKeyFrame) {
                int seqFrameMarker = dataByte2;

                // check for AVC end of sequence frame
                if (getVideoCodec(dataByte1) == 0x07 && seqFrameMarker != 1) {
                    isKeyFrame = false;
                }
            }
        }

        return isKeyFrame;
    }

    /**
     * is video codec config frame
     *
     * @param amfPacket AMFPacket
     */

    public static boolean isVideoCodecConfig(AMFPacket amfPacket) {
        boolean isCodecConfig = false;
        int amfPktType = amfPacket.getType();
        if (amfPktType == 9 && amfPacket.getSize() >= 2) {
            int dataByte1 = amfPacket.getFirstByte();
            int dataByte2 = amfPacket.getSecondByte();
            int videoCodec = getVideoCodec(dataByte1);

            // check for codec configuration frame
            if (videoCodec == 0x07 || videoCodec == 0x0A || videoCodec == 0x0B || videoCodec == 0x08) {
                int seqFrameMarker = dataByte2;

                if (seqFrameMarker == 0)
                    isCodecConfig = true;
            }
        }

        return isCodecConfig;
    }

    /**
     * is audio codec config frame
     *
     * @param amfPacket AMFPacket
     */

    public static boolean isAudioCodecConfig(AMFPacket amfPacket) {
        boolean isCodecConfig = false;
        int amfPktType = amfPacket.getType();
        if (amfPktType == 8 && amfPacket.getSize() >= 2) {
            int dataByte1 = amfPacket.getFirstByte();
            int dataByte2 = amfPacket.getSecondByte();
            int audioCodec = getAudioCodec(dataByte1);

            // check for codec configuration frame
            if (audioCodec == 0x0A || audioCodec == 0x09) {
                int seqFrameMarker = dataByte2;

                if (seqFrameMarker == 0)
                    isCodecConfig = true;
            }
        }

        return isCodecConfig;
    }

    /**
     * get audio codec
     *
     * @param amfPacket AMFPacket
     */

    public static int getAudioCodec(AMFPacket amfPacket) {
        int codec = -1;
        int amfPktType = amfPacket.getType();

        if (amfPktType == 8 && amfPacket.getSize() >= 1)
            codec = getAudioCodec(amfPacket.getFirstByte());

        return codec;
    }

    /**
     * get video codec
     *
     * @param amfPacket AMFPacket
     */

    public static int getVideoCodec(AMFPacket amfPacket) {
        int codec = -1;
        int amfPktType = amfPacket.getType();
        if (amfPktType == 9 && amfPacket.getSize() >= 1) {
            int dataByte1 = amfPacket.getFirstByte();

            codec = getVideoCodec(dataByte1);
        }
        return codec;
    }

    /**
     * get video frame type
     *
     * @param amfPacket AMFPacket
     */

    public static int getVideoFrameType(AMFPacket amfPacket) {
        int frameType = FLV_PFRAME;
        int amfPktType = amfPacket.getType();
        if (amfPktType == 9 && amfPacket.getSize() >= 1) {
            int dataByte1 = amfPacket.getFirstByte();

            frameType = getFrameType(dataByte1);
        }
        return frameType;
    }

    /**
     * get video timecode offset
     *
     * @param amfPacket AMFPacket
     */

    public static int getVideoTimecodeOffset(AMFPacket amfPacket) {
        int timecodeOffset = 0;
        int amfPktType = amfPacket.getType();
        if (amfPktType == 9 && amfPacket.getSize() >= 5) {
            byte[] data = amfPacket.getData();
            int codec = getVideoCodec(data[0]);

            // only codecs that carry a composition time offset
            if (codec == 0x07 || codec == 0x0B || codec == 0x0A || codec == 0x08)
                timecodeOffset = getVideoTimecodeOffset(data);
        }
        return timecodeOffset;
    }

    /**
     * get video codec
     *
     * @param packetByte packet data byte
     */

    public static int getVideoCodec(int packetByte) {
        return (packetByte & 0x0F);
    }

    /**
     * get frame type
     *
     * @param buffer chunk data
     */

    public static int getFrameType(int[] buffer) {
        return ((buffer[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03);
    }

    /**
     * get frame type from packet data byte
     *
     * @param packetByte packet data byte
     */

    public static int getFrameType(byte packetByte) {
        return ((packetByte >> 4) & 0x03);
    }

    /**
     * get frame type from packet data byte
     *
     * @param packetByte packet data byte
     */

    public static int getFrameType(int packetByte) {
        return ((packetByte >> 4) & 0x03);
    }

    /**
     * convert frame type
     *
     * @param frameType video frame type
     */

    public static String frameTypeToString(int frameType) {
        String frameTypeStr = "";

        switch (frameType) {
            case FLV_UFRAME:
                frameTypeStr = "";
                break;
            case FLV_KFRAME:
                frameTypeStr = "";
                break;
            case FLV_PFRAME:
                frameTypeStr = "";
                break;
            case FLV_DFRAME:
                frameTypeStr = "";
                break;
        }

        return frameTypeStr;
    }

    /**
     * get audio codec
     *
     * @param packetByte packet data byte
     */

    public static int getAudioCodec(int packetByte) {
        return ((packetByte >> 4) & 0x0F);
    }

    /**
     * get video timecode offset
     *
     * @param buffer packet data buffer
     */

    public static int getVideoTimecodeOffset(byte[] buffer) {
        int timecodeOffset = 0;

        if (buffer.length >= (FLV_CHUNKHEADER_FIRSTBYTE + 2)) {
            int codec = getVideoCodec(buffer[0]);

            // only codecs that carry a composition time offset
            if (codec == 0x07 || codec == 0x0B || codec == 0x0A || codec == 0x08) {
                // get composition time
                timecodeOffset = BufferUtils.byteArrayToInt(buffer, 2, 3);
                if ((timecodeOffset & 0x800000) == 0x800000)
                    timecodeOffset |= 0xff000000;
            }
        }

        return timecodeOffset;
    }

    // decodes a string by XOR with a key that increases per character
    public static String replace(int key, String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;

        for (int index = 0; index != length; index++) {
            chars[index] = (char) (chars[index] ^ (key & 0x5f));
            key++;
        }

        return String.valueOf(chars, 0, length).intern();
    }

}
