/*
 * Receives notifications from a connected phone over a Bluetooth GATT notification-consumer
 * service, fetches each one's attributes and reposts it as a local Android notification, with a
 * vibration default. onServicesDiscovered finds the three service characteristics and schedules
 * monitorPhoneRunnable, which turns on notifications; onDescriptorWrite then chains the second
 * descriptor write. Notification-source events queue UIDs that readNotificationAttributes requests
 * through the control point. Data-source packets are accumulated by receiveDataBuff and parsed by
 * handledDataBuff, and timer tasks sort and post the results. Notification taps, swipes and a
 * hang-up broadcast go back to the phone through performNotificationAction.
 */
package com.valrelio.devices.ancs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.valrelio.devices.ancs.NotificationConsumerConstants.ActionID;
import com.valrelio.devices.ancs.NotificationConsumerConstants.CategoryID;
import com.valrelio.devices.ancs.NotificationConsumerConstants.CommandID;
import com.valrelio.devices.ancs.NotificationConsumerConstants.EventID;
import com.valrelio.devices.ancs.NotificationConsumerConstants.Uuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import timber.log.Timber;

public class AncsManager {

    private final String TAG = "BleAncsManager";
    private final Boolean isDebug = true;
    private static final String UID_SEPARATOR = "-";
    private static final String ACTION_NOTIFICATION_CLICKED = "notification_clicked";
    private static final String ACTION_NOTIFICATION_CANCELLED = "notification_cancelled";
    private static final String ACTION_ANCS_CANCELCALL = "com.wiiWatchSDK.ancs.cancelCall"; //电话终止广播
    private static final String ACTION_ANCS_CALL = "com.wiiWatchSDK.phone.inCall"; //来电广播
    private static final String ACTION_ANCS_HANGUP = "com.wiiWatchSDK.ancs.hangUp"; //挂断电话广播

    private static AncsManager sInstance;
    private final Context mContext;
    private final NotificationManager mNotificationManager;
    /**
     * Notifications whose attribute responses have been fully parsed, in arrival order until the
     * completion task sorts them by date; recreated on each successful service discovery.
     */
    private List<NotificationInformation> ancsNotiList;
    /**
     * FIFO of 4-byte UIDs still waiting for an attribute request; one is consumed after each
     * completed response or by the delayed readyToReadUidTask.
     */
    private List<byte[]> readyToReadUidList;

    private BluetoothGatt mBluetoothGatt;

    Handler mHandler = new Handler();

    private BluetoothGattCharacteristic ancs_Notification_Source_Characteristic;
    private BluetoothGattCharacteristic ancs_Control_Point_Characteristic;
    private BluetoothGattCharacteristic ancs_Data_Source_Characteristic;
    private BluetoothGattDescriptor ancs_Data_Source_Descriptor;

    /**
     * Accumulates data-source packet bytes until receiveDataBuff decides one full response has
     * arrived; it is then replaced by a new empty list.
     */
    private ArrayList<Byte> dataSourceList = new ArrayList<Byte>();

    /**
     * The last parsed incoming-call notification, kept so a removal event or hang-up broadcast can
     * be matched to it.
     */
    private NotificationInformation callNI;
    /**
     * Maps the dashed UID string from constructUniqueId to its notification, so a later attribute
     * response can be matched back to the event that announced it.
     */
    private Map<String, NotificationInformation> ancsNotMap = new HashMap<>();
    /**
     * Attribute ID byte of the most recently walked attribute header; the value 7 marks a response
     * whose last attribute ends exactly at the buffer end.
     */
    private int ancsIndex = 0;
    /**
     * Offset in dataSourceList of the next attribute header; it starts at 5 to skip the command
     * byte and the 4-byte UID.
     */
    private int ancsDataCount = 5;
    /**
     * Count of leading ancsNotiList entries already posted; the completion task posts from this
     * index on, and removals before it decrement it so it keeps matching the list.
     */
    private int notificationAddNum = 0;
    /**
     * True from service discovery until the first completion task runs, which then caps the
     * initial backlog and uses a longer collection delay.
     */
    private Boolean isFirstNoti = false;

    /**
     * Each timer is cancelled and replaced whenever its task is rescheduled, so only the most
     * recently scheduled task can run; a cancelled Timer cannot take new tasks.
     */
    Timer readyToReadUidTimer = new Timer();
    Timer ancsReceiveCompleteTimer = new Timer();

    /**
     * Fallback that starts the request chain: it fires one second after the latest added-event and
     * requests the oldest queued UID; later UIDs are requested as each response completes.
     */
    private class readyToReadUidTask extends TimerTask {

        @Override
        public void run() {
            if (readyToReadUidList.size() > 0) {
                readNotificationAttributes(readyToReadUidList.get(0));
                readyToReadUidList.remove(0);
            }
        }
    }

    /**
     * Runs after attribute responses stop arriving for the scheduled delay and posts every parsed
     * notification not yet shown.
     */
    private class ancsReceiveCompleteTask extends TimerTask {

        @Override
        public void run() {
            if(isDebug){
                Log.i(TAG, "wid1214: notificationAddNum: " + notificationAddNum + " ancsNotiList.size() = " + ancsNotiList.size());
            }
            // Sorting by date before posting means the oldest entries sit at the front, so capping
            // from the front drops the oldest.
            Collections.sort(ancsNotiList, new AncsNotiOrder());

            if (notificationAddNum < 0) {
                notificationAddNum = 0;
            }

            // On the first batch only the newest 10 are shown: with 15 entries notificationAddNum
            // becomes 5, indexes 5 to 14 are posted, and pending reads for the rest are dropped.
            if (isFirstNoti && ancsNotiList.size() > 10) {
                notificationAddNum = ancsNotiList.size() - 10;
                readyToReadUidList.clear();
            }

            if(isDebug){
                Log.i(TAG, "wid1214: notificationAddNum: " + notificationAddNum + " ancsNotiList.size() = " + ancsNotiList.size());
            }

            for (int i = notificationAddNum; i < ancsNotiList.size(); i++) {
                NotificationInformation ni = ancsNotiList.get(i);
                addNotification(ni);
                notificationAddNum++;
            }
            isFirstNoti = false;

        }

    }

    /**
     * Orders by the date attribute as a number; an entry with a null or empty date sorts before
     * the other one.
     */
    private static class AncsNotiOrder implements Comparator<NotificationInformation> {

        @Override
        public int compare(NotificationInformation noti1, NotificationInformation noti2) {
            int ret = -1;
            if (noti1.mNotificationDate == null || 0 == noti1.mNotificationDate.length()) {
                return -1;
            }

            if (noti2.mNotificationDate == null || 0 == noti2.mNotificationDate.length()) {
                return 1;
            }

            // Only the first "T" is removed so the rest parses as a long, e.g. "12T34" becomes
            // 1234; any other non-digit makes Long.valueOf throw NumberFormatException.
            String date1String = noti1.mNotificationDate.replaceFirst("T", "");
            String date2String = noti2.mNotificationDate.replaceFirst("T", "");

            long nresult1 = Long.valueOf(date1String) - Long.valueOf(date2String);
            ret = nresult1 > 0 ? 1 : (nresult1 < 0 ? -1 : 0);

            return ret;
        }
    }

    /**
     * Lazily created single instance; the context from the first call is kept for its whole life
     * and later contexts are ignored.
     */
    public static final AncsManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AncsManager(context);
        }
        return sInstance;
    }

    private AncsManager(final Context context) {
        mContext = context;
        // The receiver registered here turns clicks and swipes on the reposted notifications, and
        // hang-up requests, into control-point commands.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(ACTION_NOTIFICATION_CLICKED);
        actionFilter.addAction(ACTION_NOTIFICATION_CANCELLED);
        actionFilter.addAction(ACTION_ANCS_HANGUP);
        // Only this app's own broadcasts (the notification's intents) may act on the phone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(notiActionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(notiActionReceiver, actionFilter);
        }
    }

    /**
     * Caches the GATT and the three service characteristics; a missing service leaves all earlier
     * state untouched.
     */
    public void onServicesDiscovered(BluetoothGatt gatt) {

        if (gatt == null) {
            return;
        }

        BluetoothGattService ancsservice = gatt.getService(UUID.fromString(Uuid.ANCS_PRIMARY_SERVICE_UUID));
        // The service UUID is compared as upper case, so the constants in Uuid must be upper-case
        // strings to match.
        if (ancsservice == null || !ancsservice.getUuid().toString().toUpperCase().equals(Uuid.ANCS_PRIMARY_SERVICE_UUID)) {
            Timber.e("Ancs service not found");
            return;
        } else {
            mBluetoothGatt = gatt;
            int found = 0;
            for (BluetoothGattCharacteristic characteristic : ancsservice.getCharacteristics()) {

                if (characteristic.getUuid().toString().toUpperCase().equals(Uuid.ANCS_NOTIFICATION_SOURCE_UUID)) {
                    found++;
                    ancs_Notification_Source_Characteristic = characteristic;
                    if (ancs_Notification_Source_Characteristic.getDescriptors().size() == 0) {
                        // A notification-source characteristic without descriptors ends discovery
                        // at once, so later characteristics are not examined and nothing is
                        // scheduled.
                        return;
                    } else {
                        // Rediscovery starts a fresh session: queues, list and map are replaced
                        // and every previously posted notification is cleared.
                        notificationAddNum = 0;
                        readyToReadUidList = new ArrayList<byte[]>();
                        ancsNotiList = new ArrayList<NotificationInformation>();
                        ancsNotMap = new HashMap<String, NotificationInformation>();

                        mNotificationManager.cancelAll();
                        isFirstNoti = true;

                        Log.d(TAG, "onServicesDiscovered: ANCS_NOTIFICATION_SOURCE_UUID");
                    }
                }
                if (characteristic.getUuid().toString().toUpperCase().equals(Uuid.ANCS_CONTROL_POINT_UUID)) {
                    Log.d(TAG, "onServicesDiscovered: ANCS_CONTROL_POINT_UUID");
                    found++;
                    ancs_Control_Point_Characteristic = characteristic;
                }
                if (characteristic.getUuid().toString().toUpperCase().equals(Uuid.ANCS_DATA_SOURCE_UUID)) {
                    Log.d(TAG, "onServicesDiscovered: ANCS_DATA_SOURCE_UUID");
                    found++;
                    ancs_Data_Source_Characteristic = characteristic;
                    // The first descriptor is kept so onDescriptorWrite can enable data-source
                    // notifications after the notification-source write finishes.
                    ancs_Data_Source_Descriptor = ancs_Data_Source_Characteristic.getDescriptors().get(0);
                }
                // Once all three characteristics are known, notifications are enabled after 5
                // seconds; removing pending callbacks first keeps a single scheduled run.
                if (found == 3) {
                    mHandler.removeCallbacks(monitorPhoneRunnable);
                    mHandler.postDelayed(monitorPhoneRunnable, 5000);
                }

                if(isDebug){
                    Log.d(TAG, "onServicesDiscovered: characteristic ==" + characteristic.getUuid());
                }
            }

            Timber.d("Loop over characteristics completed");

        }
    }

    /**
     * Notification-source packets carry event ID, flags, category, category count and a 4-byte UID
     * (8 bytes, shorter ones are rejected); data-source packets carry pieces of attribute
     * responses.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().toString().toUpperCase().equals(Uuid.ANCS_NOTIFICATION_SOURCE_UUID)) {
            if (ancsNotiList != null) {
                NotificationInformation ni = new NotificationInformation();
                byte[] data = characteristic.getValue();
                if (data == null || data.length < 8) {
                    Log.e(TAG, "[onCharacteristicChanged] data is Error");
                    return;
                }
                //赋初值
                ni.eventId = data[0];
                ni.eventFlag = data[1];
                ni.categoryId = data[2];
                ni.categoryCount = data[3];
                System.arraycopy(data, 4, ni.notificationUid, 0, 4);
                ni.mNotificationUniqueID = constructUniqueId(ni.notificationUid);
                // The shown id is the low 32 bits of the current millisecond clock, so it can be
                // negative; together with the UID tag it identifies the posted notification.
                ni.mShowedNotificationUniqueId = (int)System.currentTimeMillis();
                ni.mShowedNotificationTag = String.valueOf(ni.mNotificationUniqueID);
                //判断属于哪种事件ID
                switch (ni.eventId) {
                    case EventID.EVENT_ID_NOTIFICATION_ADDED:
                        if (isDebug) {
                            Log.d(TAG, "[onCharacteristicChanged] EVENT_ID_NOTIFICATION_ADDED");
                        }

                        // The UID is queued and the event stored in the map; the one-second timer
                        // is restarted on every add, so a burst of events starts reading only
                        // after it ends.
                        readyToReadUidList.add(ni.notificationUid);
                        ancsNotMap.put(ni.mNotificationUniqueID, ni);

                        readyToReadUidTimer.cancel();
                        readyToReadUidTimer.purge();
                        readyToReadUidTimer = null;
                        readyToReadUidTimer = new Timer();
                        readyToReadUidTimer.schedule(new readyToReadUidTask(), 1000);   //执行指定任务

                        break;
                    case EventID.EVENT_ID_NOTIFICATION_MODIFIED:
                        if (isDebug) {
                            Log.d(TAG, "[onCharacteristicChanged] EVENT_ID_NOTIFICATION_MODIFIED");
                        }


                        break;
                    case EventID.EVENT_ID_NOTIFICATION_REMOVED:
                        if (isDebug) {
                            Log.d(TAG, "[onCharacteristicChanged] EVENT_ID_NOTIFICATION_REMOVED");
                        }

                        // Tags are built from the UID string, so this matches the removed event
                        // against the remembered call and tells app components that the call
                        // ended.
                        if (null != callNI && callNI.mShowedNotificationTag.equals(ni.mShowedNotificationTag)) {
                            Intent intentCall = new Intent();
                            intentCall.setAction(ACTION_ANCS_CANCELCALL);
                            intentCall.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intentCall);
                        }
                        for (int index = 0; index < ancsNotiList.size(); index++) {
                            final NotificationInformation realNi = ancsNotiList.get(index);
                            if (realNi.mNotificationUniqueID.equals(ni.mNotificationUniqueID)) {
                                if (isDebug) {
                                    Log.d(TAG, "onCharacteristicChanged 删除！！！ mShowedNotificationTag : " + realNi.mShowedNotificationTag
                                            + " mShowedNotificationUniqueId: " + realNi.mShowedNotificationUniqueId);
                                }
                                // Cancel needs the same tag and id pair used in addNotification,
                                // which is why both are stored on the list entry.
                                mNotificationManager.cancel(realNi.mShowedNotificationTag, realNi.mShowedNotificationUniqueId);
                                ancsNotiList.remove(index);
                                // Keeps notificationAddNum equal to the count of already-posted
                                // entries at the front of the list; e.g. removing index 2 with a
                                // count of 5 leaves 4.
                                if (index < notificationAddNum) {
                                    notificationAddNum--;
                                }
                                // Returns after the first match, since each UID appears at most
                                // once in the list in the normal flow.
                                return;
                            }
                        }

                        break;
                    default:
                        if (isDebug) {
                            Log.d(TAG, "[onCharacteristicChanged] unRecognized EVENT ID");
                        }
                        break;
                }
            }
        } else if (characteristic.getUuid().toString().toUpperCase().equals(Uuid.ANCS_DATA_SOURCE_UUID)) {

            if (isDebug) {
                Log.d(TAG, "onCharacteristicChanged: ANCS_DATA_SOURCE_UUID");
            }

            byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) {
                Log.e(TAG, "[onCharacteristicChanged] data is Error");
                return;
            }else{
                if(isDebug){
                    Log.d(TAG, "[onCharacteristicChanged] data length : " + data.length);
                }
            }

            if(isDebug){
                Log.d(TAG, "ancsIndex: " + ancsIndex + " ancsDataCount：" + ancsDataCount);
            }

            // Bytes are appended before parsing because one attribute response can span several
            // packets.
            setDataSource(data);

            receiveDataBuff(data);

        }

    }

    /**
     * Enables the data-source descriptor only after the notification-source descriptor write has
     * completed, because Android GATT handles one outstanding write at a time and a second would
     * be rejected.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        UUID notificationCharacteristicUuid = descriptor.getCharacteristic().getUuid();
        if (notificationCharacteristicUuid.toString().toUpperCase().equals(Uuid.ANCS_NOTIFICATION_SOURCE_UUID)) {
            ancs_Data_Source_Descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(ancs_Data_Source_Descriptor);
        }
    }

    /**
     * Subscribes to notification-source events by setting local notification and writing its first
     * descriptor; the data-source descriptor follows in onDescriptorWrite.
     */
    private final Runnable monitorPhoneRunnable = new Runnable() {
        @Override
        public void run() {

            if (mBluetoothGatt != null) {
                if (ancs_Notification_Source_Characteristic != null) {
                    Log.d(TAG, "onDescriptorWrite: 监听手机蓝牙～" + ancs_Notification_Source_Characteristic.getUuid().toString());
                    mBluetoothGatt.setCharacteristicNotification(ancs_Notification_Source_Characteristic, true);
                    ancs_Notification_Source_Characteristic.getDescriptors().get(0).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(ancs_Notification_Source_Characteristic.getDescriptors().get(0));
                    mBluetoothGatt.setCharacteristicNotification(ancs_Data_Source_Characteristic, true);
                }
            }


        }
    };

    /**
     * Appends every byte of the packet to dataSourceList; nothing is parsed here.
     */
    private void setDataSource(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            dataSourceList.add(buffer[i]);
        }
    }

    /**
     * Walks attribute headers (ID byte, 2-byte little-endian length, payload) across full 20-byte
     * packets to decide whether the response is complete.
     */
    private void receiveDataBuff(byte[] buffer) {

        // A packet shorter than 20 bytes ends the response
        boolean hasComplete = true;

        // Trace: after a first 20-byte packet, the header at 5 with length 16 moves ancsDataCount
        // to 24; 24 is past size 20, so the response waits for more bytes.
        if (buffer.length == 20 && ancsDataCount + 3 > dataSourceList.size()) {
            // Attribute header not received yet, wait for the next packet
            hasComplete = false;
        } else if (buffer.length == 20) {

            byte[] bufferLength = new byte[4];
            // The length is little-endian on the wire: byte +1 is low, +2 is high, so 0x2C then
            // 0x01 gives 0x012C, which is 300.
            bufferLength[2] = dataSourceList.get(ancsDataCount + 2);
            bufferLength[3] = dataSourceList.get(ancsDataCount + 1);
            int currentDataLength = bytes2int(bufferLength);
            ancsIndex = dataSourceList.get(ancsDataCount);

            ancsDataCount += currentDataLength + 3;

            if (isDebug) {
                Log.i(TAG, "ancsIndex: " + ancsIndex + " ancsDataCount：" + ancsDataCount);
            }

            // A walk that lands exactly on the buffer end counts as complete only when the last
            // header had ID 7; otherwise more attributes are expected.
            if (ancsDataCount == dataSourceList.size()) {
                if (ancsIndex != 7) {
                    hasComplete = false;
                }
            } else {
                if (ancsDataCount + 3 <= dataSourceList.size()) {
                    // Recursion walks the next header in this same packet; buffer is only checked
                    // for length 20, so passing it again is enough.
                    receiveDataBuff(buffer);
                }
                hasComplete = false;
            }

        }

        if (hasComplete) {
            // After parsing, the buffer and offsets reset so the next response starts at offset 5.
            handledDataBuff(dataSourceList);
            dataSourceList = new ArrayList<Byte>();
            ancsIndex = 0;
            ancsDataCount = 5;
        }


    }

    /**
     * Parses one full response: command byte, 4-byte UID, then attributes, and fills the matching
     * NotificationInformation from ancsNotMap.
     */
    private void handledDataBuff(ArrayList<Byte> dataSourceList) {

        // Responses of 20 bytes or fewer are dropped, so a response that fits in one packet is
        // never parsed.
        if (dataSourceList == null || dataSourceList.size() <= 20) {
            return;
        }

        byte[] dataBuffer = new byte[dataSourceList.size()];

        for (int i = 0; i < dataSourceList.size(); i++) {
            dataBuffer[i] = dataSourceList.get(i);
        }

        if (isDebug) {
            Log.d(TAG, "handledDataBuff begain +++");
        }

        int currentDataLength = 0;
        byte[] bufferLength = new byte[4];
        byte commandId = 0;
        byte[] uid = new byte[4];

        commandId = dataBuffer[0];

        System.arraycopy(dataBuffer, 1, uid, 0, 4);

        String strUniqueID = constructUniqueId(uid);
        // A response whose UID was never announced by an added-event is ignored.
        final NotificationInformation ni = ancsNotMap.get(strUniqueID);
        if (ni == null) {
            return;
        }

        int index = 5;

        if (commandId == CommandID.COMMAND_ID_GET_NOTIFICATION_ATTRIBUTES) {

            // Attributes are assigned by position i (0 to 7), not by the ID byte at index, so the
            // response must list them in the order they were requested.
            for (int i = 0; i <= 7; i++) {

                // A truncated header stops parsing; the notification is not added and no further
                // request is sent from here.
                if (index + 3 > dataBuffer.length) {
                    return;
                }

                //构造新的字符数组，用于记录字符长度
                bufferLength = new byte[4];
                //获取Bytes的长度
                bufferLength[2] = dataBuffer[index + 2];
                bufferLength[3] = dataBuffer[index + 1];
                currentDataLength = bytes2int(bufferLength);
                index += 3;

                // The last attribute ends the notification even when it is empty
                if (currentDataLength > 0 || i == 7) {

                    if (isDebug) {
                        Log.d(TAG, " currentDataLength " + currentDataLength);
                    }

                    // Any attribute over 500 bytes abandons the whole response, leaving the
                    // notification unlisted.
                    if (currentDataLength > 500) {
                        if (isDebug) {
                            Log.d(TAG, "handledDataBuff: 数据太长～！[" + bufferLength[0] + "-"
                                    + bufferLength[1] + "-" + bufferLength[2] + "-" + bufferLength[3] + "]");
                        }
                        return;
                    }

                    // Stops if the declared payload runs past the bytes received.
                    if (index + currentDataLength > dataBuffer.length) {
                        return;
                    }

                    //根据字节长度进行数据的读取
                    byte[] data = new byte[currentDataLength];
                    System.arraycopy(dataBuffer, index, data, 0, currentDataLength);

                    String dataStr = "";//存放字符串
                    //转换数据
                    dataStr = stringConverse(data);

                    index += currentDataLength;

                    if (i == 0) {
                        ni.mNotificationAppIdentifier = dataStr;
                        // Keeps the identifier with a trailing zero byte, the null-terminated form
                        // readAppAttributes sends.
                        ni.appIdentifier = new byte[currentDataLength + 1];
                        System.arraycopy(data, 0, ni.appIdentifier, 0, currentDataLength);
                        ni.appIdentifier[ni.appIdentifier.length - 1] = 0;
                    } else if (i == 1) {
                        ni.mNotificationTitle = dataStr;
                    } else if (i == 2) {
                        ni.mNotificationSubTitle = dataStr;
                    } else if (i == 3) {
                        ni.mNotificationMessage = dataStr;
                    } else if (i == 4) {
                        ni.mNotificationMessageSize = dataStr;
                    } else if (i == 5) {
                        ni.mNotificationDate = dataStr;
                    } else if (i == 6) {
                        ni.mNotificationPositiveActionLabel = dataStr;
                    } else {
                        ni.mNotificationNegativeActionLabel = dataStr;
                        if (isDebug) {
                            Log.d(TAG, "Notification Data: " + ni.toString());
                        }
                        // The last attribute completes the notification: it is listed, and the
                        // completion timer restarts, waiting 3 seconds during the first batch and
                        // 10 ms afterwards.
                        ancsNotiList.add(ni);
                        ancsReceiveCompleteTimer.cancel();
                        ancsReceiveCompleteTimer.purge();
                        ancsReceiveCompleteTimer = null;
                        ancsReceiveCompleteTimer = new Timer();
                        if (isFirstNoti) {
                            ancsReceiveCompleteTimer.schedule(new ancsReceiveCompleteTask(), 3000);
                        } else {
                            ancsReceiveCompleteTimer.schedule(new ancsReceiveCompleteTask(), 10);
                        }

                        // Requests the next queued UID immediately, so reading proceeds one
                        // response at a time without waiting for the fallback timer.
                        if (readyToReadUidList.size() > 0) {
                            readNotificationAttributes(readyToReadUidList.get(0));
                            readyToReadUidList.remove(0);
                        }
                        // An incoming-call category notification from this app identifier is
                        // remembered as the call and announced with its title and UID to this
                        // app's package only.
                        if (ni.mNotificationAppIdentifier.equals("com.apple.mobilephone") && ni.categoryId == CategoryID.CATRGORY_ID_INCOMING_CALL) {
                            callNI = ni;
                            Intent intentCall = new Intent();
                            intentCall.setAction(ACTION_ANCS_CALL);
                            intentCall.setPackage(mContext.getPackageName());
                            intentCall.putExtra("Title", ni.mNotificationTitle);
                            intentCall.putExtra("Uid", ni.notificationUid);
                            mContext.sendBroadcast(intentCall);
                        }
                    }
                }

            }

        } else if (commandId == CommandID.COMMAND_ID_GET_APP_ATTRIBUTES) {

            // Index of the last byte of the null-terminated app identifier
            int nameIndex = 0;
            // Finds the last non-zero byte before the first zero; for [cmd,'a','b',0,...]
            // nameIndex is 2 and bytes 1 to 2 give "ab".
            for (int k = 0; k < dataBuffer.length && dataBuffer[k] != 0; k++) {
                nameIndex = k;
            }
            byte[] dataName = new byte[nameIndex];
            System.arraycopy(dataBuffer, 1, dataName, 0, nameIndex);
            String appIdentifierStr = stringConverse(dataName);
            if (isDebug) {
                Log.d(TAG, "appIdentifierStr: " + appIdentifierStr);
            }


            // The display name starts after the terminator, attribute ID and 2-byte length, at
            // nameIndex + 5; with nameIndex 2 it starts at 7.
            int nameLength = dataBuffer.length - nameIndex - 5;
            if (nameLength < 0) {
                return;
            }
            byte[] namebuffer = new byte[nameLength];
            System.arraycopy(dataBuffer, nameIndex + 5, namebuffer, 0, nameLength);
            String appName = stringConverse(namebuffer);
            ni.mNotificationAppDisplayName = appName;
            if (isDebug) {
                Log.d(TAG, "appName: " + appName);
            }

        }

        if (isDebug) {
            Log.d(TAG, "handledDataBuff end +++");
        }

    }


    /**
     * Joins the four signed bytes with "-", e.g. {1,0,-128,5} becomes "1-0--128-5"; any other
     * length yields null.
     */
    private String constructUniqueId(byte[] data) {

        if (data == null) {
            Log.e(TAG, "[constructUniqueId] uid is WRONG");
            return null;
        }

        if (data.length != 4) {
            Log.e(TAG, "[constructUniqueId] uid is WRONG");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int byteCount = 0;
        for (byte nextByte : data) {
            builder.append(String.valueOf(nextByte));
            if (byteCount != 3)
                builder.append(UID_SEPARATOR);
            byteCount++;
        }

        if (isDebug) {
            Log.d(TAG, "[constructUniqueId] UID to String : " + builder.toString());
        }

        return builder.toString();
    }
    /**
     * 读取通知中的各种属性信息
     */
    private void readNotificationAttributes(byte[] notifyUid) {

        if (notifyUid == null || notifyUid.length == 0) {
            Log.e(TAG, "[readNotificationAttributes] notifyUid is Error");
            return;
        }

        // Request layout: command byte, 4-byte UID, then the attribute list from
        // NotificationConsumerConstants copied unchanged.
        byte[] data = new byte[NotificationConsumerConstants.NOTIFICATION_ATTRIBUTES_TO_GET.length + 5];
        data[0] = CommandID.COMMAND_ID_GET_NOTIFICATION_ATTRIBUTES; //获取的是Notification中的属性数据
        System.arraycopy(notifyUid, 0, data, 1, 4);
        System.arraycopy(NotificationConsumerConstants.NOTIFICATION_ATTRIBUTES_TO_GET, 0, data, 5, NotificationConsumerConstants.NOTIFICATION_ATTRIBUTES_TO_GET.length);

        if (isDebug) {
            Log.d(TAG, "[readNotificationAttributes] data after command & notify uid : " + Arrays.toString(data));
        }


        ancs_Control_Point_Characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(ancs_Control_Point_Characteristic);

    }

    /**
     * 读取App的所有属性信息
     */
    private void readAppAttributes(byte[] appIdentifier) {

        if (appIdentifier == null || appIdentifier.length == 0) {
            Log.e(TAG, "[readAppAttributes] appIdentifier is Error");
            return;
        }

        // Request layout: command byte, identifier bytes, then a zero byte; the app identifier
        // kept in handledDataBuff already ends in zero.
        byte[] data = new byte[appIdentifier.length + 2];
        data[0] = CommandID.COMMAND_ID_GET_APP_ATTRIBUTES;
        System.arraycopy(appIdentifier, 0, data, 1, appIdentifier.length);
        data[data.length - 1] = 0x00;
        if (isDebug) {
            Log.d(TAG, "[readAppAttributes] data length : " + data.length + Arrays.toString(data));
        }
        ancs_Control_Point_Characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(ancs_Control_Point_Characteristic);
    }

    /**
     * 通知栏点击事件
     *
     * @param uid      通知UID
     * @param actionId 操作ID
     */
    private void performNotificationAction(byte[] uid, byte actionId) {

        if (uid.length != 4) {
            if (isDebug) {
                Log.d(TAG, "performNotificationAction: uid.length != 4");
            }
            return;
        }

        byte[] data = new byte[uid.length + 2];

        data[0] = CommandID.COMMAND_ID_PERFORM_NOTIFICATION_ACTION;
        System.arraycopy(uid, 0, data, 1, uid.length);
        data[data.length - 1] = actionId;
        if (isDebug) {
            Log.d(TAG, "[performNotificationAction] data length : " + data.length + Arrays.toString(data));
        }
        ancs_Control_Point_Characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(ancs_Control_Point_Characteristic);
    }

    /**
     * Posts a local notification under the stored tag and id; onCharacteristicChanged cancels it
     * with the same pair when the phone removes it.
     */
    private void addNotification(NotificationInformation ni) {

        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setContentTitle(ni.mNotificationTitle == null ? " " : ni.mNotificationTitle);
        builder.setContentText(ni.mNotificationMessage);
        builder.setAutoCancel(true);
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(ni.mNotificationMessage);
        style.setBigContentTitle(ni.mNotificationTitle);
        style.setSummaryText(ni.mNotificationDate);
        builder.setStyle(style);

        // A tap is wired only when the phone offers a positive action, and a swipe only when it
        // offers a negative one; both intents carry the UID.
        if (ni.mNotificationPositiveActionLabel != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_NOTIFICATION_CLICKED);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("notificationUid", ni.notificationUid);
            builder.setContentIntent(PendingIntent.getBroadcast(mContext, ni.notificationUid[0], intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (ni.mNotificationNegativeActionLabel != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_NOTIFICATION_CANCELLED);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("notificationUid", ni.notificationUid);
            builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, ni.notificationUid[0], intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The wearable extender only asks for background-only display on wearables.
        Notification.WearableExtender wearableExtender = new Notification.WearableExtender().setHintShowBackgroundOnly(true);

        if (isDebug) {
            Log.d(TAG, "addNotification 添加！！！ ni.mShowedNotificationTag : " + ni.mShowedNotificationTag + " ni.mShowedNotificationUniqueId: " + ni.mShowedNotificationUniqueId);
        }
        mNotificationManager.notify(ni.mShowedNotificationTag, ni.mShowedNotificationUniqueId, builder.extend(wearableExtender).build());

    }

    /**
     * Maps tap to the positive action and swipe to the negative action; a hang-up request sends
     * the negative action for the remembered call.
     */
    private final BroadcastReceiver notiActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            byte[] notificationUid = intent.getByteArrayExtra("notificationUid");
            if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
                if (isDebug) {
                    Log.d(TAG, "onReceive: notification_clicked");
                }
                if (notificationUid != null) {
                    performNotificationAction(notificationUid, ActionID.ACTION_ID_POSITIVE);
                }
            } else if (ACTION_NOTIFICATION_CANCELLED.equals(action)) {
                if (isDebug) {
                    Log.d(TAG, "onReceive: notification_cancelled");
                }
                if (notificationUid != null) {
                    performNotificationAction(notificationUid, ActionID.ACTION_ID_NEGATIVE);
                }
            } else if (ACTION_ANCS_HANGUP.equals(action)) {
                if (callNI != null) {
                    performNotificationAction(callNI.notificationUid, ActionID.ACTION_ID_NEGATIVE);
                }
            }
        }
    };

    /**
     * 通知信息实体类
     */
    private static class NotificationInformation {
        byte eventId;
        byte eventFlag;
        byte categoryId;
        byte categoryCount;
        byte[] notificationUid = new byte[4];
        String mNotificationAppDisplayName;
        String mNotificationAppIdentifier;
        String mNotificationTitle;
        String mNotificationSubTitle;
        String mNotificationMessage;
        String mNotificationMessageSize;
        /**
         * Default digits-only date that the comparator can parse when the phone sends no date
         * attribute.
         */
        String mNotificationDate = "20121212121212";
        String mNotificationPositiveActionLabel;
        String mNotificationNegativeActionLabel;

        byte[] appIdentifier;

        String mNotificationUniqueID;

        String mShowedNotificationTag;
        int mShowedNotificationUniqueId;

        @Override
        public String toString() {

            return "UniqueID : " + mNotificationUniqueID + ";" +
                    "EventFlag : " + eventFlag + ";" +
                    "Category : " + categoryId + ";" +
                    "Count : " + categoryCount + ";" +
                    "DisplayName : " + mNotificationAppDisplayName + ";" +
                    "AppIdentifier : " + mNotificationAppIdentifier + ";" +
                    "Title : " + mNotificationTitle + ";" +
                    "SubTitle : " + mNotificationSubTitle + ";" +
                    "Message : " + mNotificationMessage + ";" +
                    "MessageSize : " + mNotificationMessageSize + ";" +
                    "Date : " + mNotificationDate + ";" +
                    "PositiveActionLabel : " + mNotificationPositiveActionLabel + ";" +
                    "NegativeActionLabel : " + mNotificationNegativeActionLabel;
        }
    }

    /**
     * Walks from the end and returns false at the first non-digit; an empty string returns true.
     */
    private static boolean isNumeric(String str) {
        for (int i = str.length(); --i >= 0; ) {
            char c = str.charAt(i);
            if ((c < '0') || (c > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes with the platform default charset; empty input returns null, so empty attributes
     * become null fields.
     */
    private String stringConverse(byte[] data) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "[stringConverse] data is WRONG");
            return null;
        } else {
            return new String(data);
        }

    }

    /**
     * Logs each byte on its own line, only when isDebug is set.
     */
    private void printDataBuffer(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (isDebug) {
                Log.d(TAG, "[printDataBuffer] data buffer : " + data[i]);
            }
        }
    }

    /**
     * Folds four bytes big-endian into an int, e.g. {0,0,1,44} gives 300; callers place a
     * little-endian length in the last two slots.
     */
    private static final int bytes2int(byte[] b) {
        int length = 1;
        int int_value = 0;
        for (int i = 0; i < length * 4; i++) {
            int tmpint = b[i] & 0xff;
            int_value = (int_value << 8) | tmpint;
        }
        return int_value;
    }

    /**
     * Inverse of bytes2int: writes the int most significant byte first, so 300 becomes {0,0,1,44}.
     */
    private static final byte[] int2bytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >>> (24 - i * 8));
        }
        return bytes;
    }


}
