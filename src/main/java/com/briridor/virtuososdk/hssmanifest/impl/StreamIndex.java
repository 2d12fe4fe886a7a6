package com.briridor.virtuososdk.hssmanifest.impl;

import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that represents an index for a specific stream.
 */
public class StreamIndex implements Cloneable 
{
	//Instance variables
	private String type;
	private int index;
	private String language;
	private String name;
	private int maxWidth;
	private int maxHeight;
	private int displayWidth;
	private int displayHeight;
	private int numberOfChunks;
	private int numberOfQualityLevels;
	private String urlFormat;
	private List<QualityLevel> qualityLevels = new LinkedList<QualityLevel>();
	private List<Chunk> chunks = new LinkedList<Chunk>();
	
	@SuppressWarnings("unused")
	private StreamIndex()
	{
		//Not a valid constructor
	}
	
	/**
	 * Constructor stream index for audio type data
	 * @param type
	 * @param index
	 * @param language
	 * @param name
	 * @param numberOfChunks
	 * @param numberOfQualityLevels
	 * @param urlFormat
	 */
	public StreamIndex(String type, int index, String language, String name, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
	{
		this();
		
		if(type.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO))
		{
			throw new InvalidParameterException("Tried to use audio stream index constructor using video stream index type data.");
		}
		
		language = (language == null)? "": language;
		
		this.type = type;
		this.index = index;
		this.language = language;
		this.name = name;
		this.numberOfChunks = numberOfChunks;
		this.numberOfQualityLevels = numberOfQualityLevels;
		this.urlFormat = urlFormat;
		this.maxWidth = 0;
		this.maxHeight = 0;
		this.displayWidth = 0;
		this.displayHeight = 0;
	}
	
	/**
	 * Constructor stream index for audio type data
	 * @param type
	 * @param index
	 * @param name
	 * @param numberOfChunks
	 * @param numberOfQualityLevels
	 * @param urlFormat
	 */
	public StreamIndex(String type, int index, String name, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
	{
		this(type, index, "", name, numberOfChunks, numberOfQualityLevels, urlFormat);
	}
	
	/**
	 * Constructor stream index for video type data
	 * @param type
	 * @param index
	 * @param name
	 * @param maxWidth
	 * @param maxHeight
	 * @param displayWidth
	 * @param displayHeight
	 * @param numberOfChunks
	 * @param numberOfQualityLevels
	 * @param urlFormat
	 */
	public StreamIndex(String type, int index, String name, int maxWidth, int maxHeight, int displayWidth, int displayHeight, int numberOfChunks, int numberOfQualityLevels, String urlFormat)
	{
		this();
		
		if(type.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO))
		{
			throw new InvalidParameterException("Tried to use video stream index constructor using audio stream index type data.");
		}
		
		this.type = type;
		this.index = index;
		this.name = name;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.numberOfChunks = numberOfChunks;
		this.numberOfQualityLevels = numberOfQualityLevels;
		this.urlFormat = urlFormat;
		this.language = "";
	}
	@Override
	public StreamIndex clone() throws CloneNotSupportedException
	{
		super.clone();
		
		StreamIndex o = null;
		
		if(this.type.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO))
		{
			o = new StreamIndex(type, index, language, name, numberOfChunks, numberOfQualityLevels, urlFormat);
		}
		else if(this.type.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO))
		{	
			o = new StreamIndex(type, index, name, maxWidth, maxHeight, displayWidth, displayHeight, numberOfChunks, numberOfQualityLevels, urlFormat);
		}
		
		return o;
	}
	
	/**
	 * Gets the stream index stream type.
	 * @return
	 */
	public String type()
	{
		return type;
	}
	
	/**
	 * Gets the stream index index.
	 * @return
	 */
	public int index()
	{
		return index;
	}
	
	/**
	 * Gets the stream index language.
	 * @return
	 */
	public String language()
	{
		return language;
	}
	
	/**
	 * Gets the stream index name.
	 * @return
	 */
	public String name()
	{
		return name;
	}
	
	/**
	 * Get the stream index number of chunks.
	 * @return
	 */
	public int numberOfChunks()
	{
		return numberOfChunks;
	}
	
	/**
	 * Get the number of quality levels for the stream index.
	 * @return
	 */
	public int numberOfQualityLevels()
	{
		return numberOfQualityLevels;
	}
	
	/**
	 * Get the stream index's url format.
	 * @return
	 */
	public String urlFormat()
	{
		return urlFormat;
	}
	
	/**
	 * Get the stream index's quality levels.
	 * @return
	 */
	public List<QualityLevel> qualityLevels()
	{
		return qualityLevels;
	}
	
	/**
	 * Get the stream index's chunks.
	 * @return
	 */
	public List<Chunk> chunks()
	{
		return chunks;
	}
	
	/**
	 * Get the stream index max width.
	 * @return
	 */
	public int maxWidth()
	{
		return maxWidth;
	}
	
	/**
	 * Get the stream index max height.
	 * @return
	 */
	public int maxHeight()
	{
		return maxHeight;
	}
	
	/**
	 * Get the stream index display width.
	 * @return
	 */
	public int displayWidth()
	{
		return displayWidth;
	}
	
	/**
	 * Get the stream index display height.
	 * @return
	 */
	public int displayHeight()
	{
		return displayHeight;
	}
	
	/**
	 * Set the number of quality levels in this stream index.
	 * @param numberOfQualityLevels
	 */
	public void setNumberOfQualityLevels(int numberOfQualityLevels)
	{
		this.numberOfQualityLevels = numberOfQualityLevels;
	}
	

	/**
	 * Set the max width of this stream index.
	 * @param maxWidth
	 */
	public void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
	}
	
	/**
	 * Set the max height of this stream index.
	 * @param maxHeight
	 */
	public void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}
	
	/**
	 * Add a quality level to the stream index.
	 * @param qualityLevel
	 */
	public void addQualityLevel(QualityLevel qualityLevel)
	{
		qualityLevels.add(qualityLevel);
	}
	
	/**
	 * Add a chunk to the stream index.
	 * @param chunk
	 */
	public void addChunk(Chunk chunk)
	{
		chunk.setStreamIndexType(this.type);
		chunks.add(chunk);
	}
	
	@Override
	public String toString() 
	{
		/*
		 * Audio:
		 * <StreamIndex Type="audio" QualityLevels="1" Chunks="6344" Url="QualityLevels({bitrate})/Fragments(audio={start time})" >
		 * 
		 * </StreamIndex>
		 * 
		 * Video:
		 * <StreamIndex Type="video" QualityLevels="17" Chunks="6345" MaxWidth="1280" MaxHeight="720" Url="QualityLevels({bitrate})/Fragments(video={start time})" >
		 * 
		 * </StreamIndex>
		 */
		StringBuilder builder = new StringBuilder();
		
		builder.append("<");
		builder.append(HSSConstants.STREAM_INDEX_ELEMENT_NAME);
		builder.append(" ");
		builder.append(HSSConstants.STREAM_INDEX_TYPE_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(type);
		builder.append("\" ");
		builder.append(HSSConstants.STREAM_INDEX_INDEX_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(index);
		builder.append("\" ");
		if(language.length()>0)
		{
			builder.append(HSSConstants.STREAM_INDEX_LANGUAGE_PROPERTY_NAME);
			builder.append("=\"");
			builder.append(language);
			builder.append("\" ");
		}
		if(name.length()>0)
		{
			builder.append(HSSConstants.STREAM_INDEX_NAME_PROPERTY_NAME);
			builder.append("=\"");
			builder.append(name);
			builder.append("\" ");
		}
		builder.append(HSSConstants.STREAM_INDEX_CHUNKS_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(numberOfChunks);
		builder.append("\" ");
		builder.append(HSSConstants.STREAM_INDEX_QUALITY_LEVELS_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(numberOfQualityLevels);
		builder.append("\" ");
		if(this.type.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO))
		{
			if(maxWidth>0)
			{
				builder.append(HSSConstants.STREAM_INDEX_MAX_WIDTH_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(maxWidth);
				builder.append("\" ");
			}
			if(maxHeight>0)
			{
				builder.append(HSSConstants.STREAM_INDEX_MAX_HEIGHT_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(maxHeight);
				builder.append("\" ");
			}
			if(displayWidth>0)
			{
				builder.append(HSSConstants.STREAM_INDEX_DISPLAY_WIDTH_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(displayWidth);
				builder.append("\" ");
			}
			if(displayHeight>0)
			{
				builder.append(HSSConstants.STREAM_INDEX_DISPLAY_HEIGHT_PROPERTY_NAME);
				builder.append("=\"");
				builder.append(displayHeight);
				builder.append("\" ");
			}
		}
		builder.append(HSSConstants.STREAM_INDEX_URL_FORMAT_PROPERTY_NAME);
		builder.append("=\"");
		builder.append(urlFormat);
		builder.append("\" ");
		builder.append(">\n");
		
		for(QualityLevel qualityLevel: qualityLevels)
		{
			builder.append(qualityLevel.toString());
		}
		
		for(Chunk chunk: chunks)
		{
			builder.append(chunk.toString());
		}
		
		builder.append("</");
		builder.append(HSSConstants.STREAM_INDEX_ELEMENT_NAME);
		builder.append(">");
		
		return builder.toString();
	}
}
