package com.briridor.virtuososdk.hssmanifest.impl;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Class representing the Smooth Streaming Manifest File
 */
public class Manifest implements Cloneable
{
	//Instance variables
	private int majorVersion;
	private int minorVersion;
	private long duration;
	private long timescale = 10000000;
	private List<StreamIndex> streamIndices = new LinkedList<StreamIndex>();
	private List<Protection> protections = new LinkedList<Protection>();
	
	@SuppressWarnings("unused")
	private Manifest()
	{
		//Not a valid constructor
	}
	
	/**
	 * Constructor
	 * @param majorVersion
	 * @param minorVersion
	 * @param duration
	 */
	public Manifest(int majorVersion, int minorVersion, long duration)
	{
		this();
		
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.duration = duration;
		this.timescale = 10000000;
	
	}
	
	/**
	 * Constructor
	 * @param majorVersion
	 * @param minorVersion
	 * @param duration
	 * @param timescale
	 */
	public Manifest(int majorVersion, int minorVersion, long duration, long timescale)
	{
		this(majorVersion,minorVersion,duration);

		this.timescale = timescale;
	}
	@Override
	public Manifest clone() throws CloneNotSupportedException
	{
		super.clone();
		
		return new Manifest(majorVersion, minorVersion, duration, timescale);
	}
	
	/**
	 * Parse a stream into a manifest object.
	 * @param playlist
	 * @param baseURI
	 * @return
	 */
	public static Manifest parse(InputStream playlist, String baseURI)
	{
		if (playlist ==  null)
        {
			throw new NullPointerException("playlist");
		}

		return ManifestParser.create().parse(playlist, baseURI);
	}
	
	
	/**
	 * Gets the manifest major version.
	 * @return
	 */
	public int majorVersion()
	{
		return majorVersion;
	}
	
	/**
	 * Gets the manifest minor version.
	 * @return
	 */
	public int minorVersion()
	{
		return minorVersion;
	}
	
	/**
	 * Gets the duration of the stream.
	 * @return
	 */
	public long duration()
	{
		return duration;
	}
	
	/**
	 * Gets the timescale.
	 * @return
	 */
	public long timescale()
	{
		return timescale;
	}
	
	/**
	 * Gets the list of stream indices.
	 * @return
	 */
	public List<StreamIndex> streamIndices()
	{
		return streamIndices;
	}
	
	/**
	 * Gets the protection block.
	 * @return
	 */
	public List<Protection> protection()
	{
		return protections;
	}
	
	//Sub elements setters
	/**
	 * Adds a stream index.
	 * @param streamIndex
	 */
	public void addStreamIndex(StreamIndex streamIndex)
	{
		streamIndices.add(streamIndex);
	}
	
	/**
	 * Add a protection.
	 * @param protection
	 */
	public void addProtection(Protection protection)
	{
		protections.add(protection);
	}
	
	
	
	@Override
	public String toString() 
	{
		/*
		 * <?xml version="1.0" encoding="UTF-8"?>
		 * <SmoothStreamingMedia MajorVersion="2" MinorVersion="1" Duration="1072064392" TimeScale="10000000">
		 * </SmoothStreamingMedia>
		 */
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(HSSConstants.XML_PREFIX);
		
		builder.append("\n<");
		builder.append(HSSConstants.ROOT_ELEMENT_NAME);
		builder.append(" "); 
		builder.append(HSSConstants.MAJOR_VERSION_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(majorVersion);
		builder.append("\" ");
		builder.append(HSSConstants.MINOR_VERSION_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(minorVersion);
		builder.append("\" ");
		builder.append(HSSConstants.DURATION_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(duration);
		builder.append("\" ");
		builder.append(HSSConstants.TIMESCALE_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(timescale);
		builder.append("\"");
		builder.append(">\n");
		
		for(StreamIndex streamIndex: streamIndices)
		{
			builder.append(streamIndex.toString());
		}
		
		for(Protection protection: protections)
		{
			builder.append(protection.toString());
		}
		
		builder.append("</");
		builder.append(HSSConstants.ROOT_ELEMENT_NAME);
		builder.append(">");
		
		
		
		return builder.toString();
	}
}
