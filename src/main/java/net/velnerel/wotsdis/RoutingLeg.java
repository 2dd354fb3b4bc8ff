package net.velnerel.wotsdis;

import android.os.Parcel;
import android.os.Parcelable;

class RoutingLeg implements Parcelable
{
	/**
	 * Fields are read in exactly the order writeToParcel writes them. Changing the order on one
	 * side only misaligns every later field.
	 */
	public static final Parcelable.Creator<RoutingLeg> CREATOR = new Parcelable.Creator<RoutingLeg>() {
        public RoutingLeg createFromParcel(Parcel in) {
            RoutingLeg p = new RoutingLeg();
            p.idname = in.readInt();
            p.distance = in.readFloat();
            p.name = in.readString();
            // The boolean travels as an int: 1 for true, 0 for false.
            p.roundabout = (in.readInt()!=0);
            p.cross = in.readFloat();
            p.ptx = in.readInt();
            p.pty = in.readInt();
            p.idx = in.readInt();
            p.idxend = in.readInt();
            p.axi = in.createIntArray();
            
            return p;
        }

        public RoutingLeg[] newArray(int size) {
            return new RoutingLeg[size];
        }
    };

	int []axi;
   int idname;
   float distance;               //! distance covered in this leg
   String name;            //! name of the street
   boolean roundabout;
   float cross;                  //! crossing angle
   int ptx, pty;                 //! coordinates of the crossing point to next street
   int idx, idxend;              //! points id in the line [idx,idxend) when traversaling first node to last.
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(idname);
		dest.writeFloat(distance);
		dest.writeString(name);
		dest.writeInt(roundabout ? 1:0);
		dest.writeFloat(cross);
		dest.writeInt(ptx);
		dest.writeInt(pty);
		dest.writeInt(idx);
		dest.writeInt(idxend);
		// axi is written last to match createFromParcel. A null array round-trips as null.
		dest.writeIntArray(axi);
	}
}
