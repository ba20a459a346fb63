/*
 * Static numeric helpers cover statistics over float lists, bit flags on ints and on int bean
 * properties read and written through BeanUtils, decimal rounding and comparison, unsigned
 * conversions, byte sums and great-circle distance. The list statistics return 0 for a null or
 * empty list, and the index finders return -1.
 */
package com.ixvoria.utils;

import com.ixvoria.base.bean.ErrorMessage;

import java.util.List;

public class MathUtils {

    /**
     * Computed in float as sum divided by count, e.g. [1, 2, 4] gives 7 / 3.
     */
    public static float average(List<Float> data) {
        if (ValidateUtils.isEmpty(data)) {
			return 0;
		}
		return sum(data) / data.size();
    }

    public static float sum(List<Float> data) {
        float sum = 0;
        if (!ValidateUtils.isEmpty(data)) {
            for (Float oneData : data) {
                sum += oneData;
            }
        }
        return sum;
    }

    /**
     * Divides by n rather than n - 1, e.g. [1, 3] has average 2 and variance (1 + 1) / 2 = 1.
     */
    public static float variance(List<Float> data) {
        if (ValidateUtils.isEmpty(data)) {
			return 0;
		}
		float average = average(data);
        float variance = 0;
        for (Float oneData : data) {
            variance += Math.pow(oneData - average, 2);
        }
        variance /= data.size();
        return variance;
    }

    public static float high(List<Float> data) {
        if (ValidateUtils.isEmpty(data)) {
			return 0;
		}
		return data.get(highIndex(data));
    }

    /**
     * The strict comparison keeps the first position on ties, e.g. [2, 5, 5] gives 1.
     */
    public static int highIndex(List<Float> data) {
        if (ValidateUtils.isEmpty(data)) {
			return -1;
		}
		int highIndex = 0;
        for (int i = 0; i < data.size(); i++) {
            if (i == 0) {
				highIndex = 0;
			} else {
                float high = data.get(highIndex);
                float current = data.get(i);
                highIndex = high < current ? i : highIndex;
            }
        }
        return highIndex;
    }

    public static float low(List<Float> data) {
        if (ValidateUtils.isEmpty(data)) {
			return 0;
		}
		return data.get(lowIndex(data));
    }

    /**
     * Same as highIndex with the comparison reversed; ties also keep the first position.
     */
    public static int lowIndex(List<Float> data) {
        if (ValidateUtils.isEmpty(data)) {
			return -1;
		}
		int lowIndex = 0;
        for (int i = 0; i < data.size(); i++) {
            if (i == 0) {
				lowIndex = 0;
			} else {
                float low = data.get(lowIndex);
                float current = data.get(i);
                lowIndex = low > current ? i : lowIndex;
            }
        }
        return lowIndex;
    }

    /**
     * bit is a mask, so any mask bit present in value makes this true, e.g. value 6 with bit 2
     * gives true.
     */
    public static boolean isBitSet(int value, int bit) {
        return (value & bit) > 0;
    }

    public static int setBit(int value, int bit) {
        return value | bit;
    }

    public static int unsetBit(int value, int bit) {
        return value & ~ bit;
    }

    /**
     * Reads the int property, sets the mask bits and writes the property back.
     */
    public static void setBit(Object entity, String property, int bit) throws ErrorMessage {
        BeanUtils.setProperty(entity, property, MathUtils.setBit(BeanUtils.getIntProperty(entity, property), bit));
    }

    public static boolean isBitSet(Object entity, String property, int bit) {
        return MathUtils.isBitSet(BeanUtils.getIntProperty(entity, property), bit);
    }

    public static void unsetBit(Object entity, String property, int bit) throws ErrorMessage {
        BeanUtils.setProperty(entity, property, MathUtils.unsetBit(BeanUtils.getIntProperty(entity, property), bit));
    }

    /**
     * Scales, rounds and scales back, e.g. 3.14159 with 2 digits gives 314.159, then 314, then
     * 3.14; a negative count rounds left of the point, e.g. 1234 with -2 gives 1200.
     */
    public static double round(double number, int digitalNum) {
        double multiple = Math.pow(10, digitalNum);    // can not use 10 ^ 2
        return Math.round(number * multiple) / multiple;
    }

    public static float round(float number, int digitalNum) {
        return (float) MathUtils.round((double) number, digitalNum);
    }

    /**
     * Both numbers are rounded to the same digits and compared as scaled longs, e.g. 1.001 and
     * 1.004 at 2 digits are both 100 and count as the same.
     */
    public static boolean isSame(double number1, double number2, int digitalNum) {
        double multiple = Math.pow(10, digitalNum);    // can not use 10 ^ 2
        return (long) (round(number1, digitalNum) * multiple) == (long) (round(number2, digitalNum) * multiple);
    }

    public static boolean isSame(float number1, float number2, int digitalNum) {
        return MathUtils.isSame((double) number1, (double) number2, digitalNum);
    }

    /**
     * Keeps the low 8 bits, e.g. -1 becomes 255.
     */
    public static int toUnsignedByte(int value) {
        return 0xFF & value;
    }

    public static int toUnsignedShort(int value) {
        return 0xFFFF & value;
    }

    /**
     * e.g. -1 becomes 4294967295.
     */
    public static long toUnsignedLong(int value) {
        return Integer.toUnsignedLong(value);
    }

    public static void addInt(Object target, Object addition, String property) throws ErrorMessage {
        BeanUtils.setProperty(target, property,
                BeanUtils.getIntProperty(target, property) + BeanUtils.getIntProperty(addition, property));
    }

    public static void addFloat(Object target, Object addition, String property) throws ErrorMessage {
        BeanUtils.setProperty(target, property,
                BeanUtils.getFloatProperty(target, property) + BeanUtils.getFloatProperty(addition, property));
    }

    public static void addDouble(Object target, Object addition, String property) throws ErrorMessage {
        BeanUtils.setProperty(target, property,
                BeanUtils.getDoubleProperty(target, property) + BeanUtils.getDoubleProperty(addition, property));
    }

    /**
     * len is treated as an exclusive end index rather than a count, e.g. offset 2 and len 5 sum
     * indexes 2 to 4; each byte counts as 0 to 255 and the loop also stops at the array's end.
     */
    public static final int sum(byte[] data, int offset, int len) {
        int sum = 0;
        for (int i = offset; i < len && i < data.length; i++) {
            sum = sum + (0xFF & data[i]);
        }
        return sum;
    }


    // 地球半径，单位：千米
    private static double EARTH_RADIUS = 6371.393;

    private static double rad(double d)
    {
        return d * Math.PI / 180.0;
    }

    /**
     * 计算两个经纬度之间的距离
     *
     * @return 距离，单位：米
     */
    public static double getDistance(double lat1, double lng1, double lat2,
                                     double lng2)
    {
        // Uses the haversine formula on degree inputs converted to radians.
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        // Multiplying by the radius in kilometres gives kilometres; times 1000 and Math.round give
        // whole metres.
        s = s * EARTH_RADIUS;
        s = Math.round(s * 1000);
        return s;
    }



}
