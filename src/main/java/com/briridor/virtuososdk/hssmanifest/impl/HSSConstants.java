/*
 * Holds the XML element and attribute names that Manifest, StreamIndex, QualityLevel and Chunk
 * write in their toString output, so each of them spells the Smooth Streaming markup the same way.
 * The two type values also steer behavior: the StreamIndex and QualityLevel constructors reject
 * the opposite type, and Chunk gives the audio value manifest type 3 and any other value type 2.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

/**
 * Smooth Streaming specific constants.
 */
public final class HSSConstants 
{
	//No instances allowed
	private HSSConstants()
	{
		// The private constructor already blocks outside callers; throwing also stops creation
		// through reflection or from inside the class.
		throw new AssertionError("Not allowed");
	}
		
	/**
	 * Manifest.toString writes this first, then a newline before the root element.
	 */
	public static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	//Smooth Streaming root element
	public static final String ROOT_ELEMENT_NAME = "SmoothStreamingMedia";
	
	//Smooth Streaming root element properties
	public static final String MAJOR_VERSION_PROPERTY_NAME = "MajorVersion";
	public static final String MINOR_VERSION_PROPERTY_NAME = "MinorVersion";
	public static final String DURATION_PROPERTY_NAME = "Duration";
	/**
	 * With the default TimeScale of 10000000 units per second, a Duration of 1072064392 is about
	 * 107.2 seconds.
	 */
	public static final String TIMESCALE_PROPERTY_NAME = "TimeScale";
	
	//Stream index element
	public static final String STREAM_INDEX_ELEMENT_NAME = "StreamIndex";
	
	//Stream index element properties
	public static final String STREAM_INDEX_TYPE_PROPERTY_NAME = "Type";
	public static final String STREAM_INDEX_INDEX_PROPERTY_NAME = "Index";
	public static final String STREAM_INDEX_LANGUAGE_PROPERTY_NAME = "Language";
	public static final String STREAM_INDEX_NAME_PROPERTY_NAME = "Name";
	public static final String STREAM_INDEX_CHUNKS_PROPERTY_NAME = "Chunks";
	public static final String STREAM_INDEX_QUALITY_LEVELS_PROPERTY_NAME = "QualityLevels";
	public static final String STREAM_INDEX_MAX_WIDTH_PROPERTY_NAME = "MaxWidth";
	public static final String STREAM_INDEX_MAX_HEIGHT_PROPERTY_NAME = "MaxHeight";
	/**
	 * The max and display sizes are written only for video streams, and only when greater than 0.
	 */
	public static final String STREAM_INDEX_DISPLAY_WIDTH_PROPERTY_NAME = "DisplayWidth";
	public static final String STREAM_INDEX_DISPLAY_HEIGHT_PROPERTY_NAME = "DisplayHeight";
	/**
	 * Holds a template whose {bitrate} and {start time} placeholders Chunk.url replaces.
	 */
	public static final String STREAM_INDEX_URL_FORMAT_PROPERTY_NAME = "Url";
	
	/**
	 * The check uses equals, so case matters: "Audio" does not count as audio.
	 */
	public static final String STREAM_INDEX_TYPE_AUDIO = "audio";
	public static final String STREAM_INDEX_TYPE_VIDEO = "video";
		
	//Quality level element
	public static final String QUALITY_LEVEL_ELEMENT_NAME = "QualityLevel";
	
	//Quality level element properties
	public static final String QUALITY_LEVEL_INDEX_PROPERTY_NAME = "Index";
	public static final String QUALITY_LEVEL_BITRATE_PROPERTY_NAME = "Bitrate";
	public static final String QUALITY_LEVEL_4CC_PROPERTY_NAME = "FourCC";
	public static final String QUALITY_LEVEL_MAX_WIDTH_PROPERTY_NAME = "MaxWidth";
	public static final String QUALITY_LEVEL_MAX_HEIGHT_PROPERY_NAME = "MaxHeight";
	public static final String QUALITY_LEVEL_WIDTH_PROPERTY_NAME = "Width";
	public static final String QUALITY_LEVEL_HEIGHT_PROPERY_NAME = "Height";
	public static final String QUALITY_LEVEL_SAMPLING_RATE_PROPERTY_NAME = "SamplingRate";
	public static final String QUALITY_LEVEL_CHANNELS_PROPERTY_NAME = "Channels";
	public static final String QUALITY_LEVEL_BITS_PER_SAMPLE_PROPERTY_NAME = "BitsPerSample";
	public static final String QUALITY_LEVEL_PACKET_SIZE_PROPERTY_NAME = "PacketSize";
	public static final String QUALITY_LEVEL_AUDIO_TAG_PROPERTY_NAME = "AudioTag";
	public static final String QUALITY_LEVEL_CODEC_PRIVATE_PROPERTY_NAME = "CodecPrivateData";
	public static final String QUALITY_LEVEL_WAVE_FORMAT_EX_PROPERTY_NAME = "WaveFormatEx";	
	
	//Chunk element
	public static final String CHUNK_ELEMENT_NAME = "c";
	
	//Chunk properties
	public static final String CHUNK_INDEX_NAME = "n";
	/**
	 * Chunk writes n only when its index is 0 or more; constructors without an index store -1, so
	 * those chunks carry only d.
	 */
	public static final String CHUNK_DURATION_NAME = "d";
	
	//Protection elements
	public static final String PROTECTION_ELEMENT_NAME = "Protection";
	public static final String PROTECTION_HEADER_ELEMENT_NAME = "ProtectionHeader";
	
	//Protection properties
	public static final String PROTECTION_HEADER_SYTEM_ID_PROPERTY_NAME = "SystemID";
	
	
	
	
}
