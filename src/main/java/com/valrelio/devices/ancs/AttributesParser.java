package com.valrelio.devices.ancs;

import com.valrelio.devices.ancs.enums.Attribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import timber.log.Timber;

public class AttributesParser {
    private static final String TAG = "AttributesParser";

    private final ByteBuffer mBuffer = ByteBuffer.allocate(1024);
    private int mDataSize;
    private final HashMap<Attribute, String> mValues = new HashMap<>();
    private int mNotificationId;
    private boolean mHasId = false;


    public AttributesParser() {
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Adds a block of data and tries to parse it.
     *  If the data is incomplete it keeps waiting for additional blocks.
     *  A block starting with command id 0 after all buffered data has been
     *  consumed starts a new message.
     */
    public synchronized void add(byte[] bytes) throws AncsInvalidException {

        if (bytes == null || bytes.length == 0) {
            Timber.tag(TAG).w("Empty block of data to add.");
            return;
        }

        Timber.tag(TAG).d("Added block of data. size %d", bytes.length);
        if (remaining() == 0 && bytes[0] == 0) {
            reset();
        }

        mBuffer.mark();
        mBuffer.position(mDataSize);
        mBuffer.put(bytes);
        mBuffer.reset();

        mDataSize += bytes.length;
        parse();
    }


    /**
     * Parse the header (NotificationID and CommandID) and body (list of attributes) of a Notification Provider message.
     * @throws AncsInvalidException
     */
    private void parse() throws AncsInvalidException {
        if (mBuffer.position() == 0) {
            parseHeader();
        }

        while (remaining() >= 3) {
            mBuffer.mark();
            Attribute attrId = Attribute.get(mBuffer.get());
            short strLen = mBuffer.getShort();
            Timber.tag(TAG).d("At begin of attribute %s. String len is %d", attrId, strLen);

            int remaining = remaining();
            if (remaining < strLen) {
                // Not enough data to fully read data string.
                // Rewind to the attribute start and wait for the rest of the attribute.

                Timber.tag(TAG).d("Processed %d bytes but expected %d. Waiting for the rest", remaining, strLen);
                mBuffer.reset();
                return;
            }

            final byte[] valueBytes = new byte[strLen];
            mBuffer.get(valueBytes);

            String attributeValue = new String(valueBytes);
            Timber.tag(TAG).i("Read %d bytes of attribute %s.", strLen, attrId);
            mValues.put(attrId, attributeValue);
        }

    }

    private void parseHeader() throws AncsInvalidException {
        byte cmdId = mBuffer.get();

        if (cmdId != 0) {
            throw new AncsInvalidException("Unsupported commandId " + cmdId);
        }

        mNotificationId = mBuffer.getInt();
        Timber.tag(TAG).d("Parsing header, notif id %d", mNotificationId);

        mHasId = true;
    }

    /**
     * @param attributeList attributes that must be present
     * @return true if all attrs has been already stored
     */
    public boolean isComplete(Attribute[] attributeList) {
        if (!mHasId) return false;

        for(Attribute attr: attributeList) {
            if (!mValues.containsKey(attr)) return false;
        }

        return true;
    }

    public String getAttr(Attribute id) {
        return mValues.get(id);
    }

    private int remaining() {
        return mDataSize - mBuffer.position();
    }

    private void reset() {
        Timber.tag(TAG).d("reset");

        mValues.clear();

        mBuffer.position(0);
        mDataSize = 0;

        mHasId = false;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

}
