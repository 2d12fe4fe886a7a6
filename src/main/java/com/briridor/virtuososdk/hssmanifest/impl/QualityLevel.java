package com.briridor.virtuososdk.hssmanifest.impl;

import java.security.InvalidParameterException;

/**
 * Class that represents a quality level for a specific stream index
 */
public class QualityLevel implements Cloneable 
{
	//Instance variables
	private int index;
	private long bitrate;
	private String fourCC;
	private int maxWidth;
	private int maxHeight;
	private int width;
	private int height;
	private int samplingRate;
	private int channels;
	private int bitsPerSample;
	private int packetSize;
	private int audioTag;
	private String streamType;
	private String codecPrivateData;
	private String waveFormatEx;
	
	@SuppressWarnings("unused")
	private QualityLevel()
	{
		
	}
	
	/**
	 * Constructor used for video content
	 * @param streamType
	 * @param index
	 * @param bitrate
	 * @param fourCC
	 * @param maxWidth
	 * @param maxHeight
	 * @param width
	 * @param height
	 * @param codecPrivateData
	 */
	public QualityLevel(String streamType, int index, long bitrate, String fourCC, int maxWidth, int maxHeight, int width, int height, String codecPrivateData)
	{
		this();
		
		if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO))
		{
			throw new InvalidParameterException("Trying to create a video quality level with audio type data.");
		}
		
		this.streamType = streamType;
		this.index = index;
		this.bitrate = bitrate;
		this.fourCC = fourCC;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.width = width;
		this.height = height;
		this.codecPrivateData = codecPrivateData;
	
		this.samplingRate = 0;
		this.channels = 0;
		this.bitsPerSample = 0;
		this.packetSize = 0;
		this.audioTag = 0;
		this.waveFormatEx = "";
	}
	
	/***
	 * Constructor for audio content
	 * @param streamType
	 * @param index
	 * @param bitrate
	 * @param fourCC
	 * @param samplingRate
	 * @param channels
	 * @param bitsPerSample
	 * @param packetSize
	 * @param audioTag
	 * @param codecPrivateData
	 * @param waveFormatEx
	 */
	public QualityLevel(String streamType, int index, long bitrate, String fourCC, int samplingRate, int channels, int bitsPerSample, int packetSize, int audioTag, String codecPrivateData, String waveFormatEx)
	{
		this();
		
		if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO))
		{
			throw new InvalidParameterException("Trying to create an audio quality level with video type data.");
		}
		
		this.streamType = streamType;
		this.index = index;
		this.bitrate = bitrate;
		this.fourCC = fourCC;
		this.samplingRate = samplingRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
		this.packetSize = packetSize;
		this.audioTag = audioTag;
		this.maxHeight = 0;
		this.maxWidth = 0;
		this.codecPrivateData = codecPrivateData;
		this.waveFormatEx = waveFormatEx;
	}
	@Override
	public QualityLevel clone() throws CloneNotSupportedException
	{
		QualityLevel o = (QualityLevel) super.clone();
		
		if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO))
		{
			o = new QualityLevel(streamType, index, bitrate, fourCC, samplingRate, channels, bitsPerSample, packetSize, audioTag, codecPrivateData, waveFormatEx) ;
		}
		else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO))
		{
			o = new QualityLevel(streamType, index, bitrate, fourCC, maxWidth, maxHeight, width, height, codecPrivateData);
		}
		return o;
	}
	/**
	 * Gets the quality level index.
	 * @return
	 */
	public int index()
	{
		return index;
	}
	
	/**
	 * Gets the quality level bitrate.
	 * @return
	 */
	public long bitrate()
	{
		return bitrate;
	}
	
	/**
	 * Gets the quality level four character code.
	 * @return
	 */
	public String fourCC()
	{
		return fourCC;
	}
	
	/**
	 * Gets the quality level max width.
	 * @return
	 */
	public int maxWidth()
	{
		return maxWidth;
	}
	
	/**
	 * Gets the quality level max height.
	 * @return
	 */
	public int maxHeight()
	{
		return maxHeight;
	}
	
	/**
	 * Gets the quality level width.
	 * @return
	 */
	public int width()
	{
		return width;
	}
	
	/**
	 * Gets the quality level height.
	 * @return
	 */
	public int height()
	{
		return height;
	}
	
	/**
	 * Gets the quality level sampling rate.
	 * @return
	 */
	public int samplingRate()
	{
		return samplingRate;
	}
	
	/**
	 * Gets the quality level channels.
	 * @return
	 */
	public int channels()
	{
		return channels;
	}
	
	/**
	 * Gets the quality level bits per sample.
	 * @return
	 */
	public int bitsPerSample()
	{
		return bitsPerSample;
	}
	
	/**
	 * Get the quality level packet size.
	 * @return
	 */
	public int packetSize()
	{
		return packetSize;
	}
	
	/**
	 * Get the quality level audio tag.
	 * @return
	 */
	public int audioTag()
	{
		return audioTag;
	}
	
	/**
	 * Get the quality level type.
	 * @return
	 */
	public String type()
	{
		return streamType;
	}
	
	/**
	 * Get the quality level codec private data.
	 * @return
	 */
	public String codecPrivateData()
	{
		return codecPrivateData;
	}
	
	/**
	 * Get quality level wave format.
	 * @return
	 */
	public String waveFormatEx()
	{
		return waveFormatEx;
	}
	
	/**
	 * Set the index of this quality level
	 * @param index
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	
	@Override
	public String toString() 
	{
		/*
		 * Audio:
		 * <QualityLevel Index="0" Bitrate="67000" CodecPrivateData="12108800" SamplingRate="44100" Channels="1" BitsPerSample="16" PacketSize="4" AudioTag="255" FourCC="AACL" />
		 * Video:
		 * <QualityLevel Index="16" Bitrate="4965580" CodecPrivateData="000000016764001E91408087910E4253C25A100000030010000003019EF194C80000000168E88B65" Width="1280" Height="720" FourCC="H264" MaxWidth="1280" MaxHeight="720" />
		 */
		StringBuilder builder = new StringBuilder();
		
		builder.append("<");	
		builder.append(HSSConstants.QUALITY_LEVEL_ELEMENT_NAME);
		builder.append(" ");
		builder.append(HSSConstants.QUALITY_LEVEL_INDEX_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(index);
		builder.append("\" ");
		builder.append(HSSConstants.QUALITY_LEVEL_BITRATE_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(bitrate);
		builder.append("\" ");
		if(fourCC.length()>0)
		{
			builder.append(HSSConstants.QUALITY_LEVEL_4CC_PROPERTY_NAME);
			builder.append("=\"");
			builder.append(fourCC);
			builder.append("\" ");
		}
		if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO))
		{
			if(samplingRate>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_SAMPLING_RATE_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(samplingRate);
				builder.append("\" ");
			}
			if(channels>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_CHANNELS_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(channels);
				builder.append("\" ");
			}
			if(bitsPerSample>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_BITS_PER_SAMPLE_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(bitsPerSample);
				builder.append("\" ");
			}
			if(packetSize>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_PACKET_SIZE_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(packetSize);
				builder.append("\" ");
			}
			if(audioTag>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_AUDIO_TAG_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(audioTag);
				builder.append("\" ");
			}
			if(waveFormatEx.length()>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_WAVE_FORMAT_EX_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(waveFormatEx);
				builder.append("\" ");
			}
		}
		else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO))
		{
			if(maxWidth>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_MAX_WIDTH_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(maxWidth);
				builder.append("\" ");
			}
			if(maxHeight>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_MAX_HEIGHT_PROPERY_NAME);
				builder.append("=\"");
				builder.append(maxHeight);
				builder.append("\" ");
			}
			if(width>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_WIDTH_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(width);
				builder.append("\" ");
			}
			if(height>0)
			{
				builder.append(HSSConstants.QUALITY_LEVEL_HEIGHT_PROPERY_NAME);
				builder.append("=\"");
				builder.append(height);
				builder.append("\" ");
			}
		}
		
		if(codecPrivateData.length()>0)
		{
			builder.append(HSSConstants.QUALITY_LEVEL_CODEC_PRIVATE_PROPERTY_NAME);
			builder.append("=\"");
			builder.append(codecPrivateData);
			builder.append("\" ");
		}
		
		builder.append("/>\n");	
		
		return builder.toString();
	}

}
