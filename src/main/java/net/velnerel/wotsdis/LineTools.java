package net.velnerel.wotsdis;

/* Funciones de puntos linea */

class LineTools {
	
	/**
	 * Sentinel for vertical lines (x1 == x2) and coincident points. Callers compare against it
	 * with ==.
	 */
	private static final float ValorError=-1E30f;
	
	private static float determinante(int x1,int y1, int x2,int y2) {
		return (x1*y2 - x2*y1);
	}

	/**
	 * Slope of the line through both points, e.g. (1,3),(3,7) gives (3-7)/(1-3) = 2.
	 */
	public static float valorA(int x1,int y1, int x2,int y2) {
		return (x1==x2 ? ValorError : (float)(y1-y2)/(float)(x1-x2));
	}
	
	/**
	 * Intercept b of y = a*x + b, e.g. (1,3),(3,7): determinant 1*7-3*3 = -2, over 1-3 = -2, gives
	 * b = 1.
	 */
	public static float valorB(int x1,int y1, int x2,int y2) {
		return (x1==x2 ? ValorError : (float)determinante(x1,y1,x2,y2)/(float)(x1-x2));
	}
	
	/**
	 * For sloped lines this returns the squared vertical residual (a*x - y + b)^2, not the
	 * perpendicular distance. Horizontal and vertical lines use the squared offset along one axis.
	 */
	public static float distanceSQ(int x,int y, int x1,int y1, int x2,int y2) {
	   float a = valorA(x1,y1,x2,y2),
	   		b = valorB(x1,y1,x2,y2),dist;
	   if (a != ValorError) {
		   if (a != 0)
			   dist = (x*a-y+b)*(x*a-y+b); 			/* recta Y=Ax+b        */
		   else dist = (y-y1)*(y-y1);               /* recta horizontal    */
	   }
	   else dist = (x-x1)*(x-x1);       /* recta vertical      */
	   return Math.abs(dist);
	}

	/* =============================================================================== */
	/* funciones auxiliares (lineas) */
	public static float lineinrange(int x1,int y1, int x2,int y2, int x,int y, float distance) {
		return ValorError;
	}

	public static float pointinrange(int[] coords, int x,int y, float distance) {
	  for(int i=2;i<coords.length;i+=2) {
		  int x1=coords[i-2],y1=coords[i-1],x2=coords[i],y2=coords[i+1];
		  lineinrange(x1, y1, x2, y2, x, y, distance);
	  }

	  return 0;
	}

	/* lambda, pertanece al rango si esta entre 0 y 1.
	 * 0 -> x1,y1   1 -> x2,y2   0.5 -> media entre ambos   
	 * Devuelve lambda, o ValorError (de la funcion) si son valores incorrectos.
	 */
	public static float lambda(int x1,int y1, int x2,int y2, int x,int y) {
		float vx,vy,a,b,ap,bp,c,cp,det,lambda;

		vx = x2 - x1;
		vy = y2 - y1;

		a = -vy;
		b = -vx;
		ap = vx;
		bp = -vy;
		c = x1 - x;
		cp = y1 - y;

		det = b*ap - a*bp;

		if(det != 0)
			lambda = (-cp*a + c*ap)/det;
		else
			lambda = ValorError;  /* los dos puntos coinciden */

		return lambda;	
	}
	

	/* Obtiene el punto mas cercano a x,y en la recta dibujada por dos puntos [x1,y1,x2,y2]
	 * Devuelve {x, y, lambda} */
	public static float[] nearpoint(int x1,int y1, int x2,int y2, int x,int y) {
		// With coincident endpoints lambda is ValorError, but x2-x1 and y2-y1 are 0, so the point
		// stays (x1,y1) and only rep[2] carries the sentinel.
		float lambda = lambda(x1, y1, x2, y2, x, y);
		float pfx = x1+(x2-x1)*lambda;
		float pfy = y1+(y2-y1)*lambda;
		
		float[] rep = new float[3];
		rep[0] = pfx;
		rep[1] = pfy;
		rep[2] = lambda;
		return rep;
	 }
	
	
	public static float distance(int x1, int y1, int x2, int y2){
	    float dx = x2 - x1;
	    float dy = y2 - y1;
	    return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/* Punto de cruce de los tramos [x1,y1,x2,y2] y [x3,y3,x4,y4], o null si no se cruzan. */
	public static int[] intersection(int x1,int y1, int x2,int y2, int x3,int y3, int x4,int y4) {
		double d = (double)(x2-x1)*(y4-y3) - (double)(y2-y1)*(x4-x3);
		if (d == 0)
			return null;
		double t = ((double)(x3-x1)*(y4-y3) - (double)(y3-y1)*(x4-x3)) / d;
		double u = ((double)(x3-x1)*(y2-y1) - (double)(y3-y1)*(x2-x1)) / d;
		if (t < 0 || t > 1 || u < 0 || u > 1)
			return null;
		return new int[] {(int)Math.round(x1+t*(x2-x1)), (int)Math.round(y1+t*(y2-y1))};
	}

	/* Devuelve la longitud total de la polilinea */
	public static float abs(int[] pcoords) {
		float dist = 0;
		for(int i=0;i<pcoords.length-3;i+=2){
			dist+=distance(pcoords[i],pcoords[i+1],
			                   pcoords[i+2],pcoords[i+3]);
		}
        return dist;
  }

  /* Busca, a partir del tramo "idxpt", el primer tramo que pase a menos de rangeFind de (x,y).
   * Devuelve {x, y, distancia recorrida, distancia a (x,y), distancia al inicio del tramo, indice del tramo}
   * o null si no lo encuentra. */
  public static float[] findrange(int[] coords, int x, int y, int rangeFind, int idxpt, float distance) {
	  int count=0;
	  // A start past the last full segment restarts at segment 0 with distance reset. The caller's
	  // distance only counts for a valid idxpt.
	  int i = idxpt*2;
	  if (i>=coords.length-3) { i=0; distance = 0; }
	  
	  // Capped at coords.length/2 iterations, so a lap with no match ends after wrapping.
	  while (count<coords.length/2) {
		  count++;
		  int x1 = coords[i],y1 = coords[i+1],
		      x2 = coords[i+2],y2 = coords[i+3];
		  
		  int lrl=Math.min(x1, x2)-rangeFind, lrr=Math.max(x1, x2)+rangeFind,
		  	  lrt=Math.min(y1, y2)-rangeFind, lrb=Math.max(y1, y2)+rangeFind;
		  float dist_leg = distance(x1, y1, x2, y2);
		  
		  // Cheap bounding box, widened by rangeFind on every side, checked before the projection.
		  if (lrl<=x && lrr>=x && lrt<=y && lrb>=y) {
			  // Tenemos que ver si el perpendicular se va del polígono 
			  // o si el punto esta cerca del extremo
			  float[] pars = nearpoint(x1, y1, x2, y2, x, y);
			  float lambda = pars[2];
			  // Also accepts a start point within range, which catches corners where the
			  // perpendicular falls outside both neighbouring segments.
			  if ( (lambda>=0 && lambda<=1) || distance(x1, y1, x, y)<rangeFind ) {
				float erry = distance(x,y,(int)pars[0],(int)pars[1]);
				// Travelled distance is the distance before this segment plus lambda times its
				// length, e.g. 100 + 0.5*40 = 120.
				return new float[] {pars[0],pars[1],pars[2]*dist_leg+distance,erry,distance,i/2};
			  }
		  }
		  
		  i+=2;
		  distance += dist_leg;
		  if (i>=coords.length-3) { i=0; distance=0; } // se vuelve al principio del recorrido
	  }

	  return null; 
  }

}
