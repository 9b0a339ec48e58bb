/*
 * Decodes a block laid out as the mode at byte 0, then a little-endian 32-bit latitude at bytes 1
 * to 4 and longitude at bytes 5 to 8; getMode throws for unknown mode codes.
 */
package com.valrelio.sync.device.parsing;

public class LocationInfo {   
	  private final DataBlock mLocationBlock;

	    public LocationInfo(final DataBlock locationBlock) {
	        mLocationBlock = locationBlock;
	    }
	    
	    
	    public DeviceMode getMode() {
	        return DeviceMode.fromIntValue(mLocationBlock.readUint8(0));
	    }
	    
	    
	    public int getLatitude() {
	    	return mLocationBlock.readUint32(1);
	    }
	    
	    
	    public int getLongitude() {
	    	return mLocationBlock.readUint32(5);
	    }
}
