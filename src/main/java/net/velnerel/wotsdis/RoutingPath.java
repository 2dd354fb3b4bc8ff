/*
 * Bundles a computed route so it can pass through a Parcel. It holds flat int arrays, nested
 * arrays of RoutingLeg and RoutingOther, and three trailing scalars. createFromParcel reads the
 * fields in exactly the order writeToParcel writes them, and reordering either side breaks the
 * round trip.
 */
package net.velnerel.wotsdis;

import android.os.Parcel;
import android.os.Parcelable;

class RoutingPath implements Parcelable
{
	public static final Parcelable.Creator<RoutingPath> CREATOR = new Parcelable.Creator<RoutingPath>() {
        public RoutingPath createFromParcel(Parcel in) {
            RoutingPath p = new RoutingPath();
            p.points = in.createIntArray();
            p.ids = in.createIntArray();
            p.idxs = in.createIntArray();
            p.idnames = in.createIntArray();
            // The typed arrays are rebuilt through each element class's own CREATOR, so RoutingLeg
            // and RoutingOther must each keep their read and write orders matched as well.
            p.legs = in.createTypedArray(RoutingLeg.CREATOR);
            p.others = in.createTypedArray(RoutingOther.CREATOR);
            p.last_idx = in.readInt();
            p.last_distance = in.readFloat();
            p.total_distance = in.readFloat();
            
            return p;
        }

        public RoutingPath[] newArray(int size) {
            return new RoutingPath[size];
        }
    };

	int []points;
	int []ids;
	int []idxs;

	int []idnames;
	
	RoutingLeg []legs;
	RoutingOther []others;

	int []dbs;
	   int last_idx;
	   float last_distance;
	   float total_distance;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeIntArray(points);
		dest.writeIntArray(ids);
		dest.writeIntArray(idxs);
		dest.writeIntArray(idnames);
		dest.writeTypedArray(legs, flags);
		dest.writeTypedArray(others, flags);
		dest.writeInt(last_idx);
		dest.writeFloat(last_distance);
		dest.writeFloat(total_distance);
	}
}
