/*
 * Describes a source that turns a string key into a bound value and can dump its state. Each
 * implementation is Parcelable and reports a BindableType whose byte marker gives a flat,
 * serializable tag for it.
 */
package com.evrinor.videa.module.core.databinding;

import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;

public interface Bindable extends Parcelable{
	/**
	 * <p>This enum contains a representation of each concrete Bindable in a flattened, non-polymorphic,
	 * and efficiently serializable form.</p>
	 */
	enum BindableType{
        SYSTEM((byte)0),
        SESSION((byte)1),
        LOCAL_STORAGE((byte)2),
        APP_INFO((byte)3),
        USER_PROFILE((byte)4),
        SCREEN((byte)5),
        COMPONENT((byte)6),

		JSON((byte)20),
        VIDEA((byte)21),
        THE_PLATFORM((byte)22),
        THE_PLATFORM_ENTERTAINMENT((byte)23),
        TRUELOGIC((byte)24),
        GENERIC_JSON((byte)25),
        AKAMAI_PVOC_ITEM((byte)26),
        TVN((byte)27),
        AKAMAI_INFINITE_EDGE_ITEM((byte)28);

		private final byte marker;

		BindableType(byte marker){
			this.marker = marker;
		}

		public byte getMarker(){
			return marker;
		}

		/**
		 * Scans every constant in declaration order, e.g. marker 3 returns APP_INFO and marker 21
		 * returns VIDEA.
		 */
		public static BindableType fromMarker(byte marker){
			for(BindableType type : BindableType.values()){
				if(type.marker == marker){
					return type;
				}
			}

			// Any marker that matches no constant, such as 10, throws instead of returning null.
			throw new NullPointerException("Could not determine BindableType from byte marker");
		}
	}

	String bindValue(String key);
	BindableType getType();

	void dump(OutputStream output) throws IOException;
}
