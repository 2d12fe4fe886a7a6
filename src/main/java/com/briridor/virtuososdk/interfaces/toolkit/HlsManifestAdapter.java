/*
 * Wraps a parsed playlist together with its source URL, a sequence number, a label and an opaque
 * context object, so they can be read through IHlsManifest. The URL, sequence, label and context
 * are fixed at construction and returned as given. The other getters forward to the wrapped
 * playlist.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class HlsManifestAdapter implements IHlsManifest
{
    final URL url;
    final Playlist playlist;
	final int sequence;
	final String label;
	final Object context;
	
    public HlsManifestAdapter(Playlist _m, URL _u, int _s, String _t, Object _c)
    {
		playlist = _m;
        url = _u;
		label = _t;
		sequence = _s;
		context = _c;
    }
    
    public List<Element> getElements()
    {
        // A null playlist gives a new empty list, so callers can iterate the result without
        // checking for null.
        if(playlist==null) return new ArrayList<Element>();
        return playlist.getElements();
    }
    
    public int getTargetDuration()
    {    
        // Reports 0 when there is no playlist.
        if(playlist==null) return 0;
        return playlist.getTargetDuration();
    }
    
    public URL getUrl()
    {
        return url;
    }
    
    public String getVersion()
    {
        return playlist.getVersion();
    }
    
    public String getType()
    {
        return playlist.getType();
    }

	public int getSequence()
	{
		return sequence;
	}

	public String getLabel()
	{
		return label;
	}
	
	public Object getContext()
	{
		return context;
	}
}
