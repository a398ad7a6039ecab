package com.lanteza.wms.stream;

import java.util.HashMap;

/**
 * a connection's streams by their src
 */
public class MediaStreamMap extends HashMap<Integer, IMediaStream>
{
}
