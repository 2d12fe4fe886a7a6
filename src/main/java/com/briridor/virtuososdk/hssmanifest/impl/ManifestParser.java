/*
 * Builds a Manifest from Smooth Streaming manifest XML with a DOM parser. parse reads version,
 * duration and time scale from the root element, then walks the root's direct children in document
 * order. Each StreamIndex child of type audio or video becomes a StreamIndex filled with one
 * QualityLevel per QualityLevel child and one or more Chunks per c child. Each Protection child
 * adds a Protection built from its ProtectionHeader. An absent required attribute or a non-numeric
 * value throws inside the single try block, so the result is null rather than a partly filled
 * manifest.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.InputStream;
import java.security.InvalidParameterException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a Smooth Streaming manifest (XML) into a Manifest. Any parse or validation failure makes
 * parse return null instead of throwing.
 */
final class ManifestParser
{
    /**
     * Static factory returning a fresh parser. The class has no fields, so an instance from here
     * and one from the public constructor behave the same, and one instance can be reused for many
     * parse calls.
     */
    static ManifestParser create()
    {
        return new ManifestParser();
    }

    public ManifestParser()
    {
    }

    /**
     *
     * @param in input stream for playlist data
     * @param streamUrl URL string
     * @return manifest
     */
    public Manifest parse ( InputStream in, String streamUrl )
    {
        // Stays null until the root attributes have been read, and the catch block sets it back to
        // null, so callers get either a complete Manifest or null.
        Manifest manifest = null;

        DocumentBuilder db;
        Node streamIndex;
        NamedNodeMap streamIndexAttributes;
        NamedNodeMap chunkAttributes;
        NodeList qualityLevelNodes;
        // type and qualityLevel are declared outside the loops and reassigned for every
        // StreamIndex and every QualityLevel element, so no value carries over between streams.
        String type = null;
        QualityLevel qualityLevel = null;

        try
        {
            // get the XML Document Builder instance.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse external entities where the parser supports it
            try
            {
                // Both features sit in one try, so if the factory rejects the first one, the
                // second setFeature call is skipped and parsing goes on with the factory's
                // defaults.
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            }
            catch ( ParserConfigurationException ignored )
            {
            }
            // newDocumentBuilder and the parse call that follows can throw on bad configuration or
            // malformed XML, and the outer catch turns either case into a null result.
            db = factory.newDocumentBuilder();

            // parse the InputSource using DOM parser
            Document document = db.parse( in );
            Node smoothStreamingMedia = document.getDocumentElement( );

            NamedNodeMap smoothStreamingMediaAttributes = smoothStreamingMedia.getAttributes( );
            Node timeScaleItem = smoothStreamingMediaAttributes.getNamedItem( "TimeScale" );
            // The TimeScale attribute is optional; when it is absent, 10000000 is passed to the
            // Manifest instead.
            long timeScale = timeScaleItem != null ? Long.parseLong( timeScaleItem.getNodeValue( ) ) : 10000000L;

            // MajorVersion, MinorVersion and Duration are required: getNamedItem returns null for
            // an absent attribute, the chained getNodeValue then throws NullPointerException, and
            // parse returns null.
            manifest = new Manifest(Integer.parseInt(smoothStreamingMediaAttributes.getNamedItem("MajorVersion").getNodeValue()),
                                    Integer.parseInt( smoothStreamingMediaAttributes.getNamedItem( "MinorVersion").getNodeValue() ),
                                    Long.parseLong( smoothStreamingMediaAttributes.getNamedItem( "Duration" ).getNodeValue() ),
                                    timeScale);

            NodeList smoothStreamingMediaNodes = smoothStreamingMedia.getChildNodes();
            // The child list includes whitespace text nodes, so this throws only when the root has
            // no children at all. A root holding only whitespace passes and yields a Manifest with
            // no streams.
            if ( smoothStreamingMediaNodes.getLength( ) == 0 )
            {
                throw new UnsupportedException("No StreamIndex elements found.");
            }

            for (int i = 0; i < smoothStreamingMediaNodes.getLength(); i++)
            {
                streamIndex = smoothStreamingMediaNodes.item( i );

                // Node names are compared exactly, so a prefixed name such as x:StreamIndex and
                // all text or comment nodes fall through both branches and are ignored.
                if (streamIndex.getNodeName().equals( "StreamIndex" ))
                {
                    streamIndexAttributes = streamIndex.getAttributes( );

                    // Type, Chunks and Url are required. Name and Language default to the empty
                    // string, and the numeric attributes after them default to 0 when absent.
                    type = streamIndexAttributes.getNamedItem( "Type" ).getNodeValue( );
                    String name = "";
                    Node streamIndexNameItem = streamIndexAttributes.getNamedItem( "Name" );
                    if ( streamIndexNameItem != null)
                    {
                        name = streamIndexNameItem.getNodeValue( );
                    }
                    String language = "";
                    Node languageItem = streamIndexAttributes.getNamedItem( "Language" );
                    if ( languageItem != null )
                    {
                        language = languageItem.getNodeValue( );
                    }
                    int index = 0;
                    Node indexItem = streamIndexAttributes.getNamedItem( "Index" );if ( indexItem != null )
                    {
                        index = Integer.parseInt( indexItem.getNodeValue( ) );
                    }
                    // Chunks is taken from the attribute as written and is not checked against the
                    // number of c elements actually read below.
                    int chunks = Integer.parseInt( streamIndexAttributes.getNamedItem( "Chunks" ).getNodeValue( ) );

                    int qualityLevels = 0;
                    Node qualityLevelsItem = streamIndexAttributes.getNamedItem( "QualityLevels" );
                    if ( qualityLevelsItem != null )
                    {
                        qualityLevels = Integer.parseInt( qualityLevelsItem.getNodeValue( ) );
                    }
                    int maxWidth = 0;
                    Node maxWidthItem = streamIndexAttributes.getNamedItem( "MaxWidth" );
                    if ( maxWidthItem != null )
                    {
                        maxWidth = Integer.parseInt( maxWidthItem.getNodeValue( ) );
                    }
                    int maxHeight = 0;
                    Node maxHeightItem = streamIndexAttributes.getNamedItem( "MaxHeight" );
                    if ( maxHeightItem != null )
                    {
                        maxHeight = Integer.parseInt( maxHeightItem.getNodeValue( ) );
                    }
                    int displayWidth = 0;
                    Node displayWidthItem = streamIndexAttributes.getNamedItem( "DisplayWidth" );
                    if ( displayWidthItem != null )
                    {
                        displayWidth = Integer.parseInt( displayWidthItem.getNodeValue( ) );
                    }
                    int displayHeight = 0;
                    Node displayHeightItem = streamIndexAttributes.getNamedItem( "DisplayHeight" );
                    if ( displayHeightItem != null )
                    {
                        displayHeight = Integer.parseInt( displayHeightItem.getNodeValue( ) );
                    }

                    // The Url value is stored unchanged and later appended to streamUrl for every
                    // chunk; no placeholder in it is expanded here.
                    String fragmentUrl = streamIndexAttributes.getNamedItem( "Url" ).getNodeValue( );

                    StreamIndex si;
                    // The type match is case-sensitive. Any type other than "audio" or "video"
                    // skips only this stream.
                    if ( type.equals( "audio" ) )
                    {
                        // Audio streams get Language but no size fields; video streams get the
                        // four size fields but no language. Both receive the declared
                        // QualityLevels count, which setNumberOfQualityLevels may replace after
                        // the children are read.
                        si = new StreamIndex( type, index, language, name, chunks, qualityLevels, fragmentUrl );
                    }
                    else if ( type.equals( "video" ) )
                    {
                        si = new StreamIndex( type, index, name, maxWidth, maxHeight, displayWidth, displayHeight, chunks, qualityLevels, fragmentUrl );
                    }
                    else
                    {
                        // All stream attributes are parsed before this point, so a stream of
                        // another type is dropped only if its Chunks and Url are present and
                        // numeric; otherwise the whole parse fails.
                        continue;
                    }

                    qualityLevelNodes = streamIndex.getChildNodes( );
                    // Whitespace text nodes count as children, so this fires only for a
                    // StreamIndex with no child nodes at all, not for one that lacks QualityLevel
                    // elements.
                    if ( qualityLevelNodes.getLength( ) == 0 )
                    {
                        throw new InvalidParameterException( "No QualityLevel elements found." );
                    }

                    // The running start time restarts at 0 for each StreamIndex and is the sum of
                    // the earlier "d" values, unless a chunk gives its own "t" start time. A chunk
                    // with "r" stands for that many chunks. For example, three chunks with d=20000000 start at
                    // 0, 20000000 and 40000000.
                    long chunkStartTime = 0;
                    // Counts the QualityLevel elements actually seen, for use when the
                    // QualityLevels attribute is absent or 0.
                    int parsedQualityLevels = 0;
                    for ( int j = 0; j < qualityLevelNodes.getLength( ); j++ )
                    {
                        Node qlNode = qualityLevelNodes.item( j );
                        // QualityLevel and c children may be interleaved and are handled in
                        // document order. Children with any other name are skipped without error.
                        if ( qlNode.getNodeName( ).equals( "QualityLevel" ) )
                        {
                            parsedQualityLevels++;
                            NamedNodeMap qualityLevelAttributes = qlNode.getAttributes( );

                            int qlIndex = 0;
                            Node qlIndexItem = qualityLevelAttributes.getNamedItem( "Index" );
                            if ( qlIndexItem != null )
                            {
                                qlIndex = Integer.parseInt( qlIndexItem.getNodeValue( ) );
                            }

                            // Bitrate is the only required QualityLevel attribute; every other one
                            // falls back to 0 or the empty string.
                            long qlBitrate = Long.parseLong( qualityLevelAttributes.getNamedItem( "Bitrate" ).getNodeValue( ) );

                            String qlFourCC = "";
                            Node qlFourCCItem = qualityLevelAttributes.getNamedItem( "FourCC" );
                            if ( qlFourCCItem != null )
                            {
                                qlFourCC = qlFourCCItem.getNodeValue( );
                            }
                            int qlMaxWidth = 0;
                            Node qlMaxWidthItem = qualityLevelAttributes.getNamedItem( "MaxWidth" );
                            if ( qlMaxWidthItem != null )
                            {
                                qlMaxWidth = Integer.parseInt( qlMaxWidthItem.getNodeValue( ) );
                            }
                            int qlMaxHeight = 0;
                            Node qlMaxHeightItem = qualityLevelAttributes.getNamedItem( "MaxHeight" );
                            if ( qlMaxHeightItem != null )
                            {
                                qlMaxHeight = Integer.parseInt( qlMaxHeightItem.getNodeValue( ) );
                            }
                            int qlWidth = 0;
                            Node qlWidthItem = qualityLevelAttributes.getNamedItem( "Width" );
                            if ( qlWidthItem != null )
                            {
                                qlWidth = Integer.parseInt( qlWidthItem.getNodeValue( ) );
                            }
                            int qlHeight = 0;
                            Node qlHeightItem = qualityLevelAttributes.getNamedItem( "Height" );
                            if ( qlHeightItem != null )
                            {
                                qlHeight = Integer.parseInt( qlHeightItem.getNodeValue( ) );
                            }
                            String codecPrivateData = "";
                            Node codecPrivateDataItem = qualityLevelAttributes.getNamedItem( "CodecPrivateData" );
                            if ( codecPrivateDataItem != null )
                            {
                                codecPrivateData = codecPrivateDataItem.getNodeValue( );
                            }

                            int samplingRate = 0;
                            Node samplingRateItem = qualityLevelAttributes.getNamedItem( "SamplingRate" );
                            if ( samplingRateItem != null )
                            {
                                samplingRate = Integer.parseInt( samplingRateItem.getNodeValue( ) );
                            }
                            int channels = 0;
                            Node channelsItem = qualityLevelAttributes.getNamedItem( "Channels" );
                            if ( channelsItem != null )
                            {
                                channels = Integer.parseInt( channelsItem.getNodeValue( ) );
                            }
                            int bitsPerSample = 0;
                            Node bitsPerSampleItem = qualityLevelAttributes.getNamedItem( "BitsPerSample" );
                            if ( bitsPerSampleItem != null )
                            {
                                bitsPerSample = Integer.parseInt( bitsPerSampleItem.getNodeValue( ) );
                            }
                            int packetSize = 0;
                            Node packetSizeItem = qualityLevelAttributes.getNamedItem( "PacketSize" );
                            if ( packetSizeItem != null )
                            {
                                packetSize = Integer.parseInt( packetSizeItem.getNodeValue( ) );
                            }
                            int audioTag = 0;
                            Node audioTagItem = qualityLevelAttributes.getNamedItem( "AudioTag" );
                            if ( audioTagItem != null )
                            {
                                audioTag = Integer.parseInt( audioTagItem.getNodeValue( ) );
                            }
                            String waveFormatEx = "";
                            Node waveFormatExItem = qualityLevelAttributes.getNamedItem( "WaveFormatEx" );
                            if ( waveFormatExItem != null )
                            {
                                waveFormatEx = waveFormatExItem.getNodeValue( );
                            }

                            // Every attribute above is parsed for both types, so a non-numeric
                            // Width on an audio level still fails the whole manifest even though
                            // the audio constructor never receives it.
                            if ( type.equals( "audio" ) )
                            {
                                qualityLevel = new QualityLevel( type, qlIndex, qlBitrate, qlFourCC, samplingRate, channels, bitsPerSample, packetSize, audioTag, codecPrivateData, waveFormatEx );
                            }
                            else if ( type.equals( "video" ) )
                            {
                                qualityLevel = new QualityLevel( type, qlIndex, qlBitrate, qlFourCC, qlMaxWidth, qlMaxHeight, qlWidth, qlHeight, codecPrivateData );
                            }

                            si.addQualityLevel( qualityLevel );

                        }
                        else if ( qlNode.getNodeName( ).equals( "c" ) )
                        {
                            chunkAttributes = qlNode.getAttributes( );
                            Node chunkNodeChunkIndexItem = chunkAttributes.getNamedItem( "n" );
                            // -1 marks a chunk without an n attribute. With n present, the repeat
                            // loop numbers the copies upward, so n=5 with r=3 gives indexes 5, 6
                            // and 7, while chunks without n all stay at -1.
                            long chunkIndex = -1;
                            if ( chunkNodeChunkIndexItem != null )
                            {
                                chunkIndex = Long.parseLong( chunkNodeChunkIndexItem.getNodeValue( ) );
                            }

                            // d is required on every chunk.
                            long chunkDuration = Long.parseLong( chunkAttributes.getNamedItem( "d" ).getNodeValue( ) );

                            Node chunkStartItem = chunkAttributes.getNamedItem( "t" );
                            if ( chunkStartItem != null )
                            {
                                // An explicit t replaces the running time, and later chunks
                                // without t continue from it. For example, t=100 and d=10 with r=2
                                // start at 100 and 110, and the next chunk without t starts at
                                // 120.
                                chunkStartTime = Long.parseLong( chunkStartItem.getNodeValue( ) );
                            }
                            Node chunkRepeatItem = chunkAttributes.getNamedItem( "r" );
                            // Defaults to one chunk when r is absent. A value of 0 or below makes
                            // the loop add no chunk and leaves the running time unchanged.
                            long chunkRepeat = chunkRepeatItem != null ? Long.parseLong( chunkRepeatItem.getNodeValue( ) ) : 1;

                            for ( long k = 0; k < chunkRepeat; k++ )
                            {
                                // The chunk URL is the caller's stream URL, a slash and the
                                // stream's Url attribute; for example, streamUrl "s" and Url "f"
                                // give "s/f".
                                Chunk chunk = new Chunk( chunkIndex < 0 ? -1 : chunkIndex + k, chunkDuration, streamUrl + "/" + fragmentUrl, chunkStartTime );
                                chunkStartTime += chunkDuration;

                                si.addChunk( chunk );
                            }
                        }
                    }
                    // A nonzero QualityLevels attribute wins even if the element count differs.
                    // When the attribute is absent or 0, the counted number is used, so three
                    // QualityLevel children with no attribute set the count to 3.
                    if ( qualityLevels == 0 && parsedQualityLevels > 0 )
                    {
                        qualityLevels = parsedQualityLevels;
                    }
                    si.setNumberOfQualityLevels( qualityLevels );
                    // The stream is added only after all of its children parse. An exception in a
                    // later stream still discards the whole manifest through the catch block.
                    manifest.addStreamIndex( si );
                }
                else if ( streamIndex.getNodeName( ).equals( "Protection" ) )
                {
                    // ProtectionHeader must be the first element child. Whitespace or comment
                    // nodes before it are skipped.
                    Node protectionHeaderNode = streamIndex.getFirstChild( );
                    // Skips text and comment nodes until the first element child. The check that
                    // follows rejects the Protection element if that child is not named
                    // ProtectionHeader or if no element child exists.
                    while ( protectionHeaderNode != null && protectionHeaderNode.getNodeType( ) != Node.ELEMENT_NODE )
                    {
                        protectionHeaderNode = protectionHeaderNode.getNextSibling( );
                    }
                    if ( protectionHeaderNode == null || !protectionHeaderNode.getNodeName( ).equals( "ProtectionHeader" ) )
                    {
                        throw new InvalidParameterException( "Did not find ProtectionHeader"
                                                                 + "in Protection element." );
                    }

                    // SystemID is required. getTextContent joins the text of all descendants, and
                    // that string is stored without any decoding.
                    String systemId = protectionHeaderNode.getAttributes( ).getNamedItem( "SystemID" ).getNodeValue( );
                    String data = protectionHeaderNode.getTextContent( );

                    Protection protection = new Protection( systemId, data );
                    manifest.addProtection( protection );
                }
            }
        }
        catch ( Exception e )
        {
            // Every exception, checked or unchecked, ends up here. It is passed to
            // CommonUtil.Log.d with this class's name and is not rethrown, so the caller only sees
            // the null return.
            CommonUtil.Log.d(getClass().getName(), "Caught and ate exception.", e);
            manifest = null;
        }

        return manifest;
    }
}
