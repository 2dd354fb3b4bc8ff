/*
 * Carries two int arrays, id and db, across an Android Parcel. The creator reads them in the same
 * order writeToParcel writes them, so any change to one side needs the same change on the other.
 */
package net.velnerel.wotsdis;

import android.os.Parcel;
import android.os.Parcelable;

class RoutingOther implements Parcelable
{
	public static final Parcelable.Creator<RoutingOther> CREATOR = new Parcelable.Creator<RoutingOther>() {
        public RoutingOther createFromParcel(Parcel in) {
            RoutingOther p = new RoutingOther();
            p.id = in.createIntArray();
            p.db = in.createIntArray();
            
            return p;
        }

        public RoutingOther[] newArray(int size) {
            return new RoutingOther[size];
        }
    };

	/**
	 * Goes into the parcel before db. A null array written with writeIntArray comes back from
	 * createIntArray as null.
	 */
	int []id;
	int []db;            //! street number where the other is linked to (axis on db)

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeIntArray(id);
		dest.writeIntArray(db);
	}
}
