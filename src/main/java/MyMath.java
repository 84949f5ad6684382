public class MyMath {

	public MyMath() {
	}
	
	// Deg to radians!
	public static double toRadians(double alfa) {
        // Converts degrees to radians, for example 30 gives about 0.5236.
        return alfa*Math.PI/180;

	}

}
