/*
 * Holds one map entity as mutable public fields with no constructor or behaviour. Beside the
 * fields sit fifteen int type codes, 0 through 14, for entity kinds passed across the JNI boundary
 * with native code. Code 0 is the null kind. Callers fill and read the fields directly.
 */
package net.velnerel.wotsdis;

class MapEntity {
	/********************************************************************/
	/*                                                                  */
	/* Tipos de entidades que manejan JNI                               */
	/*                                                                  */
	/********************************************************************/

	final static int
	TypeJNIEntityNull        =  0,
	TypeJNIEntityPoint       =  1,
	TypeJNIEntityCity        =  2,
	TypeJNIEntityPoly        =  3,
	TypeJNIEntitySurface	 =  4,
	TypeJNIEntityRoad		 =  5,
	TypeJNIEntityMar         =  6,
	TypeJNIEntityCoastLine	 =  7,
	TypeJNIEntityChar        =  8,
	TypeJNIEntityAxi         =  9,
	TypeJNIEntityPlaza       = 10,
	TypeJNIEntityRoutePoint  = 11,
	TypeJNIEntityTextRotate  = 12,
	TypeJNIEntityRectangle   = 13,
	TypeJNIEntityPOI3D       = 14;
	
	/********************************************************************/
	/*                                                                  */
	/* Estructura de las entidades que maneja JNI                       */
	/*                                                                  */
	/********************************************************************/

	public int      entid;
	public String   name;
	public int      iddb;
	public int      layer;
	public int      color;

	/**
	 * An int, the same form as the type codes above, not an enum.
	 */
	public int type;
	public float grosor;
	public boolean surface;
	public int []points;
	public int iparam;

}
