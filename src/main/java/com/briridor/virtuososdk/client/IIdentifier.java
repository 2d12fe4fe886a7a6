package com.briridor.virtuososdk.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;

/**
 * Identifies one item the SDK keeps: a file (type 1), a segmented asset (type 4) or a feed (type 5).
 */
public interface IIdentifier extends Parcelable {

	/**
	 * Rebuilds any identifier from a parcel; the type written first picks the class.
	 */
	public static final Parcelable.Creator<IIdentifier> CREATOR = new Parcelable.Creator<IIdentifier>() {
		@Override
		public IIdentifier createFromParcel(Parcel in) {
			int start = in.dataPosition();
			int type = in.readInt();
			in.setDataPosition(start);
			switch (type) {
			case 1:
				return new VirtuosoFile(in);
			case 4:
				return new VirtuosoSegmentedFile(in);
			case 5:
				return new VirtuosoFeed(in);
			default:
				return null;
			}
		}

		@Override
		public IIdentifier[] newArray(int size) {
			return new IIdentifier[size];
		}
	};

	/**
	 * @return the row id of the item
	 */
	int getId();

	/**
	 * @return the unique id the SDK gave the item
	 */
	String getUuid();

	/**
	 * @return 0 identifier, 1 file, 4 segmented asset, 5 feed
	 */
	int getType();
}
