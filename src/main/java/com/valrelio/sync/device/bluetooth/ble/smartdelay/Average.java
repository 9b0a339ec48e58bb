package com.valrelio.sync.device.bluetooth.ble.smartdelay;

/**
 * Class for calculating an average value.
 */
public class Average {
    /**
     * mCount is the number of values behind mValue; it weights mValue when new values are added.
     */
    private int mCount;
    private double mValue;

    /**
     * Initialize with already calculated value
     * @param count the count of values forming the average
     * @param value the value
     */
    public Average(int count, double value){
        mCount = count;
        mValue = value;
    }

    /**
     * Instantiates a new average
     */
    public Average() {
        mCount = 0;
        mValue = 0.;
    }

    /**
     * Add a value to the average
     * @param value the value to add
     * @param count how many times the value is counted
     */
    public void add(double value, int count){
        // A zero count leaves the mean as it is; on an empty average it would also make newCount 0
        // and the division give NaN.
        if (count == 0)
            return;

        int newCount = mCount + count;
        // Weighted running mean. Example: mean 4.0 over 2 values, add 10 once: 4*2/3 + 10/3 = 6.0,
        // count becomes 3.
        mValue = mValue * mCount / newCount + (value * count) / newCount;
        mCount = newCount;
    }

    public void add(double value){
        add(value, 1);
    }

    public int getCount() {
        return mCount;
    }

    /**
     * @return the current average value
     */
    public double getValue(){
        return mValue;
    }

}
