/*
 * Turns a raw speed in bytes per second into a display value and a unit label, stepping up by
 * factors of 1024 from B/S through KB/S and MB/S to GB/S. Callers read the public value and unit
 * fields of the returned object.
 */
package app.speed;

import java.text.DecimalFormat;

public class SpeedValue {
    public String value;
    public String unit;

    SpeedValue(String resultValue, String resultUnit){
        this.value = resultValue;
        this.unit = resultUnit;
    }

    /**
     * Divides by 1024 until the value drops below 1024. B/S and KB/S values are whole numbers and
     * MB/S and GB/S values get one decimal; for example, 1536 becomes 1.5 and then "2" KB/S. Zero
     * is reported as "0" KB/S, negative input stays in the B/S branch, and 1024 GB/S or more
     * returns null.
     */
    public static SpeedValue formatSpeed(float speed) {
        DecimalFormat df1 = new DecimalFormat("0");//格式化小数
        DecimalFormat df2 = new DecimalFormat("0.0");//格式化小数
        double speed2 = speed;
        if(speed == 0){
            return new SpeedValue("0","KB/S");
        }
        if(speed < 1024){
            return new SpeedValue(df1.format(speed2),"B/S");
        }
        speed2 = speed / 1024.0;//kb
        if(speed2 < 1024){
            return new SpeedValue(df1.format(speed2),"KB/S");
        }
        speed2 = speed2 / 1024.0;
        if(speed2 < 1024){
            return new SpeedValue(df2.format(speed2),"MB/S");
        }
        speed2 = speed2 / 1024.0;
        if(speed2 >= 1024){
            return null;//error
        }
        return new SpeedValue(df2.format(speed2),"GB/S");
    }
}
