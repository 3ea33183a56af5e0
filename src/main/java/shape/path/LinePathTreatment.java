/*
 * Adds a straight line of the given length along the x axis.
 */
package shape.path;

public class LinePathTreatment {
	
	boolean isRounded()
	{
		return false;
	}
	
	
	public void addLine(float length, float center, float interpolation, ShapePath shapePath){
		  shapePath.lineTo(length, 0.0F);
	}
}
