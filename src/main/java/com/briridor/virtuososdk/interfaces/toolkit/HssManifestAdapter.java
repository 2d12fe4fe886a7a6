/*
 * Wraps a parsed manifest and its source URL so they can be read through IHssManifest. The
 * duration, timescale and stream-index getters each forward straight to the wrapped manifest.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;

import java.net.URL;
import java.util.List;

final class HssManifestAdapter implements IHssManifest
{
    final URL url;
    final Manifest manifest;
    
    public HssManifestAdapter(Manifest _m, URL _u)
    {
		manifest = _m;
        url = _u;
    }
    
    public long getDuration()
    {
        return manifest.duration();
    }
    
    public long getTimescale()
    {
        return manifest.timescale();
    }
    
    public List<StreamIndex> getStreamIndices()
    {
        return manifest.streamIndices();
    }
    
    
    
}
