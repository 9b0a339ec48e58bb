/*
 * Operations that Touch2Connection delegates to: writes of membership, favourites, dynamic data,
 * single-course chunks and update data, the update trigger, and reads of the course list, rounds
 * and logs.
 */
package com.valrelio.sync.device.touch2;

import com.valrelio.sync.device.exceptions.DeviceInteractionCodeException;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;

import java.io.InputStream;

public interface Touch2FileWriter {
    void writeMembershipFile(InputStream file) throws DeviceInteractionException;
    /**
     * Returns the course list string that Touch2Connection passes straight to setCourseList.
     */
    String writeCourseFavourites(InputStream file) throws DeviceInteractionException;
    void writeDynamicData(byte[] file) throws DeviceInteractionException;
    void writeSingleCourse(int courseId, int total, byte[] chunk) throws DeviceInteractionException;
    void writeUpdate(InputStream file) throws DeviceInteractionException;
    void update() throws DeviceInteractionException;
    String getCourseList();
    void setCourseList(String list);
    String getRounds() throws DeviceInteractionCodeException;
    void resetRounds();
    String getLogs() throws DeviceInteractionException;
}
