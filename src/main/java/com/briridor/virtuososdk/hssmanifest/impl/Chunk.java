package com.briridor.virtuososdk.hssmanifest.impl;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URI;

/**
 * Class that represents a video content chunk, which is a segment of the content.
 */
public class Chunk implements Cloneable
{
	//Instance variables
	private long index;
	private long duration;
	private String urlFormat;
	private long startTime;
	private int manifestType;
	private String streamIndexType;
	
	@SuppressWarnings("unused")
	private Chunk()
	{
		
	}
	
	/**
	 * Constructor
	 * @param index
	 * @param duration
	 * @param urlFormat
	 * @param startTime
	 * @param streamIndexType
	 */
	public Chunk(long index, long duration, String urlFormat, long startTime, String streamIndexType)
	{
		this();
		
		this.index = index;
		this.duration = duration;
		this.urlFormat = urlFormat;
		this.startTime = startTime;
		this.setStreamIndexType(streamIndexType);
	}
	
	/**
	 * Constructor
	 * @param index
	 * @param duration
	 * @param urlFormat
	 * @param startTime
	 */
	public Chunk(long index, long duration, String urlFormat, long startTime)
	{
		this(index, duration, urlFormat, startTime, null);
	}
	
	/**
	 * Constructor
	 * @param duration
	 * @param urlFormat
	 * @param startTime
	 */
	public Chunk(long duration, String urlFormat, long startTime)
	{
		this(duration, urlFormat, startTime, null);
	}
	
	/**
	 * Constructor
	 * @param duration
	 * @param urlFormat
	 * @param startTime
	 * @param streamIndexType
	 */
	public Chunk(long duration, String urlFormat, long startTime, String streamIndexType)
	{
		this(-1, duration, urlFormat, startTime, streamIndexType);
	}
	@Override
	public Chunk clone() throws CloneNotSupportedException
	{
		Chunk o = (Chunk)super.clone();
		
		o.index = index;
		o.duration = duration;
		o.urlFormat = urlFormat;
		o.startTime = startTime;
		
		o.streamIndexType = streamIndexType;
		
		o.manifestType = manifestType;
		
		return o;
	}
	
	/**
	 * Generates the Uri needed for requesting the chunk.
	 * @param qualityBitrate
	 * @return
	 */
	public URI uri(long qualityBitrate)
	{
		URI chunkUri = null;
		
		try
		{
			chunkUri = new URI(url(qualityBitrate));
		}
		catch(Exception e)
		{
			//Ignore.
			 CommonUtil.Log.d(this.getClass().getName(),"Exception has been caught and handled gracefully.  Logging for tracking purposes.", e);
		}
		
		return chunkUri;
	}
	
	/**
	 * Generates the Url String format from the url format.
	 * @return
	 */
	public String urlFormat()
	{
		return urlFormat;
	}
	
	/**
	 * Generates the Url String of the format provided.
	 * @param qualityBitrate
	 * @return
	 */
	public String url(long qualityBitrate)
	{
		String url = urlFormat.replace("{bitrate}", Long.toString(qualityBitrate));
		
		url= url.replace("{start time}", Long.toString(startTime));
		
		return url;
	}
	
	
	/**
	 * Gets the chunk index/number.
	 * @return
	 */
	public long index()
	{
		return index;
	}
	
	/**
	 * Gets the duration of the chunk.
	 * @return
	 */
	public long duration()
	{
		return duration;
	}

	/**
	 * @return the streamIndexType
	 */
	public String getStreamIndexType() 
	{
		return streamIndexType;
	}

	/**
	 * @param streamIndexType the streamIndexType to set
	 */
	public void setStreamIndexType(String streamIndexType) 
	{
		this.streamIndexType = streamIndexType;
		
		//Audio chunks get manifest type 3, all others (including no type) type 2
		if(this.streamIndexType != null)
		{
			manifestType = this.streamIndexType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)? 3 : 2; 
		}
		else
		{
			manifestType = 2; 
		}
	}
	
	/**
	 * Get the manifest type.
	 * @return
	 */
	public int getManifestType()
	{
		return manifestType;
	}
	
	@Override
	public String toString()
	{
		/*
		 * <c n="1326" d="20437999" />
		 */
		StringBuilder builder = new StringBuilder();
		
		builder.append("<");
		builder.append(HSSConstants.CHUNK_ELEMENT_NAME);
		builder.append(" ");
		
		if(index>=0)
		{
			builder.append(HSSConstants.CHUNK_INDEX_NAME);
			builder.append("=\"");
			builder.append(index);
			builder.append("\" ");
		}
		
		builder.append(HSSConstants.CHUNK_DURATION_NAME);
		builder.append("=\"");
		builder.append(duration);
		builder.append("\" ");
		
		builder.append("/>\n");
		
		return builder.toString();
	}

}
