package com.zoho.instrument;

import java.util.Map;

/**
 * A value object kept as an Integer-keyed map.
 */
public interface CompressVO {

	boolean isCompressable(Integer key);

	Map getValueMap();
}
