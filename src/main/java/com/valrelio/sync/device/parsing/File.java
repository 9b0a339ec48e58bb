package com.valrelio.sync.device.parsing;

import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.utils.Crc16;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reassembles a file received as 20-byte packets. Bytes go to the stream and the CRC as they
 * arrive; after the header's packet count, the CRC is checked and onFileRead parses the result.
 */
public class File {
    private final OutputStream mOutputStream;

    private int mCurrentPacket = 0;

    private FileHeader mHeader;

    private final Crc16 mCrcCalculator = new Crc16();

    public File(final OutputStream outstream) {
        mOutputStream = outstream;
    }

    public void setHeader(final FileHeader header) {
        mHeader = header;
    }

    public void addData(final byte[] packet) throws DeviceInteractionException {
        if (mHeader == null) {
            throw new DeviceInteractionException("Please specify a file header");
        }
        // The counter is pre-incremented, so the first packet is number 1. A header must be set
        // before any packet arrives.
        final boolean isLastPacket = ++mCurrentPacket == mHeader.getPackets();

        // calculate the packet size; default is 20; it varies for the last
        // packet, so does for
        // the whole files when the size is > 64k
        int size = 20;
        if (isLastPacket) {
            // When the packet count exceeds 3200 (over 64000 bytes), the last packet is taken
            // whole. Otherwise the last packet holds size % 20 bytes: size 45 in 3 packets gives
            // 5, and a remainder of 0 means a full 20.
            if (mHeader.getPackets() * 20 > 64000) {
                size = packet.length;
            }
            else {
                final int lastPacketSize = mHeader.getSize() % 20;
                if (lastPacketSize != 0) {
                    size = lastPacketSize;
                }
            }
        }

        // Longer packets are cut to size, while shorter ones throw.
        if (packet.length < size) {
            throw new DeviceInteractionException("Failed block N=" + mCurrentPacket + " size=" + packet.length,
                    new IOException());
        }

        try {
            mOutputStream.write(packet, 0, size);
        }
        catch (final IOException e) {
            throw new DeviceInteractionException("Failed to write into output stream", e);
        }

        // The CRC covers exactly the bytes written to the stream.
        mCrcCalculator.add(packet, 0, size);

        // we checked earlier that header should not be null
        if (mCurrentPacket >= mHeader.getPackets()) {
            // file is transferred
            checkCrc();
            // this will read data from the output stream and parse it into the
            // object view
            onFileRead(mOutputStream);
        }
    }
    
    private void checkCrc() throws DeviceInteractionException  {
    	final int calculatedCrc = mCrcCalculator.getValue();
        final int headerCrc= mHeader.getCrc();
        if (calculatedCrc != headerCrc) {
            throw new DeviceInteractionException("File is read but not accepted, crc failed. Expected: "
                    + headerCrc
                    + ", provided: "
                    + calculatedCrc);
        }
    }

    /**
     * Subclass hook that receives the completed stream; the default ignores it.
     */
    protected void onFileRead(final OutputStream outstream) throws DeviceInteractionException {
    }
}
