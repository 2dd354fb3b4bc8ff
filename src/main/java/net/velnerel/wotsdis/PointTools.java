/*
 * Small vector helpers on 3-element float arrays and 3 by 3 matrices held in 9-element arrays,
 * plus orientation from the device's sensor rotation matrix. Results go into caller-supplied
 * arrays. orientation() writes into the shared static outR, so each call overwrites it.
 */
package net.velnerel.wotsdis;

import android.hardware.SensorManager;
import android.util.FloatMath;

class PointTools {
	
	static float outR[] = new float[9];
	
	static float vectorModule(float[] m) {
		return FloatMath.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
    }
	
	static void vectorNormalize(float[] m) {
		// A zero-length vector makes mod infinite, which turns the components into NaN or
		// infinity.
		float mod = 1 / vectorModule(m);
		m[0]*=mod; m[1]*=mod; m[2]*=mod;
    }
	
    /**
     * Cross product m × p. res must be a separate array, because later lines read m and p after
     * earlier lines have written res.
     */
    static void vectorMulVec(float[] res, float[] m, float[] p) {
		res[0] = m[1]*p[2] - m[2]*p[1];
		res[1] = p[0]*m[2] - p[2]*m[0];
		res[2] = m[0]*p[1] - m[1]*p[0];
    }

	static float vectorDot(float[] m, float[] p) {
		return m[0]*p[0] + m[1]*p[1] + m[2]*p[2];
	}

	static void vectorMul(float[] m, float p) {
		m[0]*=p; m[1]*=p; m[2]*=p;
	}
	
	/* Multiply m[3][3] matrix x p[3] */
	static void matrixMul(float res[], float m[], float[] p) {
		res[0] = m[0]*p[0] + m[3]*p[1] + m[6]*p[2]; 
		res[1] = m[1]*p[0] + m[4]*p[1] + m[7]*p[2]; 
		res[2] = m[2]*p[0] + m[5]*p[1] + m[8]*p[2]; 
	}

	/* Multiply inverse of m[3][3] matrix x p[3] */
	static void matrixInvMul(float res[], float m[], float[] p) {
		// Reading m by rows gives the transpose of matrixMul's product. That equals the inverse
		// only when m is orthonormal, as a rotation matrix is.
		res[0] = m[0]*p[0] + m[1]*p[1] + m[2]*p[2]; 
		res[1] = m[3]*p[0] + m[4]*p[1] + m[5]*p[2]; 
		res[2] = m[6]*p[0] + m[7]*p[1] + m[8]*p[2]; 
	}
	
	static float[] orientation(float[] point, float[] R) {
        float[] orientation = new float[3];
        
    	SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
    	SensorManager.getOrientation(outR, orientation);
    	return orientation;
    }
	
	static void computeRotationMatrix(float[] Rto) {
		float[] acc = new float[3],vn = new float[3];		
		WotsDisTabActivity.getSensValues(acc,vn);
        float[] I = new float[9];
        SensorManager.getRotationMatrix(Rto, I, acc, vn);
	}	

}
